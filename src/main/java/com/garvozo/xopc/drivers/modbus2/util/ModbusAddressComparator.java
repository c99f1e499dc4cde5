/*
 * Orders driver items in ascending order of the start address of their ModbusAddress; each item's
 * address object must be a ModbusAddress, or the cast throws ClassCastException.
 */
package com.garvozo.xopc.drivers.modbus2.util;

import com.garvozo.xopc.driver.api.items.DriverItem;
import com.garvozo.xopc.drivers.modbus2.address.ModbusAddress;

import java.util.Comparator;

public class ModbusAddressComparator implements Comparator<DriverItem> {

    @Override
    public int compare(DriverItem o1, DriverItem o2) {
        ModbusAddress a1 = (ModbusAddress) o1.getAddressObject();
        ModbusAddress a2 = (ModbusAddress) o2.getAddressObject();
        return a1.getStartAddress() - a2.getStartAddress();
    }

}
