package com.garvozo.xopc.drivers.siemens.optimizer.packer;

import java.util.List;

/**
 * Defines the interface for a class that implements a bin-packing algorithm
 */
public interface BinPacker {

    /**
     * Groups the given items into bins; each inner list holds one bin's items.
     */
    public List<List<BinItem>> pack(List<BinItem> items);
}
