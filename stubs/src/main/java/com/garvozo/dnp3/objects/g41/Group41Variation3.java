/* Stand-in for the DNP3 master library: the single-precision analog output block, g41v3. */
package com.garvozo.dnp3.objects.g41;

import com.garvozo.dnp3.objects.Dnp3Object;

import io.netty.buffer.ByteBuf;

/**
 * A single-precision analog output value and the control status the outstation answers with.
 */
public class Group41Variation3 implements Dnp3Object {

    private final float value;
    private final short controlStatus;

    public Group41Variation3(float value, short controlStatus) {
        this.value = value;
        this.controlStatus = controlStatus;
    }

    @Override
    public int getGroup() {
        return 41;
    }

    @Override
    public int getVariation() {
        return 3;
    }

    public float getValue() {
        return value;
    }

    public short getControlStatus() {
        return controlStatus;
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeFloatLE(value);
        buffer.writeByte(controlStatus);
    }

    public static Group41Variation3 decode(ByteBuf buffer) {
        return new Group41Variation3(buffer.readFloatLE(), buffer.readUnsignedByte());
    }
}
