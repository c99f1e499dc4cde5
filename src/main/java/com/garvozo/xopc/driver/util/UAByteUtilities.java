/*
 * Converts between raw byte arrays and OPC UA values from the Milo stack, in both directions.
 * Reading goes through getDataValue, which picks a reader by OpcUaDataType and wraps the decoded
 * number in a Variant inside a DataValue. getDataValueForBit instead pulls a single bit out of a
 * multi-byte field. Writing goes through fromVariant, which infers the type from the runtime class
 * of the Variant's value and hands off to a per-type writer that checks that class again before
 * casting. The unsigned 16- and 32-bit cases are assembled here by shifting and masking, while
 * most signed and floating-point cases are handed to OldByteUtilities; the class keeps no state.
 */
package com.garvozo.xopc.driver.util;

import java.nio.ByteOrder;
import java.util.Arrays;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class UAByteUtilities {

    /**
     * Read a value of the given type from the data at offset, using the ByteOrder where the type needs it.
     */
    public static DataValue getDataValue(final byte[] data, final int offset, final ByteOrder order, final OpcUaDataType type) {
        // Single-byte types ignore order. Each multi-byte case reads a fixed width starting at
        // offset, so the caller must leave that many bytes in data. Any type outside these eleven,
        // such as String, throws IllegalArgumentException.
        switch (type) {
            case Boolean:
                return getBoolean(data, offset);
            case SByte:
                return getSByte(data, offset);
            case Byte:
                return getUByte(data, offset);
            case Int16:
                return getInt16(data, offset, order);
            case UInt16:
                return getUInt16(data, offset, order);
            case Int32:
                return getInt32(data, offset, order);
            case UInt32:
                return getUInt32(data, offset, order);
            case Int64:
                return getInt64(data, offset, order);
            case UInt64:
                return getUInt64(data, offset, order);
            case Float:
                return getFloat(data, offset, order);
            case Double:
                return getDouble(data, offset, order);
            default:
                throw new IllegalArgumentException(String.format("Cannot get bytes for DataType %s.", type));
        }
    }

    /**
     * Bit counts from the least significant bit of the whole value, whatever the byte order. The
     * byte holding it is found from the type's width: for a big-endian Int32 and bit 10, i = 4 -
     * 10/8 - 1 = 2, so data[offset + 2] is read, while little-endian gives i = 10/8 = 1. Bit
     * should lie between 0 and eight times the width minus one.
     */
    public static DataValue getDataValueForBit(final byte[] data,
                                               final int offset,
                                               final ByteOrder order,
                                               final OpcUaDataType type,
                                               final int bit) {

        int i;

        if (order == ByteOrder.BIG_ENDIAN) {
            i = numBytesForType(type) - (bit / 8) - 1;
        } else {
            i = bit / 8;
        }

        byte b = data[offset + i];
        // Shift binds tighter than the mask, so this reads (b >> bit % 8) & 1, and a sign-extended
        // negative byte still yields only the chosen bit; for bit 10 the shift is 2.
        Variant v = new Variant((b >> (bit % 8) & 1) == 1);
        return new DataValue(v);
    }

    /**
     * Width in bytes of each fixed-size type, used only to locate a bit's byte in big-endian
     * order; its cases match the eleven in getDataValue.
     */
    private static int numBytesForType(final OpcUaDataType type) {
        switch(type) {
            case Boolean:
            case SByte:
            case Byte:
                return 1;
            case Int16:
            case UInt16:
                return 2;
            case Int32:
            case UInt32:
            case Float:
                return 4;
            case Int64:
            case UInt64:
            case Double:
                return 8;
            default:
                throw new IllegalArgumentException(String.format("Cannot get number of bytes for DataType %s.", type));
        }
    }

    public static DataValue getBoolean(final byte[] data, final int offset) {
        Variant v = new Variant(OldByteUtilities.getBoolean(data, offset));
        return new DataValue(v);
    }

    public static DataValue getSByte(final byte[] data, final int offset) {
        byte b = OldByteUtilities.getByte(data, offset);
        Variant v = new Variant(b);
        return new DataValue(v);
    }

    public static DataValue getUByte(final byte[] data, final int offset) {
        // The array holds a signed Java byte, and Unsigned.ubyte turns it into the unsigned Byte
        // type that the Byte case expects.
        UByte ub = Unsigned.ubyte(OldByteUtilities.getByte(data, offset));
        Variant v = new Variant(ub);
        return new DataValue(v);
    }

    public static DataValue getInt16(final byte[] data, final int offset, final ByteOrder order) {
        Variant v = new Variant(OldByteUtilities.getShort(data, offset, order));
        return new DataValue(v);
    }

    public static DataValue getUInt16(final byte[] data, final int offset, final ByteOrder order) {
        int b1;
        int b2;

        // The & 255 masks undo Java's sign extension of bytes, so 0xFF becomes 255 rather than -1.
        // Big-endian puts the first byte high: bytes 0x12, 0x34 give 0x1234 = 4660, while
        // little-endian reads the same bytes as 0x3412.
        if (order == ByteOrder.BIG_ENDIAN) {
            b1 = data[offset + 0] & 255;
            b2 = data[offset + 1] & 255;
        } else {
            b1 = data[offset + 1] & 255;
            b2 = data[offset + 0] & 255;
        }

        UShort i = Unsigned.ushort((b1 << 8) | b2);
        Variant v = new Variant(i);
        return new DataValue(v);
    }

    public static DataValue getInt32(final byte[] data, final int offset, final ByteOrder order) {
        Variant v = new Variant(OldByteUtilities.getInt(data, offset, order));
        return new DataValue(v);
    }

    public static DataValue getUInt32(final byte[] data, final int offset, final ByteOrder order) {
        // Declared long so that b1 << 24 cannot spill into the sign bit: bytes FF FF FF FF build
        // 4294967295 here, which would be -1 in int arithmetic.
        long b1;
        long b2;
        long b3;
        long b4;

        // Little-endian only mirrors the indices, so b1 is the most significant byte in both
        // branches when the value is assembled below.
        if (order == ByteOrder.BIG_ENDIAN) {
            b1 = data[offset + 0] & 255;
            b2 = data[offset + 1] & 255;
            b3 = data[offset + 2] & 255;
            b4 = data[offset + 3] & 255;
        } else {
            b1 = data[offset + 3] & 255;
            b2 = data[offset + 2] & 255;
            b3 = data[offset + 1] & 255;
            b4 = data[offset + 0] & 255;
        }

        UInteger i = Unsigned.uint((b1 << 24) | (b2 << 16) | (b3 << 8) | b4);
        Variant v = new Variant(i);
        return new DataValue(v);
    }

    public static DataValue getInt64(final byte[] data, final int offset, final ByteOrder order) {
        Variant v = new Variant(OldByteUtilities.getLong(data, offset, order));
        return new DataValue(v);
    }

    public static DataValue getUInt64(final byte[] data, final int offset, final ByteOrder order) {
        // UInt64 takes the same signed 64-bit read as getInt64 and wraps that result in ULong.
        ULong i = Unsigned.ulong(OldByteUtilities.getLong(data, offset, order));
        Variant v = new Variant(i);
        return new DataValue(v);
    }

    public static DataValue getFloat(final byte[] data, final int offset, final ByteOrder order) {
        Variant v = new Variant(OldByteUtilities.getFloat(data, offset, order));
        return new DataValue(v);
    }

    public static DataValue getDouble(final byte[] data, final int offset, final ByteOrder order) {
        Variant v = new Variant(OldByteUtilities.getDouble(data, offset, order));
        return new DataValue(v);
    }

    public static byte[] fromVariant(final Variant variant, final ByteOrder order) {
        // Type is inferred by exact class equality against each constant's backing class, taking
        // the first match in declaration order. A value whose class matches no constant throws
        // IllegalArgumentException. Order is passed on only to the multi-byte writers.
        OpcUaDataType type = Arrays.stream(OpcUaDataType.values())
            .filter(d -> d.getBackingClass() == variant.getValue().getClass())
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(String.format("Cannot get bytes for %s.", variant)));

        switch (type) {
            case Boolean:
                return fromBoolean(variant);
            case SByte:
                return fromSByte(variant);
            case Byte:
                return fromUByte(variant);
            case Int16:
                return fromInt16(variant, order);
            case UInt16:
                return fromUInt16(variant, order);
            case Int32:
                return fromInt32(variant, order);
            case UInt32:
                return fromUInt32(variant, order);
            case Int64:
                return fromInt64(variant, order);
            case UInt64:
                return fromUInt64(variant, order);
            case Float:
                return fromFloat(variant, order);
            case Double:
                return fromDouble(variant, order);
            default:
                throw new IllegalArgumentException(String.format("Cannot get bytes for OpcUaDataType %s.", type));
        }
    }

    /**
     * Each writer calls checkType first, so a mismatched value fails with a descriptive
     * IllegalArgumentException rather than a ClassCastException from the cast. A boolean becomes
     * one byte, 1 for true and 0 for false.
     */
    public static byte[] fromBoolean(final Variant variant) {
        checkType(variant, OpcUaDataType.Boolean);
        byte[] bs = new byte[1];
        boolean b = (boolean) variant.getValue();
        bs[0] = b ? (byte) 1 : (byte) 0;
        return bs;
    }

    public static byte[] fromSByte(final Variant variant) {
        checkType(variant, OpcUaDataType.SByte);
        byte[] bs = new byte[1];
        bs[0] = (byte) variant.getValue();
        return bs;
    }

    public static byte[] fromUByte(final Variant variant) {
        checkType(variant, OpcUaDataType.Byte);
        byte[] bs = new byte[1];
        // byteValue keeps the low eight bits, so UByte 255 is stored as the byte 0xFF, which
        // getUByte reads back as 255.
        bs[0] = ((UByte) variant.getValue()).byteValue();
        return bs;
    }

    public static byte[] fromInt16(final Variant variant, final ByteOrder order) {
        checkType(variant, OpcUaDataType.Int16);
        short value = (short) variant.getValue();
        return OldByteUtilities.fromShort(value, order);
    }

    public static byte[] fromUInt16(final Variant variant, final ByteOrder order) {
        checkType(variant, OpcUaDataType.UInt16);
        UShort uint16 = (UShort) variant.getValue();
        // intValue of a UShort lies in 0..65535. For 0x1234, big-endian yields [0x12, 0x34] and
        // little-endian [0x34, 0x12], the mirror of getUInt16.
        int value = uint16.intValue();
        byte[] bs = new byte[2];

        if (order == ByteOrder.BIG_ENDIAN) {
            bs[0] = (byte) ((value >> 8) & 0xFF);
            bs[1] = (byte) ((value >> 0) & 0xFF);
        } else {
            bs[0] = (byte) ((value >> 0) & 0xFF);
            bs[1] = (byte) ((value >> 8) & 0xFF);
        }
        return bs;
    }

    public static byte[] fromInt32(final Variant variant, final ByteOrder order) {
        checkType(variant, OpcUaDataType.Int32);
        Integer value = (Integer) variant.getValue();
        return OldByteUtilities.fromInt(value, order);
    }

    public static byte[] fromUInt32(final Variant variant, final ByteOrder order) {
        checkType(variant, OpcUaDataType.UInt32);
        UInteger uint32 = (UInteger) variant.getValue();
        // longValue holds the full 0..4294967295 range without sign trouble. Each shift and 0xFF
        // mask picks one byte, so 0xAABBCCDD big-endian yields AA BB CC DD and little-endian DD CC
        // BB AA.
        long value = uint32.longValue();
        byte[] bs = new byte[4];

        if (order == ByteOrder.BIG_ENDIAN) {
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

    public static byte[] fromInt64(final Variant variant, final ByteOrder order) {
        checkType(variant, OpcUaDataType.Int64);
        long value = (long) variant.getValue();
        return OldByteUtilities.fromLong(value, order);
    }
    /**
     * Writes through the same signed 64-bit encoder as fromInt64, passing it the ULong's
     * longValue.
     */
    public static byte[] fromUInt64(final Variant variant, final ByteOrder order) {
        checkType(variant, OpcUaDataType.UInt64);
        ULong uint64 = (ULong) variant.getValue();
        long value = uint64.longValue();
        return OldByteUtilities.fromLong(value, order);
    }

    public static byte[] fromFloat(final Variant variant, final ByteOrder order) {
        checkType(variant, OpcUaDataType.Float);
        float value = (float) variant.getValue();
        return OldByteUtilities.fromFloat(value, order);
    }

    public static byte[] fromDouble(final Variant variant, final ByteOrder order) {
        checkType(variant, OpcUaDataType.Double);
        double value = (double) variant.getValue();
        return OldByteUtilities.fromDouble(value, order);
    }

    /**
     * Compares the runtime class exactly, the same test fromVariant uses to pick the type. A value
     * routed there by fromVariant therefore passes, while direct callers get an
     * IllegalArgumentException naming both classes on a mismatch.
     */
    private static void checkType(final Variant variant, final OpcUaDataType expected) {
        if (variant.getValue().getClass() != expected.getBackingClass()) {
            throw new IllegalArgumentException(
                String.format("Expected backing class of %s but received %s.", expected, variant.getValue().getClass()));
        }
    }
}
