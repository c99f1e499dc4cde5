package com.garvozo.xopc.driver.util;

import java.nio.ByteOrder;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The conversions between device bytes and OPC UA values that the S7 driver reads and writes with.
 */
class UAByteUtilitiesTest {

    private static final ByteOrder BE = ByteOrder.BIG_ENDIAN;
    private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

    private static Object read(byte[] data, ByteOrder order, OpcUaDataType type) {
        return UAByteUtilities.getDataValue(data, 0, order, type).getValue().getValue();
    }

    private static Object bit(byte[] data, ByteOrder order, int bit) {
        return UAByteUtilities.getDataValueForBit(data, 0, order, OpcUaDataType.Int16, bit).getValue().getValue();
    }

    @Test
    void valuesAreReadSignedOrUnsignedInTheGivenOrder() {
        byte[] ff = {(byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFD};

        assertEquals((short) -2, read(ff, BE, OpcUaDataType.Int16));
        assertEquals(UShort.valueOf(0xFFFE), read(ff, BE, OpcUaDataType.UInt16));
        assertEquals(UShort.valueOf(0xFEFF), read(ff, LE, OpcUaDataType.UInt16));
        assertEquals(UInteger.valueOf(0xFFFEFFFDL), read(ff, BE, OpcUaDataType.UInt32));
        assertEquals(UInteger.valueOf(0xFDFFFEFFL), read(ff, LE, OpcUaDataType.UInt32));
        assertEquals(UByte.valueOf(255), read(ff, BE, OpcUaDataType.Byte));
        assertEquals((byte) -1, read(ff, BE, OpcUaDataType.SByte));
        assertEquals(1.5f, read(new byte[]{0x3F, (byte) 0xC0, 0, 0}, BE, OpcUaDataType.Float));
    }

    @Test
    void bitsCountFromTheLeastSignificantByte() {
        assertEquals(true, bit(new byte[]{(byte) 0x80, 0x01}, BE, 0));
        assertEquals(true, bit(new byte[]{(byte) 0x80, 0x01}, BE, 15));
        assertEquals(false, bit(new byte[]{(byte) 0x80, 0x01}, BE, 8));
        assertEquals(true, bit(new byte[]{0x01, (byte) 0x80}, LE, 0));
        assertEquals(true, bit(new byte[]{0x01, (byte) 0x80}, LE, 15));
    }

    @Test
    void valuesWrittenAreReadBackTheSame() {
        assertArrayEquals(new byte[]{1, 2, 3, 4}, UAByteUtilities.fromVariant(new Variant(0x01020304), BE));
        assertArrayEquals(new byte[]{4, 3, 2, 1}, UAByteUtilities.fromVariant(new Variant(0x01020304), LE));

        List<Object> values = List.of(true, (byte) -3, UByte.valueOf(200), (short) -1234, UShort.valueOf(60000),
            -123456, UInteger.valueOf(4000000000L), -5L, ULong.valueOf(Long.MAX_VALUE), 2.25f, -1.0e100);

        for (ByteOrder order : List.of(BE, LE)) {
            for (Object value : values) {
                OpcUaDataType type = OpcUaDataType.fromBackingClass(value.getClass());
                byte[] bytes = UAByteUtilities.fromVariant(new Variant(value), order);
                assertEquals(value, read(bytes, order, type), type + " " + order);
            }
        }
    }

    @Test
    void typesWithoutAByteFormAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> UAByteUtilities.fromVariant(new Variant("text"), BE));
        assertThrows(IllegalArgumentException.class, () -> UAByteUtilities.fromInt16(new Variant(1), BE));
    }
}
