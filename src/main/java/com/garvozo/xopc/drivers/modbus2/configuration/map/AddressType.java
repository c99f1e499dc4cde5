package com.garvozo.xopc.drivers.modbus2.configuration.map;

import com.garvozo.xopc.drivers.modbus2.address.ModbusDataType;
import com.garvozo.xopc.drivers.modbus2.address.ModbusTable;

/**
 * The Modbus address types: the designator written before an address ({@code HRF} in {@code HRF10}) names the
 * table and the data type.
 */
public enum AddressType {
    Coil("C", ModbusTable.Coils, ModbusDataType.Boolean),
    DiscreteInput("DI", ModbusTable.DiscreteInputs, ModbusDataType.Boolean),

    HoldingRegister("HR", ModbusTable.HoldingRegisters, ModbusDataType.Int16),
    HoldingRegisterUInt16("HRUS", ModbusTable.HoldingRegisters, ModbusDataType.UInt16),
    HoldingRegisterInt32("HRI", ModbusTable.HoldingRegisters, ModbusDataType.Int32),
    HoldingRegisterUInt32("HRUI", ModbusTable.HoldingRegisters, ModbusDataType.UInt32),
    HoldingRegisterInt64("HRI_64", ModbusTable.HoldingRegisters, ModbusDataType.Int64),
    HoldingRegisterUInt64("HRUI_64", ModbusTable.HoldingRegisters, ModbusDataType.UInt64),
    HoldingRegisterFloat("HRF", ModbusTable.HoldingRegisters, ModbusDataType.Float),
    HoldingRegisterDouble("HRD", ModbusTable.HoldingRegisters, ModbusDataType.Double),
    HoldingRegisterBCD("HRBCD", ModbusTable.HoldingRegisters, ModbusDataType.BCD16),
    HoldingRegisterBCD32("HRBCD_32", ModbusTable.HoldingRegisters, ModbusDataType.BCD32),
    HoldingRegisterString("HRS", ModbusTable.HoldingRegisters, ModbusDataType.String),

    InputRegister("IR", ModbusTable.InputRegisters, ModbusDataType.Int16),
    InputRegisterUInt16("IRUS", ModbusTable.InputRegisters, ModbusDataType.UInt16),
    InputRegisterInt32("IRI", ModbusTable.InputRegisters, ModbusDataType.Int32),
    InputRegisterUInt32("IRUI", ModbusTable.InputRegisters, ModbusDataType.UInt32),
    InputRegisterInt64("IRI_64", ModbusTable.InputRegisters, ModbusDataType.Int64),
    InputRegisterUInt64("IRUI_64", ModbusTable.InputRegisters, ModbusDataType.UInt64),
    InputRegisterFloat("IRF", ModbusTable.InputRegisters, ModbusDataType.Float),
    InputRegisterDouble("IRD", ModbusTable.InputRegisters, ModbusDataType.Double),
    InputRegisterBCD("IRBCD", ModbusTable.InputRegisters, ModbusDataType.BCD16),
    InputRegisterBCD32("IRBCD_32", ModbusTable.InputRegisters, ModbusDataType.BCD32),
    InputRegisterString("IRS", ModbusTable.InputRegisters, ModbusDataType.String);

    private final String shortString;
    private final ModbusTable modbusTable;
    private final ModbusDataType modbusDataType;

    AddressType(String shortString, ModbusTable modbusTable, ModbusDataType modbusDataType) {
        this.shortString = shortString;
        this.modbusTable = modbusTable;
        this.modbusDataType = modbusDataType;
    }

    public String getShortString() {
        return shortString;
    }

    public ModbusTable getModbusTable() {
        return modbusTable;
    }

    public ModbusDataType getModbusDataType() {
        return modbusDataType;
    }

    /**
     * @return the address type of a designator (case-insensitive).
     * @throws IllegalArgumentException if there is none.
     */
    public static AddressType fromShortString(String shortString) {
        for (AddressType type : values()) {
            if (type.shortString.equalsIgnoreCase(shortString)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown Modbus designator: " + shortString);
    }
}
