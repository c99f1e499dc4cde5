/*
 * Serializes a write-multiple-registers request as a function-code byte, the start address and
 * quantity as shorts, a byte count, then the raw value bytes.
 */
package com.garvozo.xopc.drivers.modbus2.structs.writers;

import com.garvozo.xopc.drivers.modbus2.structs.WriteMultipleRegisters;

import java.nio.ByteBuffer;

public class WriteMultipleRegistersRequestWriter implements Writer<WriteMultipleRegisters.Request> {

    @Override
    public void write(WriteMultipleRegisters.Request toWrite, ByteBuffer buffer) {
        buffer.put(toWrite.getFunctionCode().byteValue());
        buffer.putShort(toWrite.getStartAddress());
        buffer.putShort(toWrite.getQuantity());
        // The byte count is taken from the request as given and is not checked against the number
        // of value bytes that follow.
        buffer.put(toWrite.getByteCount());
        buffer.put(toWrite.getValues());
    }

}
