/*
 * Groups driver items by the table of their Modbus address, so every group refers to one table.
 */
package com.garvozo.xopc.drivers.modbus2.requests.optimizer.constraints;

import com.garvozo.xopc.driver.api.items.DriverItem;
import com.garvozo.xopc.drivers.modbus2.address.ModbusAddress;

public class ModbusTableConstraint<T extends DriverItem> extends AbstractKeyConstraint<T> {

    @Override
    protected Object getKey(T item) {
        ModbusAddress address = (ModbusAddress) item.getAddressObject();
        return address.getTable();
    }

}
