package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.S7NegotiatePDURequest;

import java.nio.ByteBuffer;

public class S7NegotiatePDURequestWriter implements Writer<S7NegotiatePDURequest> {

    private final S7HeaderWriter headerWriter = new S7HeaderWriter();
    private final S7NegotiatePDURequestParametersWriter parametersWriter = new S7NegotiatePDURequestParametersWriter();

    /**
     * Writes the passed {@link S7NegotiatePDURequest} to the passed {@link ByteBuffer}.
     *
     * @param toWrite The PDU negotiation request to write.
     * @param buffer  The buffer to write it to.
     */
    @Override
    public void write(S7NegotiatePDURequest toWrite, ByteBuffer buffer) {
        // Header first, then parameters, with no data section. The header's lengths are taken as
        // given, not computed from what follows.
        headerWriter.write(toWrite.getHeader(), buffer);
        parametersWriter.write(toWrite.getParameters(), buffer);
    }
}
