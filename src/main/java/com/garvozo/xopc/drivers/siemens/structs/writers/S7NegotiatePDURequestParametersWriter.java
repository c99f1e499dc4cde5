package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.S7NegotiatePDURequestParameters;

import java.nio.ByteBuffer;

public class S7NegotiatePDURequestParametersWriter implements Writer<S7NegotiatePDURequestParameters> {

    /**
     * Writes the passed {@link S7NegotiatePDURequestParameters} to the passed {@link ByteBuffer}.
     *
     * @param toWrite The PDU negotiation request parameters to write.
     * @param buffer  The buffer to write it to.
     */
    @Override
    public void write(S7NegotiatePDURequestParameters toWrite, ByteBuffer buffer) {
        buffer.put(toWrite.getFunction());
        // The array is written whole, so its length decides where the PDU size lands.
        buffer.put(toWrite.getUnknownBytes());
        // Uses the buffer's byte order, which is big-endian unless changed.
        buffer.putShort(toWrite.getPduSize());
    }
}
