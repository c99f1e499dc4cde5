/*
 * Maps an address string to a ModbusAddress; the parsing rules belong to implementations.
 */
package com.garvozo.xopc.drivers.modbus2.util;

import com.garvozo.xopc.drivers.modbus2.address.ModbusAddress;

public interface AddressResolver {

    ModbusAddress resolve(String addressString);

}
