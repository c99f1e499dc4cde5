package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.COTPConnectRequest;

import java.nio.ByteBuffer;

public class COTPConnectRequestWriter implements Writer<COTPConnectRequest> {

    /**
     * Writes the passed {@link COTPConnectRequest} to the passed {@link ByteBuffer}.
     *
     * @param toWrite The connect request to write.
     * @param buffer  The buffer to write it to.
     */
    @Override
    public void write(COTPConnectRequest toWrite, ByteBuffer buffer) {
        buffer.put(COTPConnectRequest.LENGTH_INDICATOR);
        buffer.put(COTPConnectRequest.TYPE.getMask());
        // The destination reference is always zero here. Only the source reference comes from the
        // request.
        buffer.putShort((short) 0x0000); // DST-REF
        buffer.putShort(toWrite.getSourceReference()); // SRC-REF
        buffer.put((byte) 0x00); // CL - Class 0
        // Default parameters come before rack and slot, and this fixed order must agree with the
        // length indicator.
        buffer.put(COTPConnectRequest.DEFAULT_PARAMETERS); // VAR - default parameters
        buffer.put(toWrite.getRackAndSlot()); // Rack & Slot
    }
}
