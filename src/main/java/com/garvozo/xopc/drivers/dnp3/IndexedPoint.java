/*
 * Immutable key that pairs a DNP3 point index with its point type. It is used to match incoming
 * points to subscribed items.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.dnp3.points.Point;
import com.garvozo.dnp3.points.PointType;

import java.util.Objects;

public final class IndexedPoint {

    private final int pointIndex;
    private final PointType pointType;

    public IndexedPoint(int pointIndex, PointType pointType) {
        this.pointIndex = pointIndex;
        this.pointType = pointType;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public PointType getPointType() {
        return pointType;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing both use index and type, so the same index under different types
        // gives distinct keys. For example, index 5 as a counter does not match index 5 as an
        // analog input.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexedPoint that = (IndexedPoint) o;
        return pointIndex == that.getPointIndex() && Objects.equals(pointType, that.getPointType());
    }

    @Override
    public int hashCode() {
        return Objects.hash(pointType, pointIndex);
    }

    /**
     * Builds the same key that updatePoints constructs by hand from a point's index and type.
     */
    public static IndexedPoint createFrom(Point<?> point) {
        return new IndexedPoint(point.getPointIndex(), point.getPointType());
    }

}
