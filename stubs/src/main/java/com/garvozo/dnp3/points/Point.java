/* Stand-in for the DNP3 master library: a point value read from an outstation. */
package com.garvozo.dnp3.points;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

/**
 * The value of one point: its index, type, value, flags and, for objects that carry one, the time of the value.
 */
public abstract class Point<T> {

    private final int pointIndex;
    private final T pointValue;
    private final Set<Flag> flags;
    private final Date timestamp;

    protected Point(int pointIndex, T pointValue, Set<Flag> flags, Date timestamp) {
        this.pointIndex = pointIndex;
        this.pointValue = pointValue;
        this.flags = flags;
        this.timestamp = timestamp;
    }

    public abstract PointType getPointType();

    public int getPointIndex() {
        return pointIndex;
    }

    public T getPointValue() {
        return pointValue;
    }

    public Set<Flag> getFlags() {
        return flags;
    }

    public Optional<Date> getTimestamp() {
        return Optional.ofNullable(timestamp);
    }

    /**
     * @return whether the point is online and neither restarted nor lost its communication.
     */
    public boolean isGood() {
        return flags.contains(Flag.ONLINE) && !flags.contains(Flag.RESTART) && !flags.contains(Flag.COMM_LOST);
    }

    @Override
    public String toString() {
        return getPointType() + "[" + pointIndex + "]=" + pointValue + flags;
    }
}
