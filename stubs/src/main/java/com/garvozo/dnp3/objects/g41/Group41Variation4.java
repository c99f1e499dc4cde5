/* Stand-in for the DNP3 master library: the double-precision analog output block, g41v4. */
package com.garvozo.dnp3.objects.g41;

import com.garvozo.dnp3.objects.Dnp3Object;

import io.netty.buffer.ByteBuf;

/**
 * A double-precision analog output value and the control status the outstation answers with.
 */
public class Group41Variation4 implements Dnp3Object {

    private final double value;
    private final short controlStatus;

    public Group41Variation4(double value, short controlStatus) {
        this.value = value;
        this.controlStatus = controlStatus;
    }

    @Override
    public int getGroup() {
        return 41;
    }

    @Override
    public int getVariation() {
        return 4;
    }

    public double getValue() {
        return value;
    }

    public short getControlStatus() {
        return controlStatus;
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeDoubleLE(value);
        buffer.writeByte(controlStatus);
    }

    public static Group41Variation4 decode(ByteBuf buffer) {
        return new Group41Variation4(buffer.readDoubleLE(), buffer.readUnsignedByte());
    }
}
