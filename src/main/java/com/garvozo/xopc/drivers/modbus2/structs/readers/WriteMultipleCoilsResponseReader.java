/*
 * Decodes a write-multiple-coils reply body as two shorts in the buffer's byte order, first the
 * start address and then the quantity. Each field's name is passed to the tracker before it is
 * read.
 */
package com.garvozo.xopc.drivers.modbus2.structs.readers;

import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;
import com.garvozo.xopc.drivers.modbus2.structs.WriteMultipleCoils;

import java.nio.ByteBuffer;

public class WriteMultipleCoilsResponseReader extends AbstractReader<WriteMultipleCoils.Response> {

    private static final String START_ADDRESS_FIELD = "Start Address";
    private static final String QUANTITY_FIELD = "Quantity";

    @Override
    protected WriteMultipleCoils.Response readFields(final ByteBuffer buffer, final FieldTracker tracker, final FunctionCode functionCode) {
        tracker.setFieldName(START_ADDRESS_FIELD);
        // Kept signed, so an address of 0xFFFF reads as -1; use & 0xFFFF to get 0..65535.
        short startAddress = buffer.getShort();

        tracker.setFieldName(QUANTITY_FIELD);
        short quantity = buffer.getShort();

        // Consumes exactly four bytes after the current position.
        return new WriteMultipleCoils.Response(functionCode, startAddress, quantity);
    }

}
