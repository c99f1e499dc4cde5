/* Stand-in for the DNP3 master library: the absolute time and interval object, g50v2 (used by freeze-at-time). */
package com.garvozo.dnp3.objects.g50;

import com.garvozo.dnp3.objects.Dnp3Object;
import com.garvozo.dnp3.objects.PointObject;

import io.netty.buffer.ByteBuf;

/**
 * An absolute time (48 bits of milliseconds since the epoch) and an interval (32 bits of milliseconds).
 */
public class Group50Variation2 implements Dnp3Object {

    private final long time;
    private final long interval;

    public Group50Variation2(long time, long interval) {
        this.time = time;
        this.interval = interval;
    }

    @Override
    public int getGroup() {
        return 50;
    }

    @Override
    public int getVariation() {
        return 2;
    }

    public long getTime() {
        return time;
    }

    public long getInterval() {
        return interval;
    }

    @Override
    public void encode(ByteBuf buffer) {
        PointObject.writeTime48(buffer, time);
        buffer.writeIntLE((int) interval);
    }

    public static Group50Variation2 decode(ByteBuf buffer) {
        return new Group50Variation2(PointObject.readTime48(buffer), buffer.readUnsignedIntLE());
    }
}
