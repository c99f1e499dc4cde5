/* Stand-in for the DNP3 master library: the control relay output block (CROB), g12v1. */
package com.garvozo.dnp3.objects.g12;

import io.netty.buffer.ByteBuf;

public class Group12Variation1 extends AbstractControlBlock {

    public Group12Variation1(byte controlCode, byte count, long onTime, long offTime, byte statusCode) {
        super(controlCode, count, onTime, offTime, statusCode);
    }

    @Override
    public int getVariation() {
        return 1;
    }

    /**
     * @return a copy of this block with another status code (what the outstation echoes).
     */
    public Group12Variation1 withStatusCode(int statusCode) {
        return new Group12Variation1(getControlCode(), getCount(), getOnTime(), getOffTime(), (byte) statusCode);
    }

    public static Group12Variation1 decode(ByteBuf buffer) {
        return new Group12Variation1(buffer.readByte(), buffer.readByte(), buffer.readUnsignedIntLE(),
            buffer.readUnsignedIntLE(), buffer.readByte());
    }
}
