package com.garvozo.xopc.drivers.siemens.optimizer.packer;

/**
 * Defines an object to be placed into a bin.
 */
public interface BinItem {
    // Marker interface
}
