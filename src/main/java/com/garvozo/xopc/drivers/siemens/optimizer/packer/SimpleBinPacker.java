/*
 * Implements BinPacker; pack returns null for any input list.
 */
package com.garvozo.xopc.drivers.siemens.optimizer.packer;

import java.util.List;

public class SimpleBinPacker implements BinPacker {
    @Override
    public List<List<BinItem>> pack(List<BinItem> items) {
        return null;
    }
}
