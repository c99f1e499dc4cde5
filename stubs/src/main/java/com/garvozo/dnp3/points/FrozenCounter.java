/* Stand-in for the DNP3 master library: a frozen counter point. */
package com.garvozo.dnp3.points;

import java.util.Date;
import java.util.Set;

public class FrozenCounter extends Point<Long> {

    public FrozenCounter(int pointIndex, Long pointValue, Set<Flag> flags, Date timestamp) {
        super(pointIndex, pointValue, flags, timestamp);
    }

    @Override
    public PointType getPointType() {
        return PointType.FROZEN_COUNTER;
    }
}
