/*
 * Read-only view of a point's group, variation and index numbers.
 */
package com.garvozo.xopc.drivers.dnp3.addressing;

public interface GroupVariationIndex {
    int getGroup();
    int getVariation();
    int getIndex();
}
