/*
 * Serializes a read request as a function-code byte, then the start address and quantity as
 * shorts, five bytes in the buffer's byte order.
 */
package com.garvozo.xopc.drivers.modbus2.structs.writers;

import com.garvozo.xopc.drivers.modbus2.structs.ReadRequest;

import java.nio.ByteBuffer;

public class ReadRequestWriter implements Writer<ReadRequest> {

    @Override
    public void write(ReadRequest toWrite, ByteBuffer buffer) {
        buffer.put(toWrite.getFunctionCode().byteValue());
        buffer.putShort(toWrite.getStartAddress());
        buffer.putShort(toWrite.getQuantity());
    }

}
