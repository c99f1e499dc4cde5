/*
 * Serializable map from designator ranges to Modbus ranges that also reports the radix used for
 * designators.
 */
package com.garvozo.xopc.drivers.modbus2.configuration.map;

import java.io.Serializable;
import java.util.Map;

public interface ModbusAddressMap extends Map<DesignatorRange, ModbusRange>, Serializable {
    public int getDesignatorRadix();
}
