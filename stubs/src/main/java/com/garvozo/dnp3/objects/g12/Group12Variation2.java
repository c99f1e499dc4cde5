/* Stand-in for the DNP3 master library: the pattern control block (PCB), g12v2. */
package com.garvozo.dnp3.objects.g12;

import io.netty.buffer.ByteBuf;

public class Group12Variation2 extends AbstractControlBlock {

    public Group12Variation2(byte controlCode, byte count, long onTime, long offTime, byte statusCode) {
        super(controlCode, count, onTime, offTime, statusCode);
    }

    @Override
    public int getVariation() {
        return 2;
    }

    /**
     * @return a copy of this block with another status code (what the outstation echoes).
     */
    public Group12Variation2 withStatusCode(int statusCode) {
        return new Group12Variation2(getControlCode(), getCount(), getOnTime(), getOffTime(), (byte) statusCode);
    }

    public static Group12Variation2 decode(ByteBuf buffer) {
        return new Group12Variation2(buffer.readByte(), buffer.readByte(), buffer.readUnsignedIntLE(),
            buffer.readUnsignedIntLE(), buffer.readByte());
    }
}
