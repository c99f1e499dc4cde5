package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.COTPDataRequest;

import java.nio.ByteBuffer;

public class COTPDataRequestWriter implements Writer<COTPDataRequest> {

    /**
     * Writes the passed {@link COTPDataRequest} to the passed {@link ByteBuffer}.
     *
     * @param toWrite The data request to write.
     * @param buffer  The buffer to write it to.
     */
    @Override
    public void write(COTPDataRequest toWrite, ByteBuffer buffer) {
        // All three bytes are taken from the request as given. This writer checks none of them.
        buffer.put(toWrite.getLengthIndicator());
        buffer.put(toWrite.getType().getMask());
        buffer.put(toWrite.getEotAndSequence());
    }
}
