/*
 * Decodes a read-discrete-inputs reply body: an unsigned one-byte count followed by that many
 * input status bytes. Each field's name goes to the tracker before the field is read.
 */
package com.garvozo.xopc.drivers.modbus2.structs.readers;

import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;
import com.garvozo.xopc.drivers.modbus2.structs.ReadDiscreteInputs;

import java.nio.ByteBuffer;

public class ReadDiscreteInputsResponseReader extends AbstractReader<ReadDiscreteInputs.Response> {

    private static final String BYTE_COUNT_FIELD = "Byte Count";
    private static final String INPUT_STATUS_FIELD = "Input Status";

    @Override
    protected ReadDiscreteInputs.Response readFields(final ByteBuffer buffer, final FieldTracker tracker, final FunctionCode functionCode) {
        tracker.setFieldName(BYTE_COUNT_FIELD);
        // Masked, so 0xFF is read as 255 bytes to follow.
        int byteCount = buffer.get() & 0xFF;

        tracker.setFieldName(INPUT_STATUS_FIELD);
        byte[] inputStatus = new byte[byteCount];
        // Throws BufferUnderflowException if fewer than byteCount bytes remain; a count of zero
        // gives an empty array.
        buffer.get(inputStatus);

        return new ReadDiscreteInputs.Response(functionCode, (byte) byteCount, inputStatus);
    }

}
