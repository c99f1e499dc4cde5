/* Stand-in for the DNP3 master library: the absolute time object, g50v1. */
package com.garvozo.dnp3.objects.g50;

import com.garvozo.dnp3.objects.Dnp3Object;
import com.garvozo.dnp3.objects.PointObject;

import io.netty.buffer.ByteBuf;

/**
 * An absolute time: milliseconds since the epoch, 48 bits.
 */
public class Group50Variation1 implements Dnp3Object {

    private final long time;

    public Group50Variation1(long time) {
        this.time = time;
    }

    @Override
    public int getGroup() {
        return 50;
    }

    @Override
    public int getVariation() {
        return 1;
    }

    public long getTime() {
        return time;
    }

    @Override
    public void encode(ByteBuf buffer) {
        PointObject.writeTime48(buffer, time);
    }

    public static Group50Variation1 decode(ByteBuf buffer) {
        return new Group50Variation1(PointObject.readTime48(buffer));
    }
}
