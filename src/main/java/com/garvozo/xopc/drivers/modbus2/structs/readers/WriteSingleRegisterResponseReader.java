/*
 * Decodes a write-single-register response body as two consecutive shorts, the register address
 * and then the register value, and wraps them with the given function code into a Response.
 */
package com.garvozo.xopc.drivers.modbus2.structs.readers;

import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;
import com.garvozo.xopc.drivers.modbus2.structs.WriteSingleRegister;

import java.nio.ByteBuffer;

public class WriteSingleRegisterResponseReader extends AbstractReader<WriteSingleRegister.Response> {

    private static final String REGISTER_ADDRESS_FIELD = "Register Address";
    private static final String REGISTER_VALUE_FIELD = "Register Value";

    @Override
    protected WriteSingleRegister.Response readFields(final ByteBuffer buffer, final FieldTracker tracker, final FunctionCode functionCode) {
        // The tracker is named before each read, so it holds the name of the field being decoded
        // when getShort runs.
        tracker.setFieldName(REGISTER_ADDRESS_FIELD);
        // getShort consumes two bytes in the buffer's current byte order.
        short registerAddress = buffer.getShort();

        tracker.setFieldName(REGISTER_VALUE_FIELD);
        short registerValue = buffer.getShort();

        return new WriteSingleRegister.Response(functionCode, registerAddress, registerValue);
    }

}
