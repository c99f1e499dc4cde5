/*
 * Parses one item result of a read response. It reads a return-code byte, then on success a
 * transport-size byte, a 16-bit length and the data. On any other code it skips two bytes and
 * returns an empty result.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.ReadResult;

import java.nio.ByteBuffer;

public class ReadResultReader extends AbstractStructReader<ReadResult> {

    private static final String ERROR_CODE_FIELD = "Error Code";
    private static final String SIZE_FIELD = "Size";
    private static final String DATA_LENGTH_FIELD = "Data Length";
    private static final String DATA_FIELD = "Data";

    @Override
    public ReadResult readFields(ByteBuffer buffer, FieldTracker tracker) {
        tracker.setFieldName(ERROR_CODE_FIELD);
        byte errorCode = buffer.get();

        // Only 0xFF is treated as success; every other code goes to the error path.
        if (errorCode == (byte) 0xFF) {
            return readSuccess(buffer, tracker, errorCode);
        } else {
            return readError(buffer, errorCode);
        }
    }

    /**
     * One shared empty array is given to every error result.
     */
    private static final byte[] ERROR_DATA = new byte[0];

    public ReadResult readError(ByteBuffer buffer, byte errorCode) {
        byte size = 0;
        byte dataLength = 0;
        buffer.get(); // skip bytes
        buffer.get();
        return new ReadResult(errorCode, size, dataLength, ERROR_DATA);
    }

    public ReadResult readSuccess(ByteBuffer buffer, FieldTracker tracker, byte errorCode) {
        tracker.setFieldName(SIZE_FIELD);
        byte size = buffer.get();

        tracker.setFieldName(DATA_LENGTH_FIELD);
        int dataLength = buffer.getShort() & 0xFFFF;

        tracker.setFieldName(DATA_FIELD);
        // With size 0x04 the length is counted in bits, so a length of 16 gives 2 data bytes. Any
        // other size takes the length as bytes.
        int length = size == 0x04 ? dataLength / 8 : dataLength;
        byte[] data = new byte[length];
        buffer.get(data);

        return new ReadResult(errorCode, size, dataLength, data);
    }

}
