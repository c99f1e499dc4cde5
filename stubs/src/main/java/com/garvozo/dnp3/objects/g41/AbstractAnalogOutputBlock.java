/* Stand-in for the DNP3 master library: the analog output block layout shared by g41v1-g41v4. */
package com.garvozo.dnp3.objects.g41;

import com.garvozo.dnp3.objects.Dnp3Object;

import io.netty.buffer.ByteBuf;

/**
 * An analog output value, written by each variation in its own width, and the control status the outstation
 * answers with.
 */
public abstract class AbstractAnalogOutputBlock implements Dnp3Object {

    private final int variation;
    private final short controlStatus;

    protected AbstractAnalogOutputBlock(int variation, short controlStatus) {
        this.variation = variation;
        this.controlStatus = controlStatus;
    }

    @Override
    public int getGroup() {
        return 41;
    }

    @Override
    public int getVariation() {
        return variation;
    }

    public short getControlStatus() {
        return controlStatus;
    }

    @Override
    public void encode(ByteBuf buffer) {
        encodeValue(buffer);
        buffer.writeByte(controlStatus);
    }

    protected abstract void encodeValue(ByteBuf buffer);
}
