/*
 * Decodes one write result, a single error-code byte, at the current position.
 * S7WriteResponseDataReader calls it repeatedly to fill its list.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.WriteResult;
import com.garvozo.xopc.drivers.siemens.util.ReadException;

import java.nio.ByteBuffer;

public class WriteResultReader extends AbstractStructReader<WriteResult> {

    private static final String ERROR_CODE_FIELD = "Error Code";

    @Override
    public WriteResult readFields(ByteBuffer buffer, FieldTracker tracker) throws ReadException {
        tracker.setFieldName(ERROR_CODE_FIELD);
        byte errorCode = buffer.get();

        return new WriteResult(errorCode);
    }
}
