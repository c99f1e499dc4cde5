/*
 * Converts between binary-coded decimal bytes and Java integers in either byte order, through one
 * of two shared instances picked by get(order). Each getter reads 1, 2, 4 or 8 bytes from an
 * offset and adds each nibble times its power of ten. Each from-method splits the value into
 * decimal digits with % 10 and / 10, packs one digit per nibble, then lays the bytes out in the
 * instance's order. A mask is read at the method's width: its most significant byte filters array
 * index 0, the next index 1, and so on, in either order.
 */
package com.garvozo.xopc.driver.util;

import java.nio.ByteOrder;

import static java.nio.ByteOrder.BIG_ENDIAN;

/**
 * Utility class for reading or writing BCD values in a byte buffer.
 * Binary-encoded decimal values are encoded one decimal digit per nibble,
 * thus a byte can represent 2 decimal digits, a short can represent 4
 * digits, int 8 digits, and a long 16 digits. Values encoded in binary are;
 * <table border='1' cellspacing='0' cellpadding='2'>
 *     <tr>
 *         <td><b>Decimal Value</b></td>
 *         <td><b>Big Endian</b></td>
 *         <td><b>Little Endian</b></td>
 *     </tr>
 *     <tr>
 *         <td>12345678</td>
 *         <td>0x12345678</td>
 *         <td>0x78563412</td>
 *     </tr>
 *     <tr>
 *         <td>1234</td>
 *         <td>0x1234</td>
 *         <td>0x3412</td>
 *     </tr>
 *     <tr>
 *         <td>12</td>
 *         <td>0x12</td>
 *         <td>0x12</td>
 *     </tr>
 * </table>
 */
public abstract class BCDByteUtilities {
    private static final BCDByteUtilities BE = new BCDByteUtilitiesImpl(ByteOrder.BIG_ENDIAN);
    private static final BCDByteUtilities LE = new BCDByteUtilitiesImpl(ByteOrder.LITTLE_ENDIAN);

    /**
     * Any order other than BIG_ENDIAN, which for ByteOrder can only be LITTLE_ENDIAN, selects the
     * little-endian instance.
     */
    public static BCDByteUtilities get(ByteOrder order) {
        return (order == ByteOrder.BIG_ENDIAN) ? BE : LE;
    }

    public abstract byte getByte(byte[] data, int offset);

    public abstract byte getByte(byte[] data, int offset, int mask);

    public abstract short getShort(byte[] data, int offset);

    public abstract short getShort(byte[] data, int offset, int mask);

    public abstract int getInt(byte[] data, int offset);

    public abstract int getInt(byte[] data, int offset, int mask);

    public abstract long getLong(byte[] data, int offset);

    public abstract long getLong(byte[] data, int offset, long mask);

    public abstract byte[] fromByte(byte value, int mask);

    public abstract byte[] fromShort(short value, int mask);

    public abstract byte[] fromInt(int value, int mask);

    public abstract byte[] fromLong(long value, long mask);

    private static class BCDByteUtilitiesImpl extends BCDByteUtilities {
        private static final int HIGH_NIBBLE = 0x00F0;
        private static final int LOW_NIBBLE = 0x000F;
        private final ByteOrder order;

        private BCDByteUtilitiesImpl(ByteOrder order) {
            this.order = order;
        }


        //region Getters
        public byte getByte(byte[] data, int offset) {
            return getByte(data, offset, 0x000000FF);
        }

        public byte getByte(byte[] data, int offset, int mask) {
            final int b1 = data[offset + 0] & mask & 0xff;
            // Example: 0x42 gives 4 * 10 + 2 = 42; the largest BCD byte, 0x99, gives 99, which
            // still fits in a byte.
            final int val = ((b1 & HIGH_NIBBLE) >> 4) * 10 +
                    ((b1 & LOW_NIBBLE) >> 0) * 1;
            return (byte) val;
        }

        public short getShort(byte[] data, int offset) {
            return getShort(data, offset, 0x0000FFFF);
        }

        public short getShort(byte[] data, int offset, int mask) {
            int b1, b2;
            // b1 always holds the two most significant digits: the first array byte in big-endian
            // order, the second in little-endian. The mask follows array position, not
            // significance, so mask >> 8 always filters data[offset + 0].
            if (order == BIG_ENDIAN) {
                b1 = (data[offset + 0] & (mask >> 8) & 0xff);
                b2 = (data[offset + 1] & (mask >> 0) & 0xff);
            } else {
                b1 = (data[offset + 1] & (mask >> 0) & 0xff);
                b2 = (data[offset + 0] & (mask >> 8) & 0xff);
            }

            // Example: big-endian {0x12, 0x34} or little-endian {0x34, 0x12} both give 1*1000 +
            // 2*100 + 3*10 + 4 = 1234.
            final int val = ((b1 & HIGH_NIBBLE) >> 4) * 1000 +
                    ((b1 & LOW_NIBBLE) >> 0) * 100 +
                    ((b2 & HIGH_NIBBLE) >> 4) * 10 +
                    ((b2 & LOW_NIBBLE) >> 0) * 1;
            return (short) val;
        }

        public int getInt(byte[] data, int offset) {
            return getInt(data, offset, 0xFFFFFFFF);
        }

        public int getInt(byte[] data, int offset, int mask) {
            int b1, b2, b3, b4;
            if (order == BIG_ENDIAN) {
                b1 = (data[offset + 0] & (mask >> 24) & 0xff);
                b2 = (data[offset + 1] & (mask >> 16) & 0xff);
                b3 = (data[offset + 2] & (mask >> 8) & 0xff);
                b4 = (data[offset + 3] & (mask >> 0) & 0xff);
            } else {
                b1 = (data[offset + 3] & (mask >> 0) & 0xff);
                b2 = (data[offset + 2] & (mask >> 8) & 0xff);
                b3 = (data[offset + 1] & (mask >> 16) & 0xff);
                b4 = (data[offset + 0] & (mask >> 24) & 0xff);
            }

            final int val = ((b1 & HIGH_NIBBLE) >> 4) * 10000000 +
                    ((b1 & LOW_NIBBLE) >> 0) * 1000000 +
                    ((b2 & HIGH_NIBBLE) >> 4) * 100000 +
                    ((b2 & LOW_NIBBLE) >> 0) * 10000 +
                    ((b3 & HIGH_NIBBLE) >> 4) * 1000 +
                    ((b3 & LOW_NIBBLE) >> 0) * 100 +
                    ((b4 & HIGH_NIBBLE) >> 4) * 10 +
                    ((b4 & LOW_NIBBLE) >> 0) * 1;
            return val;
        }

        public long getLong(byte[] data, int offset) {
            return getLong(data, offset, 0xFFFFFFFFFFFFFFFFl);
        }

        public long getLong(byte[] data, int offset, long mask) {
            long val = 0;
            final int numDigits = 16;                  //16 digits in a long
            final int numBytes = numDigits / 2;        //2 digits per byte
            for(int b = 0; b < numBytes; b++) {        //for each byte
                int byteVal = 0;
                // posFromLeft is 7 for the most significant byte and 0 for the least.
                final int posFromLeft = (numBytes - 1 - b);
                // Both branches pair array index i with mask >> ((7 - i) * 8), so the mask's top
                // byte always filters data[offset]; only which array byte counts as most
                // significant changes with the order.
                if(order == BIG_ENDIAN) {
                    byteVal = (int) (data[offset + b] & maskAtPosition(mask, posFromLeft)) & 0XFF;
                } else {
                    byteVal = (int) (data[offset + posFromLeft] & maskAtPosition(mask, b)) & 0XFF;
                }
                // A byte at posFromLeft p carries the digits worth 10^(2p+1) and 10^(2p), so for p
                // = 7 the nibbles are worth 10^15 and 10^14. Math.pow makes each term a double,
                // which the compound += narrows back to long.
                final int digitPos = (posFromLeft * 2);
                val += (((byteVal & HIGH_NIBBLE) >> 4) * Math.pow(10, digitPos+1)) + ((byteVal & LOW_NIBBLE) * Math.pow(10, digitPos));
            }
            return val;
        }
        //endregion

        //region Setters
        public byte[] fromByte(byte value, int mask) {
            byte bcd = (byte) 0;
            // Two passes place the units digit in the low nibble, then the tens digit in the high
            // one: 42 gives 0x02, then 0x42. Digits beyond the second are dropped.
            for (int digit = 0; digit < 2; digit++) {
                int nibble = (value % 10);
                bcd |= (nibble << (digit * 4));
                value /= 10;
            }
            return new byte[]{ (byte) ((bcd) & mask & 0xFF) };
        }


        public byte[] fromShort(short value, int mask) {
            short bcd = 0;
            // Four digits, least significant first: 1234 builds 0x0004, 0x0034, 0x0234, then
            // 0x1234; digits beyond the fourth are dropped.
            for (int digit = 0; digit < 4; digit++) {
                int nibble = (value % 10);
                bcd |= (nibble << (digit * 4));
                value /= 10;
            }
            byte[] bs = new byte[2];
            // mask >> 8 applies to bs[0] in both orders; big-endian puts the high BCD byte there,
            // so 1234 → {0x12, 0x34}, and little-endian the low one, {0x34, 0x12}.
            if (order == BIG_ENDIAN) {
                bs[0] = (byte) ((bcd >> 8) & (mask >> 8) & 0xFF);
                bs[1] = (byte) ((bcd >> 0) & (mask >> 0) & 0xFF);
            } else {
                bs[0] = (byte) ((bcd >> 0) & (mask >> 8) & 0xFF);
                bs[1] = (byte) ((bcd >> 8) & (mask >> 0) & 0xFF);
            }
            return bs;
        }

        public byte[] fromInt(int value, int mask) {
            int bcd = 0;
            for (int digit = 0; digit < 8; digit++) {
                int nibble = (value % 10);
                bcd |= (nibble << (digit * 4));
                value /= 10;
            }
            byte[] bs = new byte[4];
            if (order == BIG_ENDIAN) {
                bs[0] = (byte) ((bcd >> 24) & (mask >> 24) & 0xFF);
                bs[1] = (byte) ((bcd >> 16) & (mask >> 16) & 0xFF);
                bs[2] = (byte) ((bcd >> 8) & (mask >> 8) & 0xFF);
                bs[3] = (byte) ((bcd >> 0) & (mask >> 0) & 0xFF);
            } else {
                bs[0] = (byte) ((bcd >> 0) & (mask >> 24) & 0xFF);
                bs[1] = (byte) ((bcd >> 8) & (mask >> 16) & 0xFF);
                bs[2] = (byte) ((bcd >> 16) & (mask >> 8) & 0xFF);
                bs[3] = (byte) ((bcd >> 24) & (mask >> 0) & 0xFF);
            }
            return bs;
        }

        public byte[] fromLong(long value, long mask) {
            long bcd = 0;
            final int numDigits = 16; //16 digits in a long
            for (int digit = 0; digit < numDigits; digit++) {
                int nibble = (int)(value % 10);
                // The nibble is widened to long before shifting, because an int shift takes its
                // count modulo 32 and would put digits from the ninth upward into the wrong
                // nibbles.
                bcd |= ((long) nibble << (digit * 4));
                value /= 10;
            }
            final int numBytes = numDigits / 2;     //2 digits per byte
            byte[] bs = new byte[numBytes];
            for(int b = 0; b < numBytes; b++) {        //for each byte
                int byteVal = 0;
                // For bs[0], posFromLeft is 7: big-endian takes bcd's top byte and little-endian
                // its bottom byte, while mask >> (posFromLeft * 8) filters it either way, so the
                // mask's top byte always goes to bs[0].
                final int posFromLeft = (numBytes - 1 - b);
                if (order == BIG_ENDIAN) {
                    byteVal = (int)((bcd >> (8 * posFromLeft)) & (maskAtPosition(mask, posFromLeft)));
                } else {
                    byteVal = (int)((bcd >> (8 * b)) & (maskAtPosition(mask, posFromLeft)));
                }
                bs[b] = (byte) ((byteVal) & 0xFF);
            }

            return bs;
        }

        //endregion

        private long maskAtPosition(long mask, int bytePosition) {
            // Brings the wanted mask byte into the low eight bits; callers drop the higher bits
            // afterwards with & 0xFF.
            return mask >> (bytePosition * 8);
        }
    }

}
