package com.garvozo.xopc.drivers.siemens.util;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.util.ByteUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;

import java.nio.ByteOrder;

import org.bouncycastle.util.Arrays;
import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * Static helpers for the S7 byte layouts that the shared byte utilities do not cover.
 */
public class S7ByteUtilities {

    /**
     * Utility method to convert a byte array to a string using the S7 string max length pattern.
     * @param data Value result from S7.
     * @param offset Position of the string header within the data.
     * @return {@link DataValue} containing a {@link String} as the value.
     */
    public static DataValue getS7StringDataValue(byte[] data, int offset) {
        ByteUtilities bu = ByteUtilities.get(ByteOrder.BIG_ENDIAN);
        // Header layout: byte 0 is the declared capacity, byte 1 the current length, and the
        // characters start at offset + 2.
        int maxLength = bu.getByte(data, offset) & 0xFF;
        // Current length is capped at the capacity. Example: header 10, 4 reads 4 bytes; header
        // 10, 20 reads only 10.
        int actualLength = (byte) Math.min(bu.getByte(data, offset + 1), maxLength) & 0xFF;

        byte[] bs = new byte[actualLength];
        System.arraycopy(data, offset + 2, bs, 0, actualLength);

        Variant v = new Variant(new String(bs));
        return new DataValue(v);
    }

    /**
     * Take in the {@link String} value and write it to conform with S7's expected pattern for
     * String values. This assumes that the {@link S7Address} has the correct number of max
     * bytes used.
     */
    public static byte[] getStringBytes(S7Address address, String s) {
        // For string addresses the capacity is carried in the bit field.
        int maxLength = address.getBit();
        int actualLength = Math.min(s.length(), maxLength);
        // Buffer size comes from the address bit count and covers the two header bytes plus the
        // capacity.
        int arrayLength = address.getBitCount() / 8;

        byte[] bs = new byte[arrayLength];
        Arrays.fill(bs, (byte)0);

        bs[0] = (byte)maxLength;
        bs[1] = (byte)actualLength;

        // Only the first actualLength bytes are copied after the header; the remaining bytes stay
        // zero.
        System.arraycopy(s.getBytes(), 0, bs, 2, Math.min(actualLength, maxLength));
        return bs;
    }

    /**
     * Write bits either 0x01 or 0x00 depending on the input variant value.
     */
    public static byte[] getBitBytes(Variant variant) {
        boolean bool = TypeUtilities.toBool(variant.getValue());
        return new byte[]{(byte)(bool ? 0x01 : 0x00)};
    }

    /**
     * Return the {@link Byte} value. Expects a {@link Variant} containing some kind of number value or a byte it
     * can convert to Byte.
     * @param variant {@link Variant} containing the value.
     * @return Byte array containing the value.
     */
    public static byte[] getByteBytes(Variant variant) {
        Object o = variant.getValue();
        if(o instanceof Number) {
            // byteValue keeps only the low 8 bits, so 300 becomes 44.
            byte b = ((Number)o).byteValue();
            return new byte[]{b};
        }
        else {
            // Values that are not numbers, such as strings, go through the shared type coercion.
            Byte b = (Byte) TypeUtilities.coerce(variant.getValue(), Byte.class);
            return new byte[]{b};
        }
    }

    /**
     * Get the number of bytes used by a value type.
     * Unused or string types are -1.
     * @param dataType Value type.
     * @return Number of bytes used by the value type.
     */
    public static int getNumBytes(BuiltinDataType dataType) {
        // Types without a fixed width in this mapping return -1, so callers must check for it
        // before using the result as a size.
        switch(dataType) {
            case Boolean:
                return 1;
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
                return -1;
        }
    }

}
