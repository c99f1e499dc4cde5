/*
 * Holds a write item together with a fragment size and an array of offsets. The array is stored
 * and returned as given, without copying.
 */
package com.garvozo.xopc.drivers.logix.requests;

public class FragmentedLogixWriteItem {

    private final LogixWriteItem writeItem;
    private final int fragmentSize;
    private final int[] offsets;

    public FragmentedLogixWriteItem(LogixWriteItem writeItem, int fragmentSize, int[] offsets) {
        this.writeItem = writeItem;
        this.fragmentSize = fragmentSize;
        this.offsets = offsets;
    }

    public LogixWriteItem getWriteItem() {
        return writeItem;
    }

    public int getFragmentSize() {
        return fragmentSize;
    }

    public int[] getOffsets() {
        return offsets;
    }

}
