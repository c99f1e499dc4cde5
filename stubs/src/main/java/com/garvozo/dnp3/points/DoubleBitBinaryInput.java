/* Stand-in for the DNP3 master library: a double-bit binary input point (0 intermediate, 1 off, 2 on, 3 indeterminate). */
package com.garvozo.dnp3.points;

import java.util.Date;
import java.util.Set;

public class DoubleBitBinaryInput extends Point<Byte> {

    public DoubleBitBinaryInput(int pointIndex, Byte pointValue, Set<Flag> flags, Date timestamp) {
        super(pointIndex, pointValue, flags, timestamp);
    }

    @Override
    public PointType getPointType() {
        return PointType.DOUBLE_BIT_BINARY_INPUT;
    }
}
