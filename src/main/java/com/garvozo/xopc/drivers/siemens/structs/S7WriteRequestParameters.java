/*
 * Parameter section of a write request: the write function byte, an item count and one address
 * block per item.
 */
package com.garvozo.xopc.drivers.siemens.structs;

import java.util.List;

public final class S7WriteRequestParameters {

    private static final byte FUNCTION = S7Function.WRITE.byteValue();

    private final byte itemCount;
    private final List<WriteAddressBlock> addressBlocks;

    public S7WriteRequestParameters(List<WriteAddressBlock> addressBlocks) {
        this.addressBlocks = addressBlocks;
        // Cast to byte, so only the low eight bits of the list size are kept.
        this.itemCount = (byte) addressBlocks.size();
    }

    public byte getFunction() {
        return FUNCTION;
    }

    public byte getItemCount() {
        return itemCount;
    }

    public List<WriteAddressBlock> getAddressBlocks() {
        return addressBlocks;
    }

    public int length() {
        // Two bytes for function and count plus twelve per block, so three blocks give 38.
        return 2 + addressBlocks.size() * 12;
    }

}
