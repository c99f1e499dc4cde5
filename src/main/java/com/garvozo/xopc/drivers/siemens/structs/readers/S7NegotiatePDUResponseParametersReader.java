/*
 * Parses the eight-byte parameter block of a PDU negotiation response: a function byte, five bytes
 * kept uninterpreted, and the negotiated PDU size as a 16-bit value.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.S7NegotiatePDUResponseParameters;

import java.nio.ByteBuffer;

public class S7NegotiatePDUResponseParametersReader extends AbstractStructReader<S7NegotiatePDUResponseParameters> {

    private static final String FUNCTION_FIELD = "Function";
    private static final String UNKNOWN_FIELD = "Unknown";
    private static final String PDU_SIZE_FIELD = "PDU Size";

    @Override
    public S7NegotiatePDUResponseParameters readFields(ByteBuffer buffer, FieldTracker tracker) {
        tracker.setFieldName(FUNCTION_FIELD);
        byte function = buffer.get();

        tracker.setFieldName(UNKNOWN_FIELD);
        byte[] unknown = new byte[5];
        buffer.get(unknown);

        tracker.setFieldName(PDU_SIZE_FIELD);
        // This is read as a signed short, so a size above 32767 would come out negative.
        short pduSize = buffer.getShort();

        return new S7NegotiatePDUResponseParameters(function, unknown, pduSize);
    }
}
