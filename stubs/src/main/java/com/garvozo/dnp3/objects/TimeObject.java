/* Stand-in for the DNP3 master library: the common time of occurrence objects, g51v1 and g51v2. */
package com.garvozo.dnp3.objects;

import io.netty.buffer.ByteBuf;

/**
 * A common time of occurrence (48-bit milliseconds since the epoch) that the relative times of the events after it
 * count from.
 */
public class TimeObject implements Dnp3Object {

    private final int variation;
    private final long time;

    public TimeObject(int variation, long time) {
        this.variation = variation;
        this.time = time;
    }

    @Override
    public int getGroup() {
        return 51;
    }

    @Override
    public int getVariation() {
        return variation;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void encode(ByteBuf buffer) {
        PointObject.writeTime48(buffer, time);
    }
}
