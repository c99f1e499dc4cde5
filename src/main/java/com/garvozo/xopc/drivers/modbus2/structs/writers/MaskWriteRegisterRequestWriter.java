/*
 * Serializes a mask-write-register request as a function-code byte followed by the reference
 * address, AND mask and OR mask as shorts, seven bytes in all.
 */
package com.garvozo.xopc.drivers.modbus2.structs.writers;

import com.garvozo.xopc.drivers.modbus2.structs.MaskWriteRegister;

import java.nio.ByteBuffer;

public class MaskWriteRegisterRequestWriter implements Writer<MaskWriteRegister.Request> {

    @Override
    public void write(MaskWriteRegister.Request toWrite, ByteBuffer buffer) {
        buffer.put(toWrite.getFunctionCode().byteValue());
        buffer.putShort(toWrite.getReferenceAddress());
        buffer.putShort(toWrite.getAndMask());
        buffer.putShort(toWrite.getOrMask());
    }

}
