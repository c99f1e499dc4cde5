/* Stand-in for the DNP3 master library: the single-precision analog output block, g41v3. */
package com.garvozo.dnp3.objects.g41;

import io.netty.buffer.ByteBuf;

/**
 * A single-precision analog output value and the control status the outstation answers with.
 */
public class Group41Variation3 extends AbstractAnalogOutputBlock {

    private final float value;

    public Group41Variation3(float value, short controlStatus) {
        super(3, controlStatus);
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void encodeValue(ByteBuf buffer) {
        buffer.writeFloatLE(value);
    }

    public static Group41Variation3 decode(ByteBuf buffer) {
        return new Group41Variation3(buffer.readFloatLE(), buffer.readUnsignedByte());
    }
}
