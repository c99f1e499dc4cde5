package com.garvozo.xopc.drivers.logix.browse;

import java.util.Objects;

/**
 * The values a controller reports in attributes 1, 2, 3, 4 and 10 of class 0xAC, instance 1. They change whenever
 * tags or data types are added, removed or changed, so a changed hash means a new browse is needed.
 */
public class LogixBrowseHash {

    /**
     * The hash of a controller that does not report one (general status 0x10).
     */
    public static final LogixBrowseHash EMPTY_BROWSE_HASH = new LogixBrowseHash(0, 0, 0, 0, 0);

    private final int attribute1;
    private final int attribute2;
    private final int attribute3;
    private final int attribute4;
    private final int attribute10;

    public LogixBrowseHash(int attribute1, int attribute2, int attribute3, int attribute4, int attribute10) {
        this.attribute1 = attribute1;
        this.attribute2 = attribute2;
        this.attribute3 = attribute3;
        this.attribute4 = attribute4;
        this.attribute10 = attribute10;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogixBrowseHash that = (LogixBrowseHash) o;
        return attribute1 == that.attribute1 &&
            attribute2 == that.attribute2 &&
            attribute3 == that.attribute3 &&
            attribute4 == that.attribute4 &&
            attribute10 == that.attribute10;
    }

    @Override
    public int hashCode() {
        return Objects.hash(attribute1, attribute2, attribute3, attribute4, attribute10);
    }

    @Override
    public String toString() {
        return "LogixBrowseHash{" +
            "attribute1=" + attribute1 +
            ", attribute2=" + attribute2 +
            ", attribute3=" + attribute3 +
            ", attribute4=" + attribute4 +
            ", attribute10=" + attribute10 +
            '}';
    }

}
