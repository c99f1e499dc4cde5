/*
 * Parses the S7 header as twelve bytes in a fixed order. It keeps the type, sequence, parameter
 * length, data length and error code, and discards the leading constant byte and the two unknown
 * bytes.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.S7Header;

import java.nio.ByteBuffer;

public class S7HeaderReader extends AbstractStructReader<S7Header> {

    private static final String HEADER_CONSTANT_FIELD = "Header Constant";
    private static final String TYPE_FIELD = "Type";
    private static final String UNKNOWN_FIELD = "Unknown";
    private static final String SEQUENCE_FIELD = "Sequence";
    private static final String PARAMETER_LENGTH_FIELD = "Parameter Length";
    private static final String DATA_LENGTH_FIELD = "Data Length";
    private static final String ERROR_CODE_FIELD = "Error Code";

    @Override
    public S7Header readFields(ByteBuffer buffer, FieldTracker tracker) {
        tracker.setFieldName(HEADER_CONSTANT_FIELD);
        buffer.get();

        tracker.setFieldName(TYPE_FIELD);
        byte type = buffer.get();

        tracker.setFieldName(UNKNOWN_FIELD);
        buffer.getShort();

        tracker.setFieldName(SEQUENCE_FIELD);
        short sequence = buffer.getShort();

        tracker.setFieldName(PARAMETER_LENGTH_FIELD);
        // The lengths are signed shorts, so values above 32767 come out negative.
        short parameterLength = buffer.getShort();

        tracker.setFieldName(DATA_LENGTH_FIELD);
        short dataLength = buffer.getShort();

        tracker.setFieldName(ERROR_CODE_FIELD);
        // The error code is always read, giving the fixed twelve-byte layout;
        // AbstractResponseReader throws when it is nonzero.
        short errorCode = buffer.getShort();

        return new S7Header(type, sequence, parameterLength, dataLength, errorCode);
    }
}
