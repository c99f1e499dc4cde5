/*
 * Collects the item results of a read response by parsing results until the buffer's limit, so the
 * number of results comes from the bytes present rather than from any item count.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.ReadResult;
import com.garvozo.xopc.drivers.siemens.structs.S7ReadResponseData;
import com.garvozo.xopc.drivers.siemens.util.ReadException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class S7ReadResponseDataReader extends AbstractStructReader<S7ReadResponseData> {

    private static final String READ_RESULTS_FIELD = "Read Results";

    private static final ReadResultReader READER = new ReadResultReader();

    @Override
    public S7ReadResponseData readFields(ByteBuffer buffer, FieldTracker tracker) throws ReadException {
        tracker.setFieldName(READ_RESULTS_FIELD);

        List<ReadResult> results = new ArrayList<>();
        // The buffer must end exactly after the last result; any trailing bytes would be parsed as
        // one more result.
        while (resultsRemaining(buffer)) {
            ReadResult result = READER.read(buffer);
            results.add(result);

            // skip the fill byte that follows a padded result
            if (result.isPaddingPresentAfter() && resultsRemaining(buffer)) {
                buffer.get();
            }
        }

        return new S7ReadResponseData(results);
    }

    private boolean resultsRemaining(ByteBuffer buffer) {
        return buffer.position() < buffer.limit();
    }


}
