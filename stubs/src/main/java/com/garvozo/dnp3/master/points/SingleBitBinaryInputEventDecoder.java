/* Stand-in for the DNP3 master library: decodes binary input events (g2). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.SingleBitBinaryInput;

public class SingleBitBinaryInputEventDecoder extends PointDecoder<SingleBitBinaryInput> {

    public SingleBitBinaryInputEventDecoder() {
        super((index, value, flags, timestamp) -> new SingleBitBinaryInput(index, (Boolean) value, flags, timestamp));
    }
}
