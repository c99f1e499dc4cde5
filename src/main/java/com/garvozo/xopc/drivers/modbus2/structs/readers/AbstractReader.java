package com.garvozo.xopc.drivers.modbus2.structs.readers;

import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Reads a response PDU: the function code, then the fields of the subclass; a PDU cut short fails naming the field.
 */
public abstract class AbstractReader<T> implements Reader<T> {

    @Override
    public T read(ByteBuffer buffer) throws ReadException {
        return read(buffer, buffer.position());
    }

    @Override
    public T read(ByteBuffer buffer, int position) throws ReadException {
        FieldTracker tracker = new FieldTracker();
        try {
            buffer.position(position);
            tracker.setFieldName("Function Code");
            FunctionCode functionCode = FunctionCode.fromByte(buffer.get());
            return readFields(buffer, tracker, functionCode);
        } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
            throw new ReadException(String.format("%s: not enough bytes for field '%s'.",
                getClass().getSimpleName(), tracker.getFieldName()), e);
        }
    }

    protected abstract T readFields(ByteBuffer buffer, FieldTracker tracker, FunctionCode functionCode);
}
