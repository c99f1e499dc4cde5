package com.garvozo.xopc.drivers.modbus2.util;

import com.garvozo.xopc.drivers.modbus2.AbstractModbusDriver;
import com.garvozo.xopc.drivers.modbus2.ModbusTcpConfig;
import com.garvozo.xopc.drivers.modbus2.address.ModbusAddress;

import java.nio.ByteBuffer;

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ModbusValueCodecTest {

    private static final ModbusTcpConfig DEFAULT = ModbusTcpConfig.DEFAULT;

    private static ModbusTcpConfig with(boolean reverseWords, boolean reverseBytes, boolean rightJustify, boolean raw) {
        ModbusTcpConfig d = ModbusTcpConfig.DEFAULT;
        return new ModbusTcpConfig(d.connectivity(), d.requestOptimization(), d.writeRequests(), d.readRequests(),
            new ModbusTcpConfig.Advanced(true, reverseWords, false, 1),
            new ModbusTcpConfig.StringHandling(reverseBytes, rightJustify, raw));
    }

    private static Object decode(String address, ModbusTcpConfig settings, int... words) {
        ByteBuffer buffer = ByteBuffer.allocate(words.length * 2);
        for (int w : words) {
            buffer.putShort((short) w);
        }
        buffer.flip();
        return ModbusValueCodec.decode(AbstractModbusDriver.parse(address), buffer, 0, settings);
    }

    private static void roundTrip(String address, ModbusTcpConfig settings, Object value, int... words) {
        ModbusAddress a = AbstractModbusDriver.parse(address);
        short[] expected = new short[words.length];
        for (int i = 0; i < words.length; i++) {
            expected[i] = (short) words[i];
        }
        assertArrayEquals(expected, ModbusValueCodec.encode(a, value, settings), address);
        assertEquals(value, decode(address, settings, words), address);
    }

    @Test
    void eachDataTypeInBothWordOrders() {
        roundTrip("HR1", DEFAULT, (short) -2, 0xFFFE);
        roundTrip("HRUS1", DEFAULT, UShort.valueOf(65534), 0xFFFE);
        roundTrip("HRBCD1", DEFAULT, UShort.valueOf(1234), 0x1234);
        roundTrip("HRI1", DEFAULT, -2, 0xFFFF, 0xFFFE);
        roundTrip("HRI1", with(true, false, false, false), 0x12345678, 0x5678, 0x1234);
        roundTrip("HRUI1", DEFAULT, UInteger.valueOf(0x89ABCDEFL), 0x89AB, 0xCDEF);
        roundTrip("HRBCD_321", DEFAULT, UInteger.valueOf(12345678), 0x1234, 0x5678);
        roundTrip("HRF1", DEFAULT, 1.5f, 0x3FC0, 0x0000);
        roundTrip("HRF1", with(true, false, false, false), 1.5f, 0x0000, 0x3FC0);
        roundTrip("HRI_641", DEFAULT, 0x0102030405060708L, 0x0102, 0x0304, 0x0506, 0x0708);
        roundTrip("HRI_641", with(true, false, false, false), 0x0102030405060708L, 0x0708, 0x0506, 0x0304, 0x0102);
        roundTrip("HRUI_641", DEFAULT, ULong.valueOf(-1L), 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF);
        roundTrip("HRD1", DEFAULT, 1.0, 0x3FF0, 0, 0, 0);
    }

    @Test
    void bitsInRegisters() {
        assertEquals(true, decode("HR1:3", DEFAULT, 0x0008));
        assertEquals(false, decode("HR1:2", DEFAULT, 0x0008));
        // bit 16 of a 32-bit value is the lowest bit of the high word
        assertEquals(true, decode("HRI1:16", DEFAULT, 0x0001, 0x0000));
        assertEquals(true, decode("HRI1:16", with(true, false, false, false), 0x0000, 0x0001));
    }

    @Test
    void stringsHonourByteOrderJustificationAndRawReads() {
        roundTrip("HRS1:4", DEFAULT, "ABC", 0x4142, 0x4300);
        roundTrip("HRS1:4", with(false, true, false, false), "ABC", 0x4241, 0x0043);
        roundTrip("HRS1:4", with(false, false, true, false), "AB", 0x0000, 0x4142);
        assertEquals("A\0C\0", decode("HRS1:4", with(false, false, false, true), 0x4100, 0x4300));
        assertEquals("A", decode("HRS1:4", DEFAULT, 0x4100, 0x4300));
    }

    @Test
    void badBcdIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> decode("HRBCD1", DEFAULT, 0x00A1));
        assertThrows(IllegalArgumentException.class, () -> ModbusValueCodec.encode(AbstractModbusDriver.parse("HRBCD1"), -1, DEFAULT));
    }
}
