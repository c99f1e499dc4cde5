/*
 * Reads and writes Java primitives as raw two's-complement bytes in a chosen byte order, plus
 * static helpers that swap bytes and format them as hex. get(order) returns one of two shared
 * instances. Each getter reads a fixed width from an offset and assembles the value with shifts,
 * and each from-method returns a new array of that width. Float and double pass through their bit
 * patterns, so they use the same byte order as int and long.
 */
package com.garvozo.xopc.driver.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Formatter;

import static java.nio.ByteOrder.BIG_ENDIAN;

public abstract class ByteUtilities {
    private static final ByteUtilitiesImpl BE = new ByteUtilitiesImpl(ByteOrder.BIG_ENDIAN);
    private static final ByteUtilitiesImpl LE = new ByteUtilitiesImpl(ByteOrder.LITTLE_ENDIAN);

    /**
     * Any order other than BIG_ENDIAN selects the little-endian instance.
     */
    public static ByteUtilities get(ByteOrder order) {
        return (order == ByteOrder.BIG_ENDIAN) ? BE : LE;
    }

    //region Getters
    public abstract boolean getBoolean(byte[] data, int offset);

    public abstract byte getByte(byte[] data, int offset);

    public abstract short getShort(byte[] data, int offset);

    public abstract int getInt(byte[] data, int offset);

    public abstract long getLong(byte[] data, int offset);

    public abstract float getFloat(byte[] data, int offset);

    public abstract double getDouble(byte[] data, int offset);

    public abstract byte[] fromBoolean(boolean value);

    public abstract byte[] fromByte(byte value);

    public abstract byte[] fromShort(short value);

    public abstract byte[] fromInt(int value);

    public abstract byte[] fromLong(long value);

    public abstract byte[] fromFloat(float value);

    public abstract byte[] fromDouble(double value);

    //endregion

    public static byte[] swapBytes(byte[] bs, int offset) {
        // Returns a new two-byte array with the pair reversed, so {0x12, 0x34} gives {0x34, 0x12};
        // the input array is not changed.
        byte b1 = bs[offset + 0];
        byte b2 = bs[offset + 1];
        return new byte[] {
                b2, b1
        };
    }

    /**
     * Swaps the two 16-bit halves without reversing the bytes inside them: {0x11, 0x22, 0x33,
     * 0x44} becomes {0x33, 0x44, 0x11, 0x22}.
     */
    public static byte[] swapWords(byte[] bs, int offset) {
        byte b1 = bs[offset + 0];
        byte b2 = bs[offset + 1];
        byte b3 = bs[offset + 2];
        byte b4 = bs[offset + 3];
        return new byte[] {
                b3, b4, b1, b2
        };
    }

    public static String toString(byte b) {
        // Always two uppercase hex digits; Formatter treats a negative byte as unsigned, so (byte)
        // -1 prints FF.
        return String.format("%02X", b);
    }
    
    public static String toString(byte[] bs) {
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        // Output looks like "[ 01 AB ]"; an empty array gives "[ ]" and null gives "[ ]=null", so
        // the two can be told apart.
        sb.append("[ ");
        if (bs != null) {
            for (int i = 0; i < bs.length; i++) {
                f.format("%02X ", bs[i]);
            }
        }
        sb.append("]");
        if (bs == null) {
            sb.append("=null");
        }
        return sb.toString();
    }

    public static String toString(ByteBuffer... buffers) {
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        sb.append("[ ");
        // All buffers go into one bracketed list, with no separator between buffers.
        for (ByteBuffer buf : buffers) {
            // Relative get advances the position from its current value to the limit; restoring it
            // afterwards leaves each buffer as the caller had it.
            int mark = buf.position();
            while (buf.hasRemaining()) {
                f.format("%02X ", buf.get());
            }
            buf.position(mark);
        }
        sb.append("]");
        return sb.toString();
    }


    private static class ByteUtilitiesImpl extends ByteUtilities {
        private final ByteOrder order;

        private ByteUtilitiesImpl(ByteOrder order) {
            this.order = order;
        }

        //region Getters
        public boolean getBoolean(byte[] data, int offset) {
            // Any nonzero byte reads as true, not only 1.
            byte b1 = data[offset];
            return (b1 != 0);
        }

        public byte getByte(byte[] data, int offset) {
            // Masking and then casting back returns the stored byte unchanged.
            int b1 = data[offset] & 0xff;
            return (byte) b1;
        }

        public short getShort(byte[] data, int offset) {
            int b1, b2;
            if (order == ByteOrder.BIG_ENDIAN) {
                // & 0xff undoes the sign extension of byte-to-int widening; without it a byte such
                // as 0x80 would set all the high bits and corrupt the OR below.
                b1 = data[offset + 0] & 0xff;
                b2 = data[offset + 1] & 0xff;
            } else {
                b1 = data[offset + 1] & 0xff;
                b2 = data[offset + 0] & 0xff;
            }
            // Example: big-endian {0xFF, 0xFE} gives 0xFFFE, which the short cast turns into -2.
            return (short) ((b1 << 8) | b2);
        }

        public int getInt(byte[] data, int offset) {
            int b1, b2, b3, b4;
            if (order == ByteOrder.BIG_ENDIAN) {
                b1 = data[offset + 0] & 0xff;
                b2 = data[offset + 1] & 0xff;
                b3 = data[offset + 2] & 0xff;
                b4 = data[offset + 3] & 0xff;
            } else {
                b1 = data[offset + 3] & 0xff;
                b2 = data[offset + 2] & 0xff;
                b3 = data[offset + 1] & 0xff;
                b4 = data[offset + 0] & 0xff;
            }
            return ((b1 << 24) | (b2 << 16) | (b3 << 8) | b4);
        }

        public long getLong(byte[] data, int offset) {
            // The bytes are held as long so the shifts of up to 56 happen in 64-bit arithmetic; on
            // an int the shift count would be taken modulo 32.
            long b1, b2, b3, b4, b5, b6, b7, b8;
            if (order == ByteOrder.BIG_ENDIAN) {
                b1 = data[offset + 0] & 0xff;
                b2 = data[offset + 1] & 0xff;
                b3 = data[offset + 2] & 0xff;
                b4 = data[offset + 3] & 0xff;
                b5 = data[offset + 4] & 0xff;
                b6 = data[offset + 5] & 0xff;
                b7 = data[offset + 6] & 0xff;
                b8 = data[offset + 7] & 0xff;
            } else {
                b1 = data[offset + 7] & 0xff;
                b2 = data[offset + 6] & 0xff;
                b3 = data[offset + 5] & 0xff;
                b4 = data[offset + 4] & 0xff;
                b5 = data[offset + 3] & 0xff;
                b6 = data[offset + 2] & 0xff;
                b7 = data[offset + 1] & 0xff;
                b8 = data[offset + 0] & 0xff;
            }
            return ((b1 << 56) | (b2 << 48) | (b3 << 40) | (b4 << 32) |
                    (b5 << 24) | (b6 << 16) | (b7 << 8) | b8);
        }

        public float getFloat(byte[] data, int offset) {
            // Reuses getInt, so a float's four bytes follow the same order as an int's.
            int bits = getInt(data, offset);
            return Float.intBitsToFloat(bits);
        }

        public double getDouble(byte[] data, int offset) {
            long bits = getLong(data, offset);
            return Double.longBitsToDouble(bits);
        }
        //endregion

        //region Setters
        public byte[] fromBoolean(boolean value) {
            // Writes exactly 1 for true and 0 for false.
            return new byte[]{value ? (byte) 1 : (byte) 0};
        }

        public byte[] fromByte(byte value) {
            return new byte[]{value};
        }

        /**
         * Example: 0x1234 becomes {0x12, 0x34} big-endian and {0x34, 0x12} little-endian; & 0xFF
         * keeps one byte of each sign-extended shift.
         */
        public byte[] fromShort(short value) {
            byte[] bs = new byte[2];
            if (order == BIG_ENDIAN) {
                bs[0] = (byte) ((value >> 8) & 0xFF);
                bs[1] = (byte) ((value >> 0) & 0xFF);
            } else {
                bs[0] = (byte) ((value >> 0) & 0xFF);
                bs[1] = (byte) ((value >> 8) & 0xFF);
            }
            return bs;
        }

        public byte[] fromInt(int value) {
            byte[] bs = new byte[4];
            if (order == BIG_ENDIAN) {
                bs[0] = (byte) ((value >> 24) & 0xFF);
                bs[1] = (byte) ((value >> 16) & 0xFF);
                bs[2] = (byte) ((value >> 8) & 0xFF);
                bs[3] = (byte) ((value >> 0) & 0xFF);
            } else {
                bs[0] = (byte) ((value >> 0) & 0xFF);
                bs[1] = (byte) ((value >> 8) & 0xFF);
                bs[2] = (byte) ((value >> 16) & 0xFF);
                bs[3] = (byte) ((value >> 24) & 0xFF);
            }
            return bs;
        }

        public byte[] fromLong(long value) {
            byte[] bs = new byte[8];
            if (order == BIG_ENDIAN) {
                bs[0] = (byte)((value >> 56) & 0xFFl);
                bs[1] = (byte)((value >> 48) & 0xFFl);
                bs[2] = (byte)((value >> 40) & 0xFFl);
                bs[3] = (byte)((value >> 32) & 0xFFl);
                bs[4] = (byte)((value >> 24) & 0xFFl);
                bs[5] = (byte)((value >> 16) & 0xFFl);
                bs[6] = (byte)((value >> 8) & 0xFFl);
                bs[7] = (byte)((value >> 0) & 0xFFl);
            } else {
                bs[0] = (byte)((value >> 0) & 0xFFl);
                bs[1] = (byte)((value >> 8) & 0xFFl);
                bs[2] = (byte)((value >> 16) & 0xFFl);
                bs[3] = (byte)((value >> 24) & 0xFFl);
                bs[4] = (byte)((value >> 32) & 0xFFl);
                bs[5] = (byte)((value >> 40) & 0xFFl);
                bs[6] = (byte)((value >> 48) & 0xFFl);
                bs[7] = (byte)((value >> 56) & 0xFFl);
            }
            return bs;
        }

        public byte[] fromFloat(float value) {
            // floatToRawIntBits keeps a NaN's exact bits, where floatToIntBits would collapse
            // every NaN to the canonical one.
            return fromInt(Float.floatToRawIntBits(value));
        }

        public  byte[] fromDouble(double value) {
            // Same as fromFloat at 64 bits: the raw long bits are written in this instance's byte
            // order.
            return fromLong(Double.doubleToRawLongBits(value));
        }
        //endregion


    }

}
