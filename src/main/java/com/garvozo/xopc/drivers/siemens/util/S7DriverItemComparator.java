/*
 * Orders driver items by S7 memory location: first by area, then by block number for data blocks
 * only, then by byte address and finally by bit. Every item's address object must be an S7Address,
 * or the cast throws ClassCastException.
 */
package com.garvozo.xopc.drivers.siemens.util;

import com.garvozo.xopc.driver.api.items.DriverItem;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7Area;

import java.io.Serializable;
import java.util.Comparator;

public class S7DriverItemComparator implements Comparator<DriverItem>, Serializable {

    /**
     * Block numbers are compared only when both items are in DATA_BLOCKS, because other areas have
     * no block number to compare.
     */
    @Override
    public int compare(DriverItem o1, DriverItem o2) {
        S7Address a1 = (S7Address) o1.getAddressObject();
        S7Address a2 = (S7Address) o2.getAddressObject();
        int areaComparison = a1.getArea().compareTo(a2.getArea());

        if (areaComparison == 0) {
            if (a1.getArea() == S7Area.DATA_BLOCKS) {
                if (a1.getBlockNumber() == a2.getBlockNumber()) {
                    return compareAddresses(a1, a2);
                } else {
                    // DB 3 sorts before DB 10 because 3 - 10 is negative.
                    return a1.getBlockNumber() - a2.getBlockNumber();
                }
            } else {
                return compareAddresses(a1, a2);
            }
        } else {
            return areaComparison;
        }
    }

    /**
     * Items with the same byte address are ordered by bit, so 4.2 comes before 4.5.
     */
    private int compareAddresses(S7Address a1, S7Address a2) {
        if (a1.getAddress() == a2.getAddress()) {
            return a1.getBit() - a2.getBit();
        } else {
            return a1.getAddress() - a2.getAddress();
        }
    }
}
