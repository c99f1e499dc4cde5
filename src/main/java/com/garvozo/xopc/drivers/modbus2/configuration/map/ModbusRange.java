/*
 * Serializable description of a Modbus range: unit ID, address type and start address.
 */
package com.garvozo.xopc.drivers.modbus2.configuration.map;

import java.io.Serializable;

public interface ModbusRange extends Serializable {
	public String getUnitID();

	public AddressType getModbusAddressType();

	public String getStart();
}
