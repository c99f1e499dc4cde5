package com.garvozo.xopc.driver.api;

import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * The {@link SubscriptionItem}s of one address sampled at one rate, sampled once: each value goes to all of them.
 * <p>
 * An aggregate keeps its identity while items come and go, so the requests scheduled for it stay the same.
 */
public class AggregateSubscriptionItem implements SubscriptionItem {

    private final Set<SubscriptionItem> items = new CopyOnWriteArraySet<>();

    private final String address;
    private final int samplingRate;
    private volatile Object addressObject;

    /**
     * @param address      the address of the items.
     * @param samplingRate the sampling rate of the items, in milliseconds.
     */
    public AggregateSubscriptionItem(String address, int samplingRate) {
        this.address = address;
        this.samplingRate = samplingRate;
    }

    /**
     * @param item an item of this aggregate's address and rate; adding it twice has no effect.
     * @return {@code true} if the item was not there before.
     */
    public boolean addItem(SubscriptionItem item) {
        return items.add(item);
    }

    /**
     * @param item an item of this aggregate.
     * @return {@code true} if the item was there.
     */
    public boolean removeItem(SubscriptionItem item) {
        return items.remove(item);
    }

    /**
     * @return {@code true} if no item is left.
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * @return the items of this aggregate.
     */
    public List<SubscriptionItem> getItems() {
        return new ArrayList<>(items);
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public NodeId getNodeId() {
        for (SubscriptionItem item : items) {
            return item.getNodeId();
        }

        return null;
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
    public int getSamplingRate() {
        return samplingRate;
    }

    @Override
    public void setValue(DataValue value) {
        for (SubscriptionItem item : items) {
            item.setValue(value);
        }
    }

    @Override
    public String toString() {
        return String.format("AggregateSubscriptionItem[%s @ %sms, %s items]", address, samplingRate, items.size());
    }

}
