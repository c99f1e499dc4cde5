package com.garvozo.xopc.driver.api;

import com.garvozo.xopc.driver.api.items.ReadItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * Several {@link ReadItem}s of the same address read once: the value read goes to all of them.
 */
public class AggregateReadItem implements ReadItem {

    private final List<ReadItem> items = new CopyOnWriteArrayList<>();
    private final ReadItem first;
    private volatile Object addressObject;

    /**
     * @param item the first item; its address and node id are the aggregate's.
     */
    public AggregateReadItem(ReadItem item) {
        this.first = item;
        items.add(item);
    }

    /**
     * @param item another item of the same address.
     */
    public void addItem(ReadItem item) {
        items.add(item);
    }

    @Override
    public String getAddress() {
        return first.getAddress();
    }

    @Override
    public NodeId getNodeId() {
        return first.getNodeId();
    }

    @Override
    public Object getAddressObject() {
        return addressObject;
    }

    @Override
    public void setAddressObject(Object addressObject) {
        this.addressObject = addressObject;
    }

    @Override
    public void setValue(DataValue value) {
        for (ReadItem item : items) {
            item.setValue(value);
        }
    }

    @Override
    public String toString() {
        return String.format("AggregateReadItem[%s, %s items]", getAddress(), items.size());
    }

}
