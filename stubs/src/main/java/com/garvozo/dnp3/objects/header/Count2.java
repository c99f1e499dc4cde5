/* Stand-in for the DNP3 master library: a two-byte object count range (qualifier code 8). */
package com.garvozo.dnp3.objects.header;

import io.netty.buffer.ByteBuf;

public class Count2 extends AbstractCountRange {

    public Count2(int count) {
        super(count);
    }

    @Override
    public int getRangeCode() {
        return 0x08;
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeShortLE(getCount());
    }
}
