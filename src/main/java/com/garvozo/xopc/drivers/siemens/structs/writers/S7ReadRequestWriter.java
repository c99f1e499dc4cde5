package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.S7ReadRequest;

import java.nio.ByteBuffer;

public class S7ReadRequestWriter implements Writer<S7ReadRequest> {

    private final S7HeaderWriter headerWriter = new S7HeaderWriter();
    private final S7ReadRequestParametersWriter parametersWriter = new S7ReadRequestParametersWriter();

    /**
     * Writes the passed {@link S7ReadRequest} to the passed {@link ByteBuffer}.
     *
     * @param toWrite The read request to write.
     * @param buffer  The buffer to write it to.
     */
    @Override
    public void write(S7ReadRequest toWrite, ByteBuffer buffer) {
        // Header first, then parameters, with no data section. The header's lengths are not
        // computed here.
        headerWriter.write(toWrite.getHeader(), buffer);
        parametersWriter.write(toWrite.getParameters(), buffer);
    }
}
