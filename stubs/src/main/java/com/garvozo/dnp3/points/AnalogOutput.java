/* Stand-in for the DNP3 master library: an analog output status point (Integer, Short, Float or Double by variation). */
package com.garvozo.dnp3.points;

import java.util.Date;
import java.util.Set;

public class AnalogOutput extends Point<Number> {

    public AnalogOutput(int pointIndex, Number pointValue, Set<Flag> flags, Date timestamp) {
        super(pointIndex, pointValue, flags, timestamp);
    }

    @Override
    public PointType getPointType() {
        return PointType.ANALOG_OUTPUT;
    }
}
