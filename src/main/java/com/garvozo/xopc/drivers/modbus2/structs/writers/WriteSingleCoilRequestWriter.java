/*
 * Serializes a write-single-coil request as a function-code byte followed by the output address
 * and output value as shorts, five bytes in the buffer's byte order.
 */
package com.garvozo.xopc.drivers.modbus2.structs.writers;

import com.garvozo.xopc.drivers.modbus2.structs.WriteSingleCoil;

import java.nio.ByteBuffer;

public class WriteSingleCoilRequestWriter implements Writer<WriteSingleCoil.Request> {

    @Override
    public void write(WriteSingleCoil.Request toWrite, ByteBuffer buffer) {
        buffer.put(toWrite.getFunctionCode().byteValue());
        buffer.putShort(toWrite.getOutputAddress());
        buffer.putShort(toWrite.getOutputValue());
    }

}
