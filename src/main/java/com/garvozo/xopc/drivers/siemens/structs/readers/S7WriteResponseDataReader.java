/*
 * Decodes the data section of a write response into a list of write results, using one shared
 * WriteResultReader for every entry, and wraps the list in an S7WriteResponseData.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.S7WriteResponseData;
import com.garvozo.xopc.drivers.siemens.structs.WriteResult;
import com.garvozo.xopc.drivers.siemens.util.ReadException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class S7WriteResponseDataReader extends AbstractStructReader<S7WriteResponseData> {

    private static final String RESULTS_FIELD = "Results";

    private static final WriteResultReader READER = new WriteResultReader();

    @Override
    public S7WriteResponseData readFields(ByteBuffer buffer, FieldTracker tracker) throws ReadException {
        tracker.setFieldName(RESULTS_FIELD);
        List<WriteResult> results = new ArrayList<>();
        // The loop runs until the position reaches the limit, so it reads everything left in the
        // buffer. If nothing remains, the list is empty.
        while (buffer.position() < buffer.limit()) {
            results.add(READER.read(buffer));
        }

        return new S7WriteResponseData(results);
    }
}
