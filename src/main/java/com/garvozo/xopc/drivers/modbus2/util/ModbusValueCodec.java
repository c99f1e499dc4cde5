package com.garvozo.xopc.drivers.modbus2.util;

import com.garvozo.xopc.drivers.modbus2.address.ModbusAddress;
import com.garvozo.xopc.drivers.modbus2.configuration.settings.ModbusDriverSettings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;

/**
 * Converts register values to and from the data type of a {@link ModbusAddress}: registers are big-endian, the high
 * word first unless the word order is reversed; BCD keeps one decimal digit per nibble; a string holds two characters
 * per register, the first in the high byte unless the byte order is reversed.
 */
public final class ModbusValueCodec {

    private ModbusValueCodec() {
    }

    /**
     * Decode the value of {@code address} from register bytes.
     *
     * @param registers the register bytes of a response.
     * @param offset    the index of the address's first register in {@code registers}.
     */
    public static Object decode(ModbusAddress address, ByteBuffer registers, int offset, ModbusDriverSettings settings) {
        int words = address.getLength();
        int position = registers.position() + offset * 2;

        if (address.getBit() >= 0) {
            long bits = fromWords(registers, position, words, settings.isReverseWordOrder());
            return ((bits >>> address.getBit()) & 1) == 1;
        }

        switch (address.getDataType()) {
            case Boolean:
                return registers.getShort(position) != 0;
            case Int16:
                return registers.getShort(position);
            case UInt16:
                return UShort.valueOf(registers.getShort(position) & 0xFFFF);
            case BCD16:
                return UShort.valueOf((int) fromBcd(registers.getShort(position) & 0xFFFF));
            case Int32:
                return (int) fromWords(registers, position, 2, settings.isReverseWordOrder());
            case UInt32:
                return UInteger.valueOf(fromWords(registers, position, 2, settings.isReverseWordOrder()));
            case BCD32:
                return UInteger.valueOf(fromBcd(fromWords(registers, position, 2, settings.isReverseWordOrder())));
            case Float:
                return java.lang.Float.intBitsToFloat((int) fromWords(registers, position, 2, settings.isReverseWordOrder()));
            case Int64:
                return fromWords(registers, position, 4, settings.isReverseWordOrder());
            case UInt64:
                return ULong.valueOf(fromWords(registers, position, 4, settings.isReverseWordOrder()));
            case Double:
                return java.lang.Double.longBitsToDouble(fromWords(registers, position, 4, settings.isReverseWordOrder()));
            case String:
                return decodeString(address, registers, position, settings);
            default:
                throw new IllegalArgumentException("Unsupported data type: " + address.getDataType());
        }
    }

    /**
     * Encode {@code value} into the registers of {@code address} (not for bits in registers).
     */
    public static short[] encode(ModbusAddress address, Object value, ModbusDriverSettings settings) {
        boolean reverse = settings.isReverseWordOrder();

        switch (address.getDataType()) {
            case Boolean:
                return new short[]{(short) (toBoolean(value) ? 1 : 0)};
            case Int16:
            case UInt16:
                return new short[]{(short) toNumber(value).intValue()};
            case BCD16:
                return new short[]{(short) toBcd(toNumber(value).longValue())};
            case Int32:
            case UInt32:
                return toWords(toNumber(value).longValue(), 2, reverse);
            case BCD32:
                return toWords(toBcd(toNumber(value).longValue()), 2, reverse);
            case Float:
                return toWords(java.lang.Float.floatToIntBits(toNumber(value).floatValue()), 2, reverse);
            case Int64:
                return toWords(toNumber(value).longValue(), 4, reverse);
            case UInt64:
                return toWords(value instanceof ULong u ? u.longValue() : toNumber(value).longValue(), 4, reverse);
            case Double:
                return toWords(java.lang.Double.doubleToLongBits(toNumber(value).doubleValue()), 4, reverse);
            case String:
                return encodeString(address, String.valueOf(value), settings);
            default:
                throw new IllegalArgumentException("Unsupported data type: " + address.getDataType());
        }
    }

    static long fromWords(ByteBuffer buffer, int position, int words, boolean reverse) {
        long value = 0;
        for (int i = 0; i < words; i++) {
            int index = reverse ? words - 1 - i : i;
            value = (value << 16) | (buffer.getShort(position + index * 2) & 0xFFFF);
        }
        return value;
    }

    static short[] toWords(long value, int words, boolean reverse) {
        short[] result = new short[words];
        for (int i = 0; i < words; i++) {
            int index = reverse ? words - 1 - i : i;
            result[index] = (short) (value >>> (16 * (words - 1 - i)));
        }
        return result;
    }

    static long fromBcd(long bcd) {
        long value = 0;
        long factor = 1;
        while (bcd != 0) {
            int digit = (int) (bcd & 0xF);
            if (digit > 9) {
                throw new IllegalArgumentException(String.format("Not a BCD value: 0x%X", bcd));
            }
            value += digit * factor;
            factor *= 10;
            bcd >>>= 4;
        }
        return value;
    }

    static long toBcd(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Negative BCD value: " + value);
        }
        long bcd = 0;
        int shift = 0;
        while (value != 0) {
            bcd |= (value % 10) << shift;
            value /= 10;
            shift += 4;
        }
        return bcd;
    }

    private static String decodeString(ModbusAddress address, ByteBuffer registers, int position, ModbusDriverSettings settings) {
        int length = address.getStringLength();
        byte[] bytes = new byte[address.getLength() * 2];
        for (int i = 0; i < bytes.length; i += 2) {
            byte high = registers.get(position + i);
            byte low = registers.get(position + i + 1);
            bytes[i] = settings.isReverseStringByteOrder() ? low : high;
            bytes[i + 1] = settings.isReverseStringByteOrder() ? high : low;
        }

        int from = 0;
        int to = length;
        if (!settings.isReadRawStrings()) {
            if (settings.isRightJustifyStrings()) {
                while (from < to && bytes[from] == 0) {
                    from++;
                }
            }
            for (int i = from; i < to; i++) {
                if (bytes[i] == 0) {
                    to = i;
                    break;
                }
            }
        }
        return new String(bytes, from, to - from, StandardCharsets.US_ASCII);
    }

    private static short[] encodeString(ModbusAddress address, String value, ModbusDriverSettings settings) {
        byte[] chars = value.getBytes(StandardCharsets.US_ASCII);
        int length = address.getStringLength();
        byte[] bytes = new byte[address.getLength() * 2];
        int count = Math.min(chars.length, length);
        int start = settings.isRightJustifyStrings() ? length - count : 0;
        System.arraycopy(chars, 0, bytes, start, count);

        short[] words = new short[address.getLength()];
        for (int i = 0; i < words.length; i++) {
            int high = bytes[2 * i] & 0xFF;
            int low = bytes[2 * i + 1] & 0xFF;
            words[i] = (short) (settings.isReverseStringByteOrder() ? (low << 8 | high) : (high << 8 | low));
        }
        return words;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number n) {
            return n;
        }
        if (value instanceof Boolean b) {
            return b ? 1 : 0;
        }
        if (value instanceof String s) {
            return java.lang.Double.valueOf(s.trim());
        }
        throw new IllegalArgumentException("Not a number: " + value);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }
}
