/* Stand-in for the DNP3 master library: decodes binary input objects (g1). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.SingleBitBinaryInput;

public class SingleBitBinaryInputDecoder extends PointDecoder<SingleBitBinaryInput> {

    public SingleBitBinaryInputDecoder() {
        super((index, value, flags, timestamp) -> new SingleBitBinaryInput(index, (Boolean) value, flags, timestamp));
    }
}
