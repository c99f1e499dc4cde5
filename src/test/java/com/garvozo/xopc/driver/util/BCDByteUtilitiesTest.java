package com.garvozo.xopc.driver.util;

import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The BCD conversions of S7 counters, timers (three digits under mask 0xFFF) and DATE_AND_TIME bytes.
 */
class BCDByteUtilitiesTest {

    private static final BCDByteUtilities BCD = BCDByteUtilities.get(ByteOrder.BIG_ENDIAN);

    @Test
    void maskedShortKeepsThreeDigits() {
        // the top nibble of an S7 timer holds its time base, not a digit
        assertEquals(999, BCD.getShort(new byte[]{0x29, (byte) 0x99}, 0, 0xFFF));
        assertEquals(1234, BCD.getShort(new byte[]{0x00, 0x12, 0x34}, 1));
        assertArrayEquals(new byte[]{0x04, 0x56}, BCD.fromShort((short) 3456, 0xFFF));
    }

    @Test
    void bytesHoldTwoDigits() {
        assertEquals(59, BCD.getByte(new byte[]{0x59}, 0));
        // the high digit of the last DATE_AND_TIME byte is the last digit of the milliseconds
        assertEquals(70, BCD.getByte(new byte[]{0x72}, 0, 0xf0));
        assertArrayEquals(new byte[]{0x59}, BCD.fromByte((byte) 59, 0xff));
        assertArrayEquals(new byte[]{0x07}, BCD.fromByte((byte) 7, 0x0f));
    }
}
