/* Stand-in for the DNP3 master library: decodes frozen counter objects (g21). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.FrozenCounter;

public class FrozenCounterDecoder extends PointDecoder<FrozenCounter> {

    public FrozenCounterDecoder() {
        super((index, value, flags, timestamp) -> new FrozenCounter(index, (Long) value, flags, timestamp));
    }
}
