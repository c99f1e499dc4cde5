/* Stand-in for the DNP3 master library: decodes double-bit binary input events (g4). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.DoubleBitBinaryInput;

public class DoubleBitBinaryInputEventDecoder extends PointDecoder<DoubleBitBinaryInput> {

    public DoubleBitBinaryInputEventDecoder() {
        super((index, value, flags, timestamp) -> new DoubleBitBinaryInput(index, (Byte) value, flags, timestamp));
    }
}
