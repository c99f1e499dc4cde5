/*
 * Base for full S7 responses. It reads the header first and turns a nonzero header error code into
 * an S7Exception. Only then does it let the subclass parse the rest of the same buffer from where
 * the header ended.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.S7Header;
import com.garvozo.xopc.drivers.siemens.util.ReadException;
import com.garvozo.xopc.drivers.siemens.util.S7Exception;

import java.nio.ByteBuffer;

public abstract class AbstractResponseReader<T> implements ResponseReader<T> {

    /**
     * One header reader shared by every subclass.
     */
    private static final S7HeaderReader headerReader = new S7HeaderReader();

    @Override
    public T read(ByteBuffer buffer) throws ReadException, S7Exception {
        return read(buffer, buffer.position());
    }

    @Override
    public T read(ByteBuffer buffer, int position) throws ReadException, S7Exception {
        S7Header header = headerReader.read(buffer);

        if (header.getErrorCode() != 0) {
            throw new S7Exception(header.getErrorCode());
        }

        return readResponse(header, buffer);
    }

    public abstract T readResponse(S7Header header, ByteBuffer buffer) throws ReadException;
}
