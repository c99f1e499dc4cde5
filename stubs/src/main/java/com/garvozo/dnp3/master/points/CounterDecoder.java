/* Stand-in for the DNP3 master library: decodes counter objects (g20). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.Counter;

public class CounterDecoder extends PointDecoder<Counter> {

    public CounterDecoder() {
        super((index, value, flags, timestamp) -> new Counter(index, (Long) value, flags, timestamp));
    }
}
