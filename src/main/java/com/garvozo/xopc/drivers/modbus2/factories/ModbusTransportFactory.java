/*
 * Supplies the transport to use for a given unit ID byte.
 */
package com.garvozo.xopc.drivers.modbus2.factories;

import com.garvozo.xopc.drivers.modbus2.protocols.ModbusTransport;

public interface ModbusTransportFactory {
    ModbusTransport get(byte unitId);
}
