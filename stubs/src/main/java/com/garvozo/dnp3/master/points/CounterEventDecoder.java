/* Stand-in for the DNP3 master library: decodes counter events (g22). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.Counter;

public class CounterEventDecoder extends PointDecoder<Counter> {

    public CounterEventDecoder() {
        super((index, value, flags, timestamp) -> new Counter(index, (Long) value, flags, timestamp));
    }
}
