/*
 * Adapts a driver WriteItem and its parsed Dnp3Address to Dnp3WriteItem. The value and the result
 * status pass through to the WriteItem, while group, variation and index come from the address.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.dnp3.addressing.Dnp3Address;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class Dnp3WriteItemImpl implements Dnp3WriteItem {

    private final WriteItem item;
    private final Dnp3Address address;

    public Dnp3WriteItemImpl(WriteItem item, Dnp3Address address) {
        this.item = item;
        this.address = address;
    }

    @Override
    public DataValue getValue() {
        // Wraps the item's raw write value in a new DataValue on each call.
        return new DataValue(item.getWriteValue());
    }

    @Override
    public void setStatus(StatusCode status) {
        item.setWriteStatus(status);
    }

    @Override
    public int getGroup() {
        return address.getGroup();
    }

    @Override
    public int getVariation() {
        return address.getVariation();
    }

    @Override
    public int getIndex() {
        return address.getIndex();
    }
}
