/*
 * Serializes a write-multiple-coils request as a function-code byte, the start address and
 * quantity as shorts, a byte count, then the packed values.
 */
package com.garvozo.xopc.drivers.modbus2.structs.writers;

import com.garvozo.xopc.drivers.modbus2.structs.WriteMultipleCoils;

import java.nio.ByteBuffer;

public class WriteMultipleCoilsRequestWriter implements Writer<WriteMultipleCoils.Request> {

    @Override
    public void write(WriteMultipleCoils.Request toWrite, ByteBuffer buffer) {
        buffer.put(toWrite.getFunctionCode().byteValue());
        buffer.putShort(toWrite.getStartAddress());
        buffer.putShort(toWrite.getQuantity());
        // The byte count comes from the request itself and is not recomputed from the length of
        // the values array.
        buffer.put(toWrite.getByteCount());
        buffer.put(toWrite.getValues());
    }

}
