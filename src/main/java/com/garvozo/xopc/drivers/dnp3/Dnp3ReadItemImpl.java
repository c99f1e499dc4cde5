/*
 * Adapts one driver read request to the DNP3 point interface. Group, variation and index come from
 * the parsed address, and each value set is forwarded straight to the wrapped read item, so one
 * instance serves exactly one request.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.drivers.dnp3.addressing.Dnp3Address;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class Dnp3ReadItemImpl implements Dnp3ReadItem {

    private final ReadItem item;
    private final Dnp3Address address;

    public Dnp3ReadItemImpl(ReadItem item, Dnp3Address address) {
        this.item = item;
        this.address = address;
    }

    @Override
    public void setValue(DataValue value) {
        item.setValue(value);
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
