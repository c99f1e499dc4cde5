/* Stand-in for the DNP3 master library: the 32-bit analog output block, g41v1. */
package com.garvozo.dnp3.objects.g41;

import io.netty.buffer.ByteBuf;

/**
 * A 32-bit analog output value and the control status the outstation answers with.
 */
public class Group41Variation1 extends AbstractAnalogOutputBlock {

    private final int value;

    public Group41Variation1(int value, short controlStatus) {
        super(1, controlStatus);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void encodeValue(ByteBuf buffer) {
        buffer.writeIntLE(value);
    }

    public static Group41Variation1 decode(ByteBuf buffer) {
        return new Group41Variation1(buffer.readIntLE(), buffer.readUnsignedByte());
    }
}
