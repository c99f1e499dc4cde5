/* Stand-in for the DNP3 master library: a single-bit binary input point. */
package com.garvozo.dnp3.points;

import java.util.Date;
import java.util.Set;

public class SingleBitBinaryInput extends Point<Boolean> {

    public SingleBitBinaryInput(int pointIndex, Boolean pointValue, Set<Flag> flags, Date timestamp) {
        super(pointIndex, pointValue, flags, timestamp);
    }

    @Override
    public PointType getPointType() {
        return PointType.SINGLE_BIT_BINARY_INPUT;
    }
}
