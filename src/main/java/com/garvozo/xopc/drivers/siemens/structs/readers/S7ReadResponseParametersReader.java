/*
 * Parses the two-byte parameter block of a read response: a function byte and an item count. Both
 * are kept as signed bytes, so a count above 127 reads as negative.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.S7ReadResponseParameters;
import com.garvozo.xopc.drivers.siemens.util.ReadException;

import java.nio.ByteBuffer;

public class S7ReadResponseParametersReader extends AbstractStructReader<S7ReadResponseParameters> {

    private static final String FUNCTION_FIELD = "Function";
    private static final String ITEM_COUNT_FIELD = "Item Count";

    @Override
    public S7ReadResponseParameters readFields(ByteBuffer buffer, FieldTracker tracker) throws ReadException {
        tracker.setFieldName(FUNCTION_FIELD);
        byte function = buffer.get();

        tracker.setFieldName(ITEM_COUNT_FIELD);
        byte itemCount = buffer.get();

        return new S7ReadResponseParameters(function, itemCount);
    }

}
