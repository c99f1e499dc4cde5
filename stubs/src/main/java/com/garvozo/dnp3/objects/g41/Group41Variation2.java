/* Stand-in for the DNP3 master library: the 16-bit analog output block, g41v2. */
package com.garvozo.dnp3.objects.g41;

import io.netty.buffer.ByteBuf;

/**
 * A 16-bit analog output value and the control status the outstation answers with.
 */
public class Group41Variation2 extends AbstractAnalogOutputBlock {

    private final short value;

    public Group41Variation2(short value, short controlStatus) {
        super(2, controlStatus);
        this.value = value;
    }

    public short getValue() {
        return value;
    }

    @Override
    protected void encodeValue(ByteBuf buffer) {
        buffer.writeShortLE(value);
    }

    public static Group41Variation2 decode(ByteBuf buffer) {
        return new Group41Variation2(buffer.readShortLE(), buffer.readUnsignedByte());
    }
}
