package com.garvozo.xopc.drivers.modbus2.address;

/**
 * Four different modbus address spaces
 */
public enum ModbusTable {
    /**
     * Coils and DiscreteInputs hold single bits, while the register tables hold 16-bit words.
     */
    Coils,
    DiscreteInputs,
    InputRegisters,
    HoldingRegisters
}
