/*
 * Writes an MBAP header at the buffer's position as three shorts (transaction id, protocol id,
 * length) and then a one-byte unit id, seven bytes in all.
 */
package com.garvozo.xopc.drivers.modbus2.structs.writers;

import com.garvozo.xopc.drivers.modbus2.structs.MbapHeader;

import java.nio.ByteBuffer;

public class MbapHeaderWriter implements Writer<MbapHeader> {

    @Override
    public void write(MbapHeader toWrite, ByteBuffer buffer) {
        buffer.putShort(toWrite.getTransactionId());
        buffer.putShort(toWrite.getProtocolId());
        buffer.putShort(toWrite.getLength());
        buffer.put(toWrite.getUnitId());
    }

}
