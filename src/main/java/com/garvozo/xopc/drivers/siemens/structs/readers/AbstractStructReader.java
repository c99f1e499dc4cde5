package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.util.ReadException;

import java.nio.ByteBuffer;

/**
 * Reads a struct field by field from a buffer; running out of bytes (or finding a malformed length) becomes a
 * {@link ReadException} naming the field.
 */
public abstract class AbstractStructReader<T> implements StructReader<T> {

    @Override
    public T read(ByteBuffer buffer) throws ReadException {
        return read(buffer, buffer.position());
    }

    @Override
    public T read(ByteBuffer buffer, int offset) throws ReadException {
        FieldTracker tracker = new FieldTracker();

        try {
            buffer.position(offset);

            return readFields(buffer, tracker);
        } catch (RuntimeException e) {
            ByteBuffer copy = buffer.duplicate();
            copy.clear();
            byte[] bs = new byte[copy.remaining()];
            copy.get(bs);

            throw new ReadException(tracker.getFieldName(), buffer.position(), bs, e);
        }
    }

    public abstract T readFields(ByteBuffer buffer, FieldTracker tracker) throws ReadException;
}
