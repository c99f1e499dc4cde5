/*
 * Serializes a write-single-register request as a function-code byte followed by the register
 * address and register value as shorts, five bytes in the buffer's byte order.
 */
package com.garvozo.xopc.drivers.modbus2.structs.writers;

import com.garvozo.xopc.drivers.modbus2.structs.WriteSingleRegister;

import java.nio.ByteBuffer;

public class WriteSingleRegisterRequestWriter implements Writer<WriteSingleRegister.Request> {

    @Override
    public void write(WriteSingleRegister.Request toWrite, ByteBuffer buffer) {
        buffer.put(toWrite.getFunctionCode().byteValue());
        buffer.putShort(toWrite.getRegisterAddress());
        buffer.putShort(toWrite.getRegisterValue());
    }

}
