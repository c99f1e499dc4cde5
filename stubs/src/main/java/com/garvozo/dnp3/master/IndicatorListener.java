/* Stand-in for the DNP3 master library: what listens to changes of the outstation's internal indications. */
package com.garvozo.dnp3.master;

import com.garvozo.dnp3.InternalIndicator;

import java.util.Set;

/**
 * Told the outstation's internal indications whenever they differ from the ones of the previous response.
 */
@FunctionalInterface
public interface IndicatorListener {

    void onIndicatorsChanged(Set<InternalIndicator> indicators);
}
