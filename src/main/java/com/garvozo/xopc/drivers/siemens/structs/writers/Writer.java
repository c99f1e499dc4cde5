package com.garvozo.xopc.drivers.siemens.structs.writers;

import java.nio.ByteBuffer;

/**
 * The writers shown use relative puts, advancing the buffer position. Too little room throws
 * BufferOverflowException.
 */
public interface Writer<T> {
    /**
     * Writes a given object {@link T} to a {@link ByteBuffer}
     *
     * @param toWrite The object to write.
     * @param buffer  The buffer to write it to.
     */
    void write(T toWrite, ByteBuffer buffer);
}
