/* Stand-in for the DNP3 master library: a start/stop range of 1-byte indexes (qualifier code 0x00). */
package com.garvozo.dnp3.objects.header;

import io.netty.buffer.ByteBuf;

public class StartStopIndex1 extends AbstractStartStopRange {

    public StartStopIndex1(int start, int stop) {
        super(start, stop);
    }

    @Override
    public int getRangeCode() {
        return 0x00;
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeByte(getStartIndex());
        buffer.writeByte(getStopIndex());
    }
}
