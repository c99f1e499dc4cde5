package com.garvozo.xopc.drivers.modbus2.address;

import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

/**
 * A parsed Modbus address: unit id, table, data type, start address (as written, before any zero-based offset), and
 * either a bit in a register or a string length.
 */
public class ModbusAddress {

    public static final int DEFAULT_UNIT_ID = 1;

    private final ModbusTable table;
    private final ModbusDataType dataType;
    private final int startAddress;
    private final int unitId;
    private final int bit;
    private final int stringLength;

    private ModbusAddress(Builder builder) {
        this.table = builder.table;
        this.dataType = builder.dataType;
        this.startAddress = builder.startAddress;
        this.unitId = builder.unitId;
        this.bit = builder.bit;
        this.stringLength = builder.stringLength;
    }

    public static Builder builder(ModbusTable table, ModbusDataType dataType, int startAddress) {
        return new Builder(table, dataType, startAddress);
    }

    public ModbusTable getTable() {
        return table;
    }

    public ModbusDataType getDataType() {
        return dataType;
    }

    public int getStartAddress() {
        return startAddress;
    }

    public int getUnitId() {
        return unitId;
    }

    /**
     * @return the bit in the register, or -1 if the whole value is addressed.
     */
    public int getBit() {
        return bit;
    }

    /**
     * @return the string length in characters, or 0 if not a string.
     */
    public int getStringLength() {
        return stringLength;
    }

    /**
     * @return the OPC UA type of the value: Boolean for a bit in a register.
     */
    public OpcUaDataType getUADataType() {
        return bit >= 0 ? OpcUaDataType.Boolean : dataType.getUADataType();
    }

    /**
     * @return the number of coils/inputs (1) or registers the value spans.
     */
    public int getLength() {
        switch (dataType) {
            case Int32:
            case UInt32:
            case Float:
            case BCD32:
                return 2;
            case Int64:
            case UInt64:
            case Double:
                return 4;
            case String:
                return (stringLength + 1) / 2;
            default:
                return 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModbusAddress)) return false;
        ModbusAddress that = (ModbusAddress) o;
        return startAddress == that.startAddress && unitId == that.unitId && bit == that.bit &&
            stringLength == that.stringLength && table == that.table && dataType == that.dataType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(table, dataType, startAddress, unitId, bit, stringLength);
    }

    @Override
    public String toString() {
        return String.format("ModbusAddress[unit=%s, %s, %s, %s, bit=%s, length=%s]",
            unitId, table, dataType, startAddress, bit, stringLength);
    }

    public static class Builder {
        private final ModbusTable table;
        private final ModbusDataType dataType;
        private final int startAddress;
        private int unitId = DEFAULT_UNIT_ID;
        private int bit = -1;
        private int stringLength = 0;

        private Builder(ModbusTable table, ModbusDataType dataType, int startAddress) {
            this.table = table;
            this.dataType = dataType;
            this.startAddress = startAddress;
        }

        public Builder setUnitId(int unitId) {
            this.unitId = unitId;
            return this;
        }

        public Builder setBit(int bit) {
            this.bit = bit;
            return this;
        }

        public Builder setStringLength(int stringLength) {
            this.stringLength = stringLength;
            return this;
        }

        public ModbusAddress build() {
            return new ModbusAddress(this);
        }
    }
}
