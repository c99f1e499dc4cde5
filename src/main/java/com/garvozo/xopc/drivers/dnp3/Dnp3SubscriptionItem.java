/*
 * Groups the subscription items that share one DNP3 address, so a single value fans out to all of
 * them. Items are added and removed individually, and isEmpty reports when none remain.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.google.common.collect.Lists;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;
import com.garvozo.xopc.drivers.dnp3.addressing.Dnp3Address;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class Dnp3SubscriptionItem implements Dnp3ReadItem {

    /**
     * A copy-on-write list, so setValue can iterate while items are added or removed without a
     * concurrent-modification failure.
     */
    private final List<SubscriptionItem> items = Lists.newCopyOnWriteArrayList();
    private final Dnp3Address address;

    public Dnp3SubscriptionItem(Dnp3Address address) {
        this.address = address;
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

    public Dnp3Address getAddress() {
        return address;
    }

    public long getSamplingInterval() {
        // Reports the sampling rate of the earliest-added item, or -1 when the list is empty. For
        // example, items added at 1000 and then 500 give 1000.
        return items.stream().map(SubscriptionItem::getSamplingRate).findFirst().orElse(-1);
    }

    public void addItem(SubscriptionItem item) {
        items.add(item);
    }

    public void removeItem(SubscriptionItem item) {
        items.remove(item);
    }

    @Override
    public void setValue(DataValue value) {
        items.forEach(i -> i.setValue(value));
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
