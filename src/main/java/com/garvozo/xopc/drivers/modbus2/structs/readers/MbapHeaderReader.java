/*
 * Decodes a 7-byte MbapHeader from a ByteBuffer, reading the fields in wire order using the
 * buffer's byte order.
 */
package com.garvozo.xopc.drivers.modbus2.structs.readers;

import com.garvozo.xopc.drivers.modbus2.structs.MbapHeader;

import java.nio.ByteBuffer;

public class MbapHeaderReader implements Reader<MbapHeader> {

    @Override
    public MbapHeader read(final ByteBuffer buffer) throws ReadException {
        // Starts at the current position, so repeated calls read headers that sit back to back.
        return read(buffer, buffer.position());
    }

    @Override
    public MbapHeader read(final ByteBuffer buffer, int position) throws ReadException {
        // Leaves the buffer at position + 7; it throws BufferUnderflowException if fewer than 7
        // bytes remain.
        buffer.position(position);

        short transactionId = buffer.getShort();
        short protocolId = buffer.getShort();
        short length = buffer.getShort();
        byte unitId = buffer.get();
        return new MbapHeader(transactionId, protocolId, length, unitId);
    }

}
