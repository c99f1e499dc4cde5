/* Stand-in for the DNP3 master library: the 32-bit analog output block, g41v1. */
package com.garvozo.dnp3.objects.g41;

import com.garvozo.dnp3.objects.Dnp3Object;

import io.netty.buffer.ByteBuf;

/**
 * A 32-bit analog output value and the control status the outstation answers with.
 */
public class Group41Variation1 implements Dnp3Object {

    private final int value;
    private final short controlStatus;

    public Group41Variation1(int value, short controlStatus) {
        this.value = value;
        this.controlStatus = controlStatus;
    }

    @Override
    public int getGroup() {
        return 41;
    }

    @Override
    public int getVariation() {
        return 1;
    }

    public int getValue() {
        return value;
    }

    public short getControlStatus() {
        return controlStatus;
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeIntLE(value);
        buffer.writeByte(controlStatus);
    }

    public static Group41Variation1 decode(ByteBuf buffer) {
        return new Group41Variation1(buffer.readIntLE(), buffer.readUnsignedByte());
    }
}
