/* Stand-in for the DNP3 master library: a binary output status point. */
package com.garvozo.dnp3.points;

import java.util.Date;
import java.util.Set;

public class BinaryOutput extends Point<Boolean> {

    public BinaryOutput(int pointIndex, Boolean pointValue, Set<Flag> flags, Date timestamp) {
        super(pointIndex, pointValue, flags, timestamp);
    }

    @Override
    public PointType getPointType() {
        return PointType.BINARY_OUTPUT;
    }
}
