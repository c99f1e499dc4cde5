/* Stand-in for the DNP3 master library: the 16-bit analog output block, g41v2. */
package com.garvozo.dnp3.objects.g41;

import com.garvozo.dnp3.objects.Dnp3Object;

import io.netty.buffer.ByteBuf;

/**
 * A 16-bit analog output value and the control status the outstation answers with.
 */
public class Group41Variation2 implements Dnp3Object {

    private final short value;
    private final short controlStatus;

    public Group41Variation2(short value, short controlStatus) {
        this.value = value;
        this.controlStatus = controlStatus;
    }

    @Override
    public int getGroup() {
        return 41;
    }

    @Override
    public int getVariation() {
        return 2;
    }

    public short getValue() {
        return value;
    }

    public short getControlStatus() {
        return controlStatus;
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeShortLE(value);
        buffer.writeByte(controlStatus);
    }

    public static Group41Variation2 decode(ByteBuf buffer) {
        return new Group41Variation2(buffer.readShortLE(), buffer.readUnsignedByte());
    }
}
