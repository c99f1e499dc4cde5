/*
 * Decodes a read-input-registers reply body, which has the same layout as the holding-register
 * reply: an unsigned count byte and then that many raw value bytes, with each field named to the
 * tracker before it is read.
 */
package com.garvozo.xopc.drivers.modbus2.structs.readers;

import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;
import com.garvozo.xopc.drivers.modbus2.structs.ReadInputRegisters;

import java.nio.ByteBuffer;

public class ReadInputRegistersResponseReader extends AbstractReader<ReadInputRegisters.Response> {

    private static final String BYTE_COUNT_FIELD = "Byte Count";
    private static final String REGISTER_VALUES_FIELD = "Register Values";

    @Override
    protected ReadInputRegisters.Response readFields(final ByteBuffer buffer, final FieldTracker tracker, final FunctionCode functionCode) {
        tracker.setFieldName(BYTE_COUNT_FIELD);
        // Masked, so a count byte of 0xC8 means 200 following bytes.
        int byteCount = buffer.get() & 0xFF;

        tracker.setFieldName(REGISTER_VALUES_FIELD);
        byte[] registerValues = new byte[byteCount];
        // A count of zero gives an empty array; a short buffer throws BufferUnderflowException.
        buffer.get(registerValues);

        return new ReadInputRegisters.Response(functionCode, (byte) byteCount, registerValues);
    }

}
