/*
 * Lists the value types a Modbus address can carry, each paired with the OPC UA type used to
 * expose it. BCD16 and BCD32 reuse UInt16 and UInt32, and String maps to OPC UA String.
 */
package com.garvozo.xopc.drivers.modbus2.address;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public enum ModbusDataType {
    Boolean(OpcUaDataType.Boolean),
    Int16(OpcUaDataType.Int16),
    UInt16(OpcUaDataType.UInt16),
    Int32(OpcUaDataType.Int32),
    UInt32(OpcUaDataType.UInt32),
    Int64(OpcUaDataType.Int64),
    UInt64(OpcUaDataType.UInt64),
    Float(OpcUaDataType.Float),
    Double(OpcUaDataType.Double),
    BCD16(OpcUaDataType.UInt16),
    BCD32(OpcUaDataType.UInt32),
    String(OpcUaDataType.String);

    private final OpcUaDataType dataType;

    ModbusDataType(OpcUaDataType dataType) {
        this.dataType = dataType;
    }

    OpcUaDataType getUADataType() {
        return dataType;
    }
}
