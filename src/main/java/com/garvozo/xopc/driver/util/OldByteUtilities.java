/*
 * Converts between byte arrays and Java primitives in either byte order, and renders bytes as hex
 * text. Readers mask each byte to 0..255, choose which array slot feeds each position by order,
 * then shift the bytes together. Writers allocate a new array and slice the value with shifts.
 * Float and double go through their raw int/long bit patterns and so reuse the integer paths.
 * Overloads without an offset read from index 0, and any order other than BIG_ENDIAN, null
 * included, is read and written as little-endian.
 */
package com.garvozo.xopc.driver.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Formatter;

public class OldByteUtilities
{
	public static boolean getBoolean(byte[] data)
	{
		return getBoolean(data,0);
	}

	public static boolean getBoolean(byte[] data, int offset)
	{
		// Any nonzero byte is true. An offset outside the array throws
		// ArrayIndexOutOfBoundsException, as in every reader here.
		int b1 = data[offset+0];
		return (b1 != 0);
	}

	public static byte getByte(byte[] data)
	{
		return getByte(data,0);
	}

	public static byte getByte(byte[] data, int offset)
	{
		int b1 = data[offset] & 0xFF;

		// Casting back to byte restores the signed value, e.g. 0xFF masks to 255 and returns -1.
		return (byte)b1;
	}

	public static short getShort(byte[] data, ByteOrder order)
	{
		return getShort(data,0,order);
	}

	public static short getShort(byte[] data, int offset, ByteOrder order)
	{
		int b1,b2;
		// After this choice b1 is always the high byte: {0x12,0x34} gives 0x1234 big-endian and
		// 0x3412 little-endian.
		if (order == ByteOrder.BIG_ENDIAN) {
			b1 = (data[offset+0] & 0xFF);
			b2 = (data[offset+1] & 0xFF);
		} else  {
			b1 = (data[offset+1] & 0xFF);
			b2 = (data[offset+0] & 0xFF);
		}

		// The short cast keeps two's-complement sign, so {0xFF,0xFE} big-endian yields -2.
		return (short)((b1 << 8) | b2);
	}
	public static int getInt(byte[] data, ByteOrder order)
	{
		return getInt(data,0,order);
	}

	public static int getInt(byte[] data, int offset, ByteOrder order)
	{
		int b1,b2,b3,b4;
		if (order == ByteOrder.BIG_ENDIAN) {
			b1 = (data[offset+0] & 0xFF);
			b2 = (data[offset+1] & 0xFF);
			b3 = (data[offset+2] & 0xFF);
			b4 = (data[offset+3] & 0xFF);
		} else {
			b1 = (data[offset+3] & 0xFF);
			b2 = (data[offset+2] & 0xFF);
			b3 = (data[offset+1] & 0xFF);
			b4 = (data[offset+0] & 0xFF);
		}

		// b1 << 24 can set the int sign bit, so {0x80,0,0,0} big-endian yields Integer.MIN_VALUE.
		return ((b1 << 24)
						| (b2 << 16)
						| (b3 << 8)
						| b4);
	}
	public static long getLong(byte[] data, ByteOrder order)
	{
		return getLong(data,0,order);
	}

	public static long getLong(byte[] data, int offset, ByteOrder order)
	{
		// These are longs because Java masks int shift distances to five bits, so an int shifted
		// by 32 or more would not move into the upper half.
		long b1,b2,b3,b4,b5,b6,b7,b8;
		if (order == ByteOrder.BIG_ENDIAN) {
			b1 = (data[offset+0]) & 0xFF;
			b2 = (data[offset+1]) & 0xFF;
			b3 = (data[offset+2]) & 0xFF;
			b4 = (data[offset+3]) & 0xFF;
			b5 = (data[offset+4]) & 0xFF;
			b6 = (data[offset+5]) & 0xFF;
			b7 = (data[offset+6]) & 0xFF;
			b8 = (data[offset+7]) & 0xFF;
		} else {
			b1 = (data[offset+7]) & 0xFF;
			b2 = (data[offset+6]) & 0xFF;
			b3 = (data[offset+5]) & 0xFF;
			b4 = (data[offset+4]) & 0xFF;
			b5 = (data[offset+3]) & 0xFF;
			b6 = (data[offset+2]) & 0xFF;
			b7 = (data[offset+1]) & 0xFF;
			b8 = (data[offset+0]) & 0xFF;
		}

		return ((b1 << 56)
						| (b2 << 48)
						| (b3 << 40)
						| (b4 << 32)
						| (b5 << 24)
						| (b6 << 16)
						| (b7 << 8)
						| (b8));
	}
	public static float getFloat(byte[] data, ByteOrder order)
	{
		return getFloat(data,0,order);
	}

	public static float getFloat(byte[] data, int offset, ByteOrder order)
	{
		// Reinterprets the four bytes as IEEE-754 bits, so the layout matches fromFloat.
		return Float.intBitsToFloat(getInt(data,offset,order));
	}
	public static double getDouble(byte[] data, ByteOrder order)
	{
		return getDouble(data,0,order);
	}

	public static double getDouble(byte[] data, int offset, ByteOrder order)
	{
		return Double.longBitsToDouble(getLong(data,offset,order));
	}

	public static byte[] fromShort(short value, ByteOrder order)
	{
		byte[] bs = new byte[2];
		if(order == ByteOrder.BIG_ENDIAN) {
			// The mask drops the sign extension that >> brings in for negative values, e.g.
			// (short)0x1234 becomes {0x12,0x34} big-endian and {0x34,0x12} little-endian.
			bs[0] = (byte)((value >> 8) & 0xFF);
			bs[1] = (byte)((value >> 0) & 0xFF);
		} else {
			bs[0] = (byte)((value >> 0) & 0xFF);
			bs[1] = (byte)((value >> 8) & 0xFF);
		}
		return bs;
	}

	public static byte[] fromInt(int value, ByteOrder order)
	{
		byte[] bs = new byte[4];
		if(order == ByteOrder.BIG_ENDIAN) {
			bs[0] = (byte)((value >> 24) & 0xFF);
			bs[1] = (byte)((value >> 16) & 0xFF);
			bs[2] = (byte)((value >> 8 ) & 0xFF);
			bs[3] = (byte)((value >> 0 ) & 0xFF);
		} else {
			bs[0] = (byte)((value >> 0 ) & 0xFF);
			bs[1] = (byte)((value >> 8 ) & 0xFF);
			bs[2] = (byte)((value >> 16) & 0xFF);
			bs[3] = (byte)((value >> 24) & 0xFF);
		}
		return bs;
	}

	public static byte[] fromLong(long value, ByteOrder order)
	{
		byte[] bs = new byte[8];
		if(order == ByteOrder.BIG_ENDIAN) {
			bs[0] = (byte)((value >> 56) & 0xFF);
			bs[1] = (byte)((value >> 48) & 0xFF);
			bs[2] = (byte)((value >> 40) & 0xFF);
			bs[3] = (byte)((value >> 32) & 0xFF);
			bs[4] = (byte)((value >> 24) & 0xFF);
			bs[5] = (byte)((value >> 16) & 0xFF);
			bs[6] = (byte)((value >> 8 ) & 0xFF);
			bs[7] = (byte)((value >> 0 ) & 0xFF);
		} else {
			bs[0] = (byte)((value >> 0 ) & 0xFF);
			bs[1] = (byte)((value >> 8 ) & 0xFF);
			bs[2] = (byte)((value >> 16) & 0xFF);
			bs[3] = (byte)((value >> 24) & 0xFF);
			bs[4] = (byte)((value >> 32) & 0xFF);
			bs[5] = (byte)((value >> 40) & 0xFF);
			bs[6] = (byte)((value >> 48) & 0xFF);
			bs[7] = (byte)((value >> 56) & 0xFF);
		}
		return bs;
	}
	public static byte[] fromFloat(float value, ByteOrder order)
	{
		// Raw bits keep NaN payloads, where floatToIntBits would fold every NaN into one canonical
		// pattern.
		return fromInt(Float.floatToRawIntBits(value),order);
	}

	public static byte[] fromDouble(double value, ByteOrder order)
	{
		return fromLong(Double.doubleToRawLongBits(value),order);
	}

	public static String toString(byte b) {
		// Formatter prints a negative byte as its unsigned value, so -1 becomes "FF".
		return String.format("%02X",b);
	}

	public static String toString(byte[] bs)
	{
		StringBuilder sb = new StringBuilder();
		// The Formatter writes into sb, so its hex output lands between the bracket appends in
		// call order.
		Formatter f = new Formatter(sb);
		sb.append("[ ");
		if(bs != null) {
			for (int i = 0; i < bs.length; i++) {
				f.format("%02X ",bs[i]);
			}
		}
		sb.append("]");
		// A null array gives "[ ]=null", an empty one "[ ]", and {0x01,0xAB} gives "[ 01 AB ]",
		// each byte followed by a space.
		if (bs == null) sb.append("=null");
		return sb.toString();
	}

	public static String toString(ByteBuffer... buffers)
	{
		StringBuilder sb = new StringBuilder();
		Formatter f = new Formatter(sb);
		sb.append("[");
		for (ByteBuffer buf : buffers) {
			// Reading with get() advances the position, so it is saved here and restored after,
			// leaving each buffer's remaining bytes for the caller.
			int mark = buf.position();
			while (buf.hasRemaining()) {
				f.format("%02X ",buf.get());
			}
			buf.position(mark);
		}
		// All buffers share one bracket pair with no separator between them and no leading space,
		// e.g. "[01 02 ]".
		sb.append("]");
		return sb.toString();
	}
}
