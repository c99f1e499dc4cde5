/* Stand-in for the DNP3 master library: decodes double-bit binary input objects (g3). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.DoubleBitBinaryInput;

public class DoubleBitBinaryInputDecoder extends PointDecoder<DoubleBitBinaryInput> {

    public DoubleBitBinaryInputDecoder() {
        super((index, value, flags, timestamp) -> new DoubleBitBinaryInput(index, (Byte) value, flags, timestamp));
    }
}
