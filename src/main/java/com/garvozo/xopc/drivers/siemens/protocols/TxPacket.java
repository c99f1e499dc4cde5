package com.garvozo.xopc.drivers.siemens.protocols;

import java.nio.ByteBuffer;

/**
 * A packet being built for transmission: the application data sits in the middle of the buffer and each
 * {@link ProtocolLayer} writes its header in front of it (and its footer after it), innermost layer first.
 */
public class TxPacket {

    final ByteBuffer buffer;

    final int dataStart;
    final int dataLength;

    int start;
    int end;

    public TxPacket(ByteBuffer buffer, int dataStart, int dataLength) {
        this.buffer = buffer;
        this.dataStart = dataStart;
        this.dataLength = dataLength;
        this.start = dataStart;
        this.end = dataStart + dataLength;
    }

    /**
     * @return the buffer positioned where the header of {@code layer} goes, in front of everything written so far.
     */
    public ByteBuffer markHeader(ProtocolLayer layer) {
        start -= layer.headerLength();

        buffer.limit(buffer.capacity());
        buffer.position(start);

        return buffer;
    }

    /**
     * @return the buffer positioned where the footer of {@code layer} goes, after everything written so far.
     */
    public ByteBuffer markFooter(ProtocolLayer layer) {
        buffer.limit(buffer.capacity());
        buffer.position(end);

        end += layer.footerLength();

        return buffer;
    }

    /**
     * @return the length of the whole packet, all headers and footers included.
     */
    public int length() {
        return buffer.capacity();
    }

    public ByteBuffer getBuffer() {
        buffer.position(0);
        buffer.limit(buffer.capacity());

        return buffer;
    }

    public ByteBuffer dataBuffer() {
        buffer.limit(dataStart + dataLength);
        buffer.position(dataStart);

        return buffer;
    }
}
