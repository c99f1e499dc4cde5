/*
 * Data section of a write request, holding one value block per item and a byte length computed
 * once in the constructor.
 */
package com.garvozo.xopc.drivers.siemens.structs;

import com.garvozo.xopc.drivers.siemens.address.S7Address;

import java.util.Iterator;
import java.util.List;

public final class S7WriteRequestData {

    private final int length;
    private final List<ValueBlock> valueBlocks;

    public S7WriteRequestData(List<ValueBlock> valueBlocks) {
        this.valueBlocks = valueBlocks;
        this.length = calculateLength(valueBlocks);
    }

    private int calculateLength(List<ValueBlock> valueBlocks) {
        int len = 0;

        Iterator<ValueBlock> iter = valueBlocks.iterator();
        while (iter.hasNext()) {
            ValueBlock block = iter.next();
            S7Address address = block.getAddress();

            // Each block starts with four bytes before its value.
            len += 4;

            switch (address.getS7DataType()) {
                case BIT:
                    len += 1;
                    break;
                default:
                    // Bit values take one byte; others take bitCount / 8 bytes, so a 16-bit value
                    // adds 2 and, by integer division, a width under eight bits adds 0.
                    len += address.getBitCount() / 8;
                    break;
            }

            // Padding is counted only between blocks: a padded bit block followed by a 16-bit
            // block gives 4 + 1 + 1 + 4 + 2 = 12.
            if (block.isPaddingRequired() && iter.hasNext()) len += 1;
        }

        return len;
    }

    public List<ValueBlock> getValueBlocks() {
        return valueBlocks;
    }

    public int length() {
        return length;
    }

}
