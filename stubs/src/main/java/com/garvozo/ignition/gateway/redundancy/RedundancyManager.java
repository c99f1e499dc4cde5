/* Stand-in for the Ignition gateway's RedundancyManager: only the members this project calls. */
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

public interface RedundancyManager {

    RedundancyState getCurrentState();

    void addRedundancyStateListener(RedundancyStateListener listener);

    void removeRedundancyStateListener(RedundancyStateListener listener);

    /**
     * @return whether this gateway is the master of its redundant pair; a single gateway is its own master.
     */
    default boolean isMaster() {
        return true;
    }
}
