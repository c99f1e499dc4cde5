package com.garvozo.xopc.driver.api.items;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * An item whose value is read from the device.
 */
public interface ReadItem extends DriverItem {

    /**
     * Hand the item the value read from the device (or a bad status when the read failed).
     *
     * @param value the value read.
     */
    void setValue(DataValue value);

}
