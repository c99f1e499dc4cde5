/*
 * Converts between S7 wire formats and OPC UA values. S7 strings use a two-byte header of maximum
 * length and current length before the characters. DATE_AND_TIME is an 8-byte BCD record read and
 * written in the JVM's default time zone, limited to 1990 through 2089. Other helpers turn
 * Variants into bytes: a null Variant becomes a zero of the address's data type, and each type has
 * a fixed byte width.
 */
package com.garvozo.xopc.drivers.siemens.util;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.util.BCDByteUtilities;
import com.garvozo.xopc.driver.util.ByteUtilities;
import com.garvozo.xopc.driver.util.UAByteUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;

import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.Arrays;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;

public class S7ByteUtilities {

    /**
     * Used only to parse the two range bounds below.
     */
    private static final DateTimeFormatter DATE_AND_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH:mm:ss.SSS");
    /**
     * The two-digit BCD year covers only this range: 90–99 map to the 1990s and 00–89 map to the
     * 2000s.
     */
    public static final LocalDateTime DATE_AND_TIME_MIN = LocalDateTime.parse("1990-01-01-00:00:00.000", DATE_AND_TIME_FORMATTER);
    public static final LocalDateTime DATE_AND_TIME_MAX = LocalDateTime.parse("2089-12-31-23:59:59.999", DATE_AND_TIME_FORMATTER);

    /**
     * Reads the header at offset (byte 0 is the maximum length, byte 1 the current length) and the
     * characters from offset+2. For example, 10, 3, 'a', 'b', 'c' gives "abc".
     */
    public static DataValue getS7StringDataValue(byte[] data, int offset) {
        ByteUtilities bu = ByteUtilities.get(ByteOrder.BIG_ENDIAN);

        int maxLength = bu.getByte(data, offset) & 0xff;
        // Takes the smaller of the current and maximum lengths and masks it to 0..255, so a
        // current length larger than the maximum never reads past the declared capacity.
        int actualLength = (byte) Math.min(bu.getByte(data, offset + 1), maxLength) & 0xff;

        byte[] bs = new byte[actualLength];

        System.arraycopy(data, offset + 2, bs, 0, actualLength);
        // new String(byte[]) decodes with the platform default character set.
        Variant v = new Variant(new String(bs)); // TODO: specify character set?
        return new DataValue(v);
    }

    /**
     * The address's bit field holds the maximum string length, and its bit count divided by 8
     * gives the total byte length, header included. Only as many characters as the maximum allows
     * are copied, and any unused trailing bytes stay zero.
     */
    public static byte[] getStringBytes(S7Address address, String s) { // TODO: test
        int maxLength = address.getBit();
        int actualLength = Math.min(s.length(), maxLength);

        int arrayLength = address.getBitCount() / 8;
        byte[] bs = new byte[arrayLength];

        Arrays.fill(bs, (byte) 0);

        bs[0] = (byte) maxLength;
        bs[1] = (byte) actualLength;

        // getBytes() encodes with the platform default character set.
        System.arraycopy(s.getBytes(), 0, bs, 2, Math.min(actualLength, maxLength)); // TODO: specify character set?

        return bs;
    }

    /**
     * Byte layout: year, month, day, hour, minute, second, then the first two millisecond digits,
     * then the last millisecond digit in the high nibble of byte 7. The time is read as local time
     * in the default zone.
     */
    public static DataValue getDateAndTimeDataValue(byte[] bytes, int offset) {
        BCDByteUtilities bcd = BCDByteUtilities.get(ByteOrder.BIG_ENDIAN);

        // The spec lists years as 2-digit ex) "14" for 2014.
        int year = bcd.getByte(bytes, offset) + 2000;

        // The two-digit year 14 becomes 2014, while 95 first becomes 2095 and is then moved back
        // to 1995.
        if (year >= 2090) {
            year -= 100;
        }

        int month = bcd.getByte(bytes, offset + 1);
        int dayOfMonth = bcd.getByte(bytes, offset + 2);
        int hourOfDay = bcd.getByte(bytes, offset + 3);
        int minute = bcd.getByte(bytes, offset + 4);
        int second = bcd.getByte(bytes, offset + 5);
        // Byte 6 holds the first two millisecond digits, so BCD 12 adds 120; the last digit comes
        // from the high nibble of byte 7 through the 0xf0 mask.
        int millisecond = bcd.getByte(bytes, offset + 6) * 10 + bcd.getByte(bytes, offset + 7, 0xf0) / 10;

        LocalDateTime localDateTime = LocalDateTime.of(
                year,
                month,
                dayOfMonth,
                hourOfDay,
                minute,
                second,
                (int) TimeUnit.MILLISECONDS.toNanos(millisecond)
        );

        // Uses the zone offset in force at that local date-time, so daylight-saving time is
        // respected.
        ZoneOffset zoneOffset = ZoneId.systemDefault().getRules().getOffset(localDateTime);

        Variant v = new Variant(new DateTime(localDateTime.toInstant(zoneOffset)));

        return new DataValue(v);
    }

    /**
     * Inverse of getDateAndTimeDataValue: converts the instant to default-zone local time and
     * throws IllegalArgumentException outside DATE_AND_TIME_MIN..MAX.
     */
    public static byte[] getDateAndTimeBytes(DateTime dateTime) {
        LocalDateTime localDateTime = LocalDateTime.ofInstant(dateTime.getJavaInstant(), TimeZone.getDefault().toZoneId());

        if (localDateTime.isBefore(DATE_AND_TIME_MIN) || localDateTime.isAfter(DATE_AND_TIME_MAX)) {
            throw new IllegalArgumentException(String.format("DATE_AND_TIME must be between %s and %s", DATE_AND_TIME_MIN, DATE_AND_TIME_MAX));
        }

        byte year = (byte) (localDateTime.getYear() - 2000);

        // Folds years before 2000 back into two digits: 1995 gives -5, which becomes 95.
        if (year < 0) {
            year += 100;
        }

        byte month = (byte) localDateTime.getMonth().getValue();
        byte dayOfMonth = (byte) localDateTime.getDayOfMonth();
        byte hourOfDay = (byte) localDateTime.getHour();
        byte minute = (byte) localDateTime.getMinute();
        byte second = (byte) localDateTime.getSecond();
        // 123 ms splits into 12 here and 3 on the next line.
        byte msdMillisecond = (byte) (localDateTime.get(ChronoField.MILLI_OF_SECOND) / 10);
        byte lsdMillisecond = (byte) (localDateTime.get(ChronoField.MILLI_OF_SECOND) % 10);
        byte dayOfWeek = (byte) ((localDateTime.getDayOfWeek().getValue() % 7) + 1); // convert from java.time (1=Monday, 7=Sunday) to S7 (1=Sunday, 7=Saturday)

        BCDByteUtilities bcd = BCDByteUtilities.get(ByteOrder.BIG_ENDIAN);

        // The last byte packs the millisecond units digit into the high nibble and the weekday
        // into the low nibble; 3 ms on a Tuesday (S7 day 3) gives 0x33.
        return new byte[]{
                bcd.fromByte(year, 0xff)[0],
                bcd.fromByte(month, 0xff)[0],
                bcd.fromByte(dayOfMonth, 0xff)[0],
                bcd.fromByte(hourOfDay, 0xff)[0],
                bcd.fromByte(minute, 0xff)[0],
                bcd.fromByte(second, 0xff)[0],
                bcd.fromByte(msdMillisecond, 0xff)[0],
                (byte) ((bcd.fromByte(lsdMillisecond, 0x0f)[0] << 4) | (bcd.fromByte(dayOfWeek, 0x0f)[0] & 0xff))
        };
    }

    /**
     * Writes 1 if TypeUtilities.toBool treats the value as true, otherwise 0.
     */
    public static byte[] getBitBytes(Variant variant) {
        boolean bool = TypeUtilities.toBool(variant.getValue());
        return new byte[]{(byte) (bool ? 1 : 0)};
    }

    /**
     * Numbers are narrowed with byteValue, so 300 becomes 44; other values are coerced to Byte by
     * TypeUtilities.
     */
    public static byte[] getByteBytes(Variant variant) {
        Object o = variant.getValue();

        if (o instanceof Number) {
            byte b = ((Number) o).byteValue();
            return new byte[]{b};
        } else {
            Byte b = (Byte) TypeUtilities.coerce(variant.getValue(), Byte.class);
            return new byte[]{b};
        }
    }

    /**
     * A non-null Variant is encoded by UAByteUtilities.fromVariant in the given order. A null
     * Variant is replaced by a zero of the address's data type, and other types such as DateTime
     * throw IllegalArgumentException.
     */
    public static byte[] getBytesFromVariant(S7Address address, Variant variant, ByteOrder order) {
        if (variant.isNull()) { // used to clear existing values
            switch (address.getDataType()) {
                case Boolean:
                    return UAByteUtilities.fromBoolean(new Variant(false));
                case SByte:
                    return UAByteUtilities.fromSByte(new Variant((byte) 0x0));
                case Byte:
                    return UAByteUtilities.fromUByte(new Variant(UByte.valueOf(0x00)));
                case Int16:
                    return UAByteUtilities.fromInt16(new Variant((short) 0x0), order);
                case UInt16:
                    return UAByteUtilities.fromUInt16(new Variant(UShort.valueOf((short) 0x0)), order);
                case Int32:
                    return UAByteUtilities.fromInt32(new Variant(0x0), order);
                case UInt32:
                    return UAByteUtilities.fromUInt32(new Variant(UInteger.valueOf(0x0)), order);
                case Int64:
                    return UAByteUtilities.fromInt64(new Variant(0x0L), order);
                case UInt64:
                    return UAByteUtilities.fromUInt64(new Variant(ULong.valueOf(0x0L)), order);
                case Float:
                    return UAByteUtilities.fromFloat(new Variant(0.0f), order);
                case Double:
                    return UAByteUtilities.fromDouble(new Variant(0.0), order);
                default:
                    throw new IllegalArgumentException(String.format("Cannot get bytes for OpcUaDataType %s.", address.getDataType()));
            }
        }

        return UAByteUtilities.fromVariant(variant, order);
    }

    /**
     * Byte width of each supported type; DateTime counts 8, matching the DATE_AND_TIME layout. Any
     * other type returns -1, so callers must check for it.
     */
    public static int getNumBytes(OpcUaDataType dataType) {
        switch (dataType) {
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
            case DateTime:
                return 8;
            default:
                return -1;
        }
    }
}
