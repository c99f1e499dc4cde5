package com.garvozo.xopc.drivers.common;

import io.netty.buffer.ByteBuf;

public class BufferUtil {

    /**
     * Because byte buffers can quickly fill up the server heap if not managed, this method
     * will aggressively consume processed bytes from the buffer that are no longer needed.
     *
     * Example: If buffer is 'ABCDEFGHIJ' ['A' through 'J'] and reader cursor is at position
     * 4 (0-based) then bytes 0-3 ['A' through 'D'] will be discarded, and buffer will be trimmed
     * to 'EFGHIJ' ['E' through 'J']
     *
     * The unread bytes are copied into a new buffer and the original buffer is released.
     */
    public static ByteBuf trim(final ByteBuf buffer) {
        int readerIndex = buffer.readerIndex();
        // Nothing has been consumed yet, so the same buffer is returned and nothing is released.
        if (readerIndex == 0)
            return buffer;

        // Copy everything unread to a new buffer
        int readableBytes = buffer.readableBytes();
        // The copy holds only the readable bytes and starts at reader index 0, so a fully read
        // buffer yields an empty one.
        ByteBuf trimmedBuffer = buffer.copy();
        trimmedBuffer.writerIndex(readableBytes);

        // Release byte buffer in use
        buffer.release();

        // Return copied buffer
        return trimmedBuffer;
    }
}
