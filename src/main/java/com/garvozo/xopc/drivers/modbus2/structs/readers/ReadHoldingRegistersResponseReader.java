/*
 * Decodes a read-holding-registers reply body: an unsigned count byte followed by that many raw
 * register bytes. The register bytes are kept as raw bytes and are not split into registers here.
 */
package com.garvozo.xopc.drivers.modbus2.structs.readers;

import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;
import com.garvozo.xopc.drivers.modbus2.structs.ReadHoldingRegisters;

import java.nio.ByteBuffer;

public class ReadHoldingRegistersResponseReader extends AbstractReader<ReadHoldingRegisters.Response> {

    private static final String BYTE_COUNT_FIELD = "Byte Count";
    private static final String REGISTER_VALUES_FIELD = "Register Values";

    @Override
    protected ReadHoldingRegisters.Response readFields(final ByteBuffer buffer, final FieldTracker tracker, final FunctionCode functionCode) {
        tracker.setFieldName(BYTE_COUNT_FIELD);
        // Masked into 0..255; for example, a count byte of 0x90 gives 144, not -112.
        int byteCount = buffer.get() & 0xFF;

        tracker.setFieldName(REGISTER_VALUES_FIELD);
        byte[] registerValues = new byte[byteCount];
        // Throws BufferUnderflowException when fewer than byteCount bytes remain in the buffer.
        buffer.get(registerValues);

        // The count is narrowed back to a signed byte for the response.
        return new ReadHoldingRegisters.Response(functionCode, (byte) byteCount, registerValues);
    }

}
