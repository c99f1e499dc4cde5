/* Stand-in for the DNP3 master library: a header without a range ("all objects", qualifier code 6). */
package com.garvozo.dnp3.objects.header;

import io.netty.buffer.ByteBuf;

public final class NoRange extends AbstractRange {

    public static final NoRange INSTANCE = new NoRange();

    private NoRange() {
    }

    @Override
    public int getRangeCode() {
        return 0x06;
    }

    @Override
    public int getObjectCount() {
        return 0;
    }

    @Override
    public void encode(ByteBuf buffer) {
    }
}
