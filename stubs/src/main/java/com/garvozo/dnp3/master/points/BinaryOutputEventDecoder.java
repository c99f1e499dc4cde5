/* Stand-in for the DNP3 master library: decodes binary output events (g11). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.BinaryOutput;

public class BinaryOutputEventDecoder extends PointDecoder<BinaryOutput> {

    public BinaryOutputEventDecoder() {
        super((index, value, flags, timestamp) -> new BinaryOutput(index, (Boolean) value, flags, timestamp));
    }
}
