/*
 * Serializes a complete write request into one buffer by writing the header, then the parameters,
 * then the data.
 */
package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.S7WriteRequest;

import java.nio.ByteBuffer;

public class S7WriteRequestWriter implements Writer<S7WriteRequest> {

    private final S7HeaderWriter headerWriter = new S7HeaderWriter();
    private final S7WriteRequestParametersWriter parametersWriter = new S7WriteRequestParametersWriter();
    private final S7WriteRequestDataWriter dataWriter = new S7WriteRequestDataWriter();

    @Override
    public void write(S7WriteRequest toWrite, ByteBuffer buffer) {
        // This order fixes the wire layout. The header's lengths are written as stored, so they
        // must match the sections that follow.
        headerWriter.write(toWrite.getHeader(), buffer);
        parametersWriter.write(toWrite.getParameters(), buffer);
        dataWriter.write(toWrite.getData(), buffer);
    }
}
