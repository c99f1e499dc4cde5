/*
 * Distributes one value read from a Logix tag to every read item that references that tag. Tag
 * items receive the value unchanged. Each bit item receives a boolean taken from one bit of the
 * value, with its address object giving the bit index. Copy-on-write lists let items be added
 * while `setValue` iterates.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class LogixReadItem implements LogixItem {

    /**
     * The address object of each bit item is coerced to an integer bit index in `setValue`.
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
        // Set the value of "normal" tag items with a reference to this item
        tagItems.forEach(i -> i.setValue(value));

        // Set the value of any bit items with a reference to this item
        if (!bitItems.isEmpty()) {
            // A non-good status is passed on to bit items with a null value, because no bit can be
            // extracted from it.
            StatusCode statusCode = value.getStatusCode();
            if (statusCode != null && !statusCode.isGood()) {
                bitItems.forEach(item ->
                    item.setValue(new DataValue(Variant.NULL_VALUE, statusCode))
                );
            } else {
                try {
                    // The whole value is coerced to a number once, and each item's bit is then
                    // taken from that number. Any exception, from a null or non-numeric value or a
                    // bad bit index, ends the loop silently. Bit items not yet reached keep their
                    // previous value.
                    Number n = (Number) TypeUtilities.coerceGeneric(value.getValue().getValue(), Number.class);

                    bitItems.forEach(item -> {
                        int bitIndex = (Integer) TypeUtilities.coerceGeneric(item.getAddressObject(), Integer.class);
                        boolean bitValue = checkBit(bitIndex, n);

                        item.setValue(new DataValue(new Variant(bitValue)));
                    });
                    // eat null pointers (and cast errors)
                } catch (Throwable ignored) {}
            }
        }
    }

    private boolean checkBit(int bitIndex, Number n) {
        // The value is shifted right without sign extension and the low bit is tested. For n = 10
        // (binary 1010), bit 1 gives 5 & 1 = 1, which is true, and bit 2 gives 2 & 1 = 0, which is
        // false. Java uses only the low 6 bits of the shift distance.
        return ((n.longValue() >>> bitIndex) & 1) == 1L;
    }

    public void addTagItem(ReadItem item) {
        tagItems.add(item);
    }

    public void addBitItem(ReadItem item) {
        bitItems.add(item);
    }

    @Override
    public String toString() {
        return "LogixReadItem{address=" + tag.getAddress() + "}";
    }

}
