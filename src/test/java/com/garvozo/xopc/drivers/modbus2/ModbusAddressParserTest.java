package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.xopc.drivers.modbus2.address.ModbusAddress;
import com.garvozo.xopc.drivers.modbus2.address.ModbusDataType;
import com.garvozo.xopc.drivers.modbus2.address.ModbusTable;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ModbusAddressParserTest {

    private static ModbusAddress address(ModbusTable table, ModbusDataType type, int start, int unit, int bit, int length) {
        return ModbusAddress.builder(table, type, start).setUnitId(unit).setBit(bit).setStringLength(length).build();
    }

    @Test
    void everyFormParses() {
        assertEquals(address(ModbusTable.HoldingRegisters, ModbusDataType.Int16, 1, 1, -1, 0), AbstractModbusDriver.parse("HR1"));
        assertEquals(address(ModbusTable.Coils, ModbusDataType.Boolean, 100, 1, -1, 0), AbstractModbusDriver.parse("C100"));
        assertEquals(address(ModbusTable.HoldingRegisters, ModbusDataType.Float, 10, 1, -1, 0), AbstractModbusDriver.parse("hrf10"));
        assertEquals(address(ModbusTable.InputRegisters, ModbusDataType.UInt64, 1, 1, -1, 0), AbstractModbusDriver.parse("IRUI_641"));
        // unit id
        assertEquals(address(ModbusTable.DiscreteInputs, ModbusDataType.Boolean, 5, 2, -1, 0), AbstractModbusDriver.parse("2.DI5"));
        // bit
        assertEquals(address(ModbusTable.HoldingRegisters, ModbusDataType.Int16, 5, 1, 3, 0), AbstractModbusDriver.parse("HR5:3"));
        assertEquals(address(ModbusTable.HoldingRegisters, ModbusDataType.Int32, 7, 3, 17, 0), AbstractModbusDriver.parse("3.HRI7:17"));
        // string length
        assertEquals(address(ModbusTable.HoldingRegisters, ModbusDataType.String, 1, 1, -1, 20), AbstractModbusDriver.parse("HRS1:20"));
        assertEquals(address(ModbusTable.InputRegisters, ModbusDataType.String, 10, 4, -1, 8), AbstractModbusDriver.parse("4.IRS10:8"));
    }

    @Test
    void badAddressesDoNotParse() {
        assertNull(AbstractModbusDriver.parse("XX1"));
        assertNull(AbstractModbusDriver.parse("HR"));
        assertNull(AbstractModbusDriver.parse("HR1:"));
        assertNull(AbstractModbusDriver.parse("1.2.HR1"));
    }
}
