/* Stand-in for the DNP3 master library: decodes binary output status objects (g10). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.BinaryOutput;

public class BinaryOutputDecoder extends PointDecoder<BinaryOutput> {

    public BinaryOutputDecoder() {
        super((index, value, flags, timestamp) -> new BinaryOutput(index, (Boolean) value, flags, timestamp));
    }
}
