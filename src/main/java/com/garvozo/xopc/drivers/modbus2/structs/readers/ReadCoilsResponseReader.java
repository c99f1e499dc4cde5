/*
 * Decodes a read-coils reply body: a one-byte count followed by that many packed coil status
 * bytes. It overrides readFields from AbstractReader and gives each field's name to the tracker
 * before reading that field's bytes.
 */
package com.garvozo.xopc.drivers.modbus2.structs.readers;

import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;
import com.garvozo.xopc.drivers.modbus2.structs.ReadCoils;

import java.nio.ByteBuffer;

public class ReadCoilsResponseReader extends AbstractReader<ReadCoils.Response> {

    private static final String BYTE_COUNT_FIELD = "Byte Count";
    private static final String COIL_STATUS_FIELD = "Coil Status";

    @Override
    protected ReadCoils.Response readFields(final ByteBuffer buffer, final FieldTracker tracker, final FunctionCode functionCode) {
        tracker.setFieldName(BYTE_COUNT_FIELD);
        // Masked into 0..255, so a count byte of 0xC8 gives 200 rather than -56.
        int byteCount = buffer.get() & 0xFF;

        tracker.setFieldName(COIL_STATUS_FIELD);
        byte[] coilStatus = new byte[byteCount];
        buffer.get(coilStatus);

        // Narrowed back to a byte, so a count of 200 is stored as -56 in the response.
        return new ReadCoils.Response(functionCode, (byte) byteCount, coilStatus);
    }

}
