/* Stand-in for the DNP3 master library: a frozen analog input point (Integer, Short, Float or Double by variation). */
package com.garvozo.dnp3.points;

import java.util.Date;
import java.util.Set;

public class FrozenAnalogInput extends Point<Number> {

    public FrozenAnalogInput(int pointIndex, Number pointValue, Set<Flag> flags, Date timestamp) {
        super(pointIndex, pointValue, flags, timestamp);
    }

    @Override
    public PointType getPointType() {
        return PointType.FROZEN_ANALOG_INPUT;
    }
}
