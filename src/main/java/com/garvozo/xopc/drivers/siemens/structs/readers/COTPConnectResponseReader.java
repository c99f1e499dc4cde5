/*
 * Parses a COTP connection response from the buffer's current position in wire order. It reads a
 * length indicator, a type byte, two 16-bit references and a class-and-options byte, then whatever
 * trailing bytes the length indicator says remain.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.COTPConnectResponse;

import java.nio.ByteBuffer;

public class COTPConnectResponseReader extends AbstractStructReader<COTPConnectResponse> {

    private static final String LENGTH_INDICATOR_FIELD = "Length Indicator";
    private static final String TYPE_FIELD = "Type Field";
    private static final String DESTINATION_REFERENCE_FIELD = "Destination Reference";
    private static final String SOURCE_REFERENCE_FIELD = "Source Reference";
    private static final String CLASS_AND_OPTIONS_FIELD = "Class and Options";
    private static final String ADDITIONAL_FIELD = "Additional";

    @Override
    public COTPConnectResponse readFields(ByteBuffer buffer, FieldTracker tracker) {
        tracker.setFieldName(LENGTH_INDICATOR_FIELD);
        byte lengthIndicator = buffer.get();

        tracker.setFieldName(TYPE_FIELD);
        byte type = buffer.get();

        tracker.setFieldName(DESTINATION_REFERENCE_FIELD);
        short destinationReference = buffer.getShort();

        tracker.setFieldName(SOURCE_REFERENCE_FIELD);
        short sourceReference = buffer.getShort();

        tracker.setFieldName(CLASS_AND_OPTIONS_FIELD);
        byte classAndOptions = buffer.get();

        tracker.setFieldName(ADDITIONAL_FIELD);
        // The five fields after the length indicator take 1 + 2 + 2 + 1 = 6 bytes, so an indicator
        // of 17 leaves 11 additional bytes. A value below 6 gives a negative size, and the array
        // allocation then throws.
        int additionalSize = lengthIndicator - 6;// length indicator contains the size of everything after it in the tpkt
        byte[] additional = new byte[additionalSize];
        buffer.get(additional);

        return new COTPConnectResponse(lengthIndicator, type, destinationReference, sourceReference, classAndOptions, additional);
    }
}
