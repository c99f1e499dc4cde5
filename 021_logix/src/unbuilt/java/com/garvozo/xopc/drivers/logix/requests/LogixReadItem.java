/*
 * Fans one raw tag value out to the read items waiting on that tag. Whole-tag items receive the
 * DataValue unchanged, while each bit item receives a boolean taken from one bit of the numeric
 * value, selected by the item's address object. Items must be registered with addTagItem or
 * addBitItem before setValue delivers the value.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class LogixReadItem implements LogixItem {
    /**
     * Copy-on-write lists let setValue iterate a stable snapshot even if items are added from
     * another thread meanwhile.
     */
    private final List<ReadItem> bitItems = Lists.newCopyOnWriteArrayList();
    private final List<ReadItem> tagItems = Lists.newCopyOnWriteArrayList();

    private final LogixTag tag;

    public LogixReadItem(LogixTag tag) {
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

    @Override
    public void setValue(DataValue value) {
        tagItems.forEach(item -> item.setValue(value));

        // Don't include the bit extraction logic if there aren't any bit-item attached to this.
        if (!bitItems.isEmpty()) {
            try {
                // The tag value is coerced to a Number once and shared by every bit item; a
                // non-numeric value throws and fails all bit items together.
                Number n = TypeUtilities.coerceGeneric(value.getValue().getValue(), Number.class);

                bitItems.forEach(item -> {
                    int bitIndex = TypeUtilities.coerceGeneric(item.getAddressObject(), Integer.class);
                    item.setValue(new DataValue(new Variant(checkBit(bitIndex, n))));
                });
            } catch (Throwable e) {
                // A failure anywhere, including one item's bit index, replaces the results for
                // every bit item, even those already set in this pass. The incoming bad status is
                // kept if there is one, otherwise Bad_TypeMismatch is used.
                StatusCode status = value.getStatusCode();
                DataValue bad = status != null && status.isBad()
                    ? new DataValue(status)
                    : new DataValue(new StatusCode(StatusCodes.Bad_TypeMismatch));
                bitItems.forEach(item -> item.setValue(bad));
            }
        }
    }

    /**
     * Example: n = 6 (binary 110), bitIndex 1 gives 6 >>> 1 = 3, and 3 & 1 = 1, so true; bitIndex
     * 0 gives false. Java uses only the low six bits of the shift count on a long.
     */
    private boolean checkBit(int bitIndex, Number n) {
        return ((n.longValue() >>> bitIndex) & 1) == 1;
    }

    public void addTagItem(ReadItem item) {
        tagItems.add(item);
    }

    public void addBitItem(ReadItem item) {
        bitItems.add(item);
    }

    @Override
    public String toString() {
        return "LogixReadItem{" +
            "address=" + tag.getAddress() +
            '}';
    }

}
