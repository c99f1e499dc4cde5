/*
 * Writes a four-byte TPKT header: version 3, a zero reserved byte, then the stored message length
 * as a short.
 */
package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.TPKT;

import java.nio.ByteBuffer;

public class TPKTWriter implements Writer<TPKT> {

    private static final byte VERSION = 0x03;
    private static final byte RESERVED = 0x00;

    @Override
    public void write(TPKT toWrite, ByteBuffer buffer) {
        buffer.put(VERSION);
        buffer.put(RESERVED);
        buffer.putShort(toWrite.getMessageLength());
    }
}
