/*
 * Delivers each new value of a subscribed tag to its whole-tag and bit subscribers, turning the
 * numeric value into one boolean per bit item. Subscribers are added and removed over time,
 * getSamplingRate reports the fastest rate still requested, and isEmpty tells the owner when none
 * remain. Unlike the read path, a bit failure affects only that bit item.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import java.util.List;
import java.util.stream.StreamSupport;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class LogixSubscriptionItem implements LogixItem {

    /**
     * Copy-on-write lists give setValue and getSamplingRate a snapshot, so concurrent add or
     * remove calls cannot break their iteration.
     */
    private final List<SubscriptionItem> tagItems = Lists.newCopyOnWriteArrayList();
    private final List<SubscriptionItem> bitItems = Lists.newCopyOnWriteArrayList();

    private final LogixTag tag;

    public LogixSubscriptionItem(LogixTag tag) {
        this.tag = tag;
    }

    @Override
    public LogixTag getTag() {
        return tag;
    }

    @Override
    public String getAddress() {
        return tag.getAddress();
    }

    /**
     * Returns the smallest sampling rate across both lists, or -1 when no items remain; for rates
     * 1000 and 250 the result is 250.
     */
    public int getSamplingRate() {
        Iterable<SubscriptionItem> iterator = Iterables.concat(tagItems, bitItems);
        return StreamSupport.stream(iterator.spliterator(), false)
            .map(SubscriptionItem::getSamplingRate)
            .sorted()
            .findFirst()
            .orElse(-1);
    }

    @Override
    public void setValue(DataValue value) {
        for (SubscriptionItem item : tagItems) {
            item.setValue(value);
        }

        // Don't include the bit extraction logic if there aren't any bit-item attached to this.
        if (!bitItems.isEmpty()) {
            // A bad source status is passed through to every bit item before any bit is read, so
            // they report the device failure, not a type error.
            StatusCode status = value.getStatusCode();
            Number n = null;
            try {
                // Coercion failure leaves n null, so checkBit then throws for each bit item and
                // each one gets Bad_TypeMismatch individually.
                n = TypeUtilities.coerceGeneric(value.getValue().getValue(), Number.class);
            } catch (Throwable ignored) {
            }

            for (SubscriptionItem item : bitItems) {
                if (status != null && status.isBad()) {
                    item.setValue(new DataValue(status));
                    continue;
                }
                try {
                    int bitIndex = TypeUtilities.coerceGeneric(item.getAddressObject(), Integer.class);
                    item.setValue(new DataValue(new Variant(checkBit(bitIndex, n))));
                } catch (Throwable ex) {
                    item.setValue(new DataValue(new StatusCode(StatusCodes.Bad_TypeMismatch)));
                }
            }
        }
    }

    private boolean checkBit(int bitIndex, Number n) {
        return ((n.longValue() >>> bitIndex) & 1) == 1;
    }

    public void addTagItem(SubscriptionItem item) {
        tagItems.add(item);
    }

    public void addBitItem(SubscriptionItem item) {
        bitItems.add(item);
    }

    public void removeTagItem(SubscriptionItem item) {
        tagItems.remove(item);
    }

    public void removeBitItem(SubscriptionItem item) {
        bitItems.remove(item);
    }

    /**
     * True only after both lists are empty, which lets the owner stop polling this tag.
     */
    public boolean isEmpty() {
        return tagItems.isEmpty() && bitItems.isEmpty();
    }

    @Override
    public String toString() {
        return "LogixSubscriptionItem{" +
            "address=" + tag.getAddress() +
            '}';
    }

}
