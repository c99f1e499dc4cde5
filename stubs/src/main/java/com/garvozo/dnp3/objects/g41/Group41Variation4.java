/* Stand-in for the DNP3 master library: the double-precision analog output block, g41v4. */
package com.garvozo.dnp3.objects.g41;

import io.netty.buffer.ByteBuf;

/**
 * A double-precision analog output value and the control status the outstation answers with.
 */
public class Group41Variation4 extends AbstractAnalogOutputBlock {

    private final double value;

    public Group41Variation4(double value, short controlStatus) {
        super(4, controlStatus);
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    protected void encodeValue(ByteBuf buffer) {
        buffer.writeDoubleLE(value);
    }

    public static Group41Variation4 decode(ByteBuf buffer) {
        return new Group41Variation4(buffer.readDoubleLE(), buffer.readUnsignedByte());
    }
}
