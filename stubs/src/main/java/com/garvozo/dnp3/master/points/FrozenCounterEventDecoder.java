/* Stand-in for the DNP3 master library: decodes frozen counter events (g23). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.FrozenCounter;

public class FrozenCounterEventDecoder extends PointDecoder<FrozenCounter> {

    public FrozenCounterEventDecoder() {
        super((index, value, flags, timestamp) -> new FrozenCounter(index, (Long) value, flags, timestamp));
    }
}
