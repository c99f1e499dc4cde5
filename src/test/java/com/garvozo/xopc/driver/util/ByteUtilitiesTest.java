package com.garvozo.xopc.driver.util;

import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The reads drivers make with ByteUtilities (S7 timers and strings) and the hex dump they log.
 */
class ByteUtilitiesTest {

    private static final byte[] DATA = {(byte) 0x80, 0x01, (byte) 0xFE};

    @Test
    void shortsAndBytesAreReadInTheGivenOrder() {
        assertEquals((short) 0x8001, ByteUtilities.get(ByteOrder.BIG_ENDIAN).getShort(DATA, 0));
        assertEquals((short) 0xFE01, ByteUtilities.get(ByteOrder.LITTLE_ENDIAN).getShort(DATA, 1));
        assertEquals(0xFE, ByteUtilities.get(ByteOrder.BIG_ENDIAN).getByte(DATA, 2) & 0xFF);
    }

    @Test
    void bytesAreDumpedAsHex() {
        assertEquals("[ 80 01 FE ]", ByteUtilities.toString(DATA));
        assertEquals("[ ]=null", ByteUtilities.toString((byte[]) null));
    }
}
