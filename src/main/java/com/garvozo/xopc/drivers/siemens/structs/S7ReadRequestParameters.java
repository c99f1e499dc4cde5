/*
 * Parameter section of a read request: the read function byte, an item count and one address block
 * per item.
 */
package com.garvozo.xopc.drivers.siemens.structs;

import java.util.List;

public final class S7ReadRequestParameters {

    private final byte function = S7Function.READ.byteValue();
    private final byte itemCount;
    private final List<ReadAddressBlock> addressBlocks;

    public S7ReadRequestParameters(List<ReadAddressBlock> addresses) {
        this.addressBlocks = addresses;
        // The count is taken once from the list and cast to byte, so it keeps only the low eight
        // bits and does not follow later changes to the list.
        this.itemCount = (byte) addresses.size();
    }

    public byte getFunction() {
        return function;
    }

    public byte getItemCount() {
        return itemCount;
    }

    public List<ReadAddressBlock> getAddressBlocks() {
        return addressBlocks;
    }

    public short length() {
        // Two bytes for function and count plus twelve per block; with no blocks this is 2.
        return (short) (2 + addressBlocks.size() * 12);
    }

}
