/*
 * Decodes a write-single-coil reply body: the output address short followed by the output value
 * short, each named to the tracker before it is read, then wrapped with the function code.
 */
package com.garvozo.xopc.drivers.modbus2.structs.readers;

import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;
import com.garvozo.xopc.drivers.modbus2.structs.WriteSingleCoil;

import java.nio.ByteBuffer;

public class WriteSingleCoilResponseReader extends AbstractReader<WriteSingleCoil.Response> {

    private static final String OUTPUT_ADDRESS_FIELD = "Output Address";
    private static final String OUTPUT_VALUE_FIELD = "Output Value";

    @Override
    protected WriteSingleCoil.Response readFields(final ByteBuffer buffer, final FieldTracker tracker, final FunctionCode functionCode) {
        tracker.setFieldName(OUTPUT_ADDRESS_FIELD);
        short outputAddress = buffer.getShort();

        tracker.setFieldName(OUTPUT_VALUE_FIELD);
        // Read as a raw short with no check against particular coil values, and passed on exactly
        // as received.
        short outputValue = buffer.getShort();

        return new WriteSingleCoil.Response(functionCode, outputAddress, outputValue);
    }

}
