/* Stand-in for the DNP3 master library: a one-byte object count range (qualifier code 7). */
package com.garvozo.dnp3.objects.header;

import io.netty.buffer.ByteBuf;

public class Count1 extends AbstractCountRange {

    public Count1(int count) {
        super(count);
    }

    @Override
    public int getRangeCode() {
        return 0x07;
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeByte(getCount());
    }
}
