/* Stand-in for the DNP3 master library: a start/stop range of 2-byte indexes (qualifier code 0x01). */
package com.garvozo.dnp3.objects.header;

import io.netty.buffer.ByteBuf;

public class StartStopIndex2 extends AbstractStartStopRange {

    public StartStopIndex2(int start, int stop) {
        super(start, stop);
    }

    @Override
    public int getRangeCode() {
        return 0x01;
    }

    @Override
    public void encode(ByteBuf buffer) {
        buffer.writeShortLE(getStartIndex());
        buffer.writeShortLE(getStopIndex());
    }
}
