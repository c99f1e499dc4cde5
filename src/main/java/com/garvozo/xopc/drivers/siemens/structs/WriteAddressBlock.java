/*
 * Groups write items into one address block. The constructor sorts the items, collects their
 * addresses, picks the length unit from the first address and computes the length once. After that
 * the getters read the first address for area, block number and start address. Only the first
 * address decides the unit, area and block number, so items with another area or type get no unit
 * of their own.
 */
package com.garvozo.xopc.drivers.siemens.structs;

import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7Area;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.util.S7DriverItemComparator;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WriteAddressBlock implements AddressBlock<WriteItem> {

    /**
     * Defaults to BYTE and is set only in the constructor.
     */
    private LengthUnit lengthUnit = LengthUnit.BYTE;
    private final LinkedList<S7Address> addresses = new LinkedList<S7Address>();
    private final int length;
    private final List<WriteItem> items;

    public WriteAddressBlock(List<WriteItem> items) {
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("Cannot create AddressBlock with null or empty items.");
        }

        // The list is kept by reference and sorted in place below, so the caller sees the new
        // order.
        this.items = items;

        // sort items so the first and last addresses bound the block
        Collections.sort(items, new S7DriverItemComparator());

        // collect all addresses
        for (WriteItem item : items) {
            // Each item's address object must be an S7Address, or the cast throws
            // ClassCastException.
            S7Address address = (S7Address) item.getAddressObject();
            addresses.add(address);
        }

        // determine length unit
        S7DataType dataType = addresses.getFirst().getS7DataType();
        S7Area area = addresses.getFirst().getArea();
        // A BIT data type takes precedence over the area; areas other than counters and timers
        // keep the BYTE default.
        if (dataType == S7DataType.BIT) {
            lengthUnit = LengthUnit.BIT;
        } else if (area == S7Area.COUNTERS) {
            lengthUnit = LengthUnit.COUNTERS;
        } else if (area == S7Area.TIMERS){
            lengthUnit = LengthUnit.TIMERS;
        }

        // calculate length
        this.length = calculateLength();
    }

    private int calculateLength() {
        S7Address firstAddress = addresses.getFirst();
        S7Address lastAddress = addresses.getLast();
        S7Area area = firstAddress.getArea();

        if (area == S7Area.COUNTERS || area == S7Area.TIMERS || lengthUnit == LengthUnit.BIT) {
            int start = firstAddress.getAddress();
            int end = lastAddress.getAddress();

            // Counters, timers and bits count addresses inclusively: a first address of 3 and a
            // last of 7 give 5.
            return (end - start) + 1;
        }

        // The last item's end is only a starting value; the loop then takes the furthest end of
        // any item, since an earlier, wider item can reach past the last one.
        int end = lastAddress.getAddress() + lastAddress.getBitCount() / 8;
        Iterator<S7Address> iter = addresses.descendingIterator();
        while (iter.hasNext()) {
            S7Address address = iter.next();
            int size = address.getBitCount() / 8;
            int addr = address.getAddress();
            end = Math.max(end, addr + size);
        }

        int start = firstAddress.getAddress();
        // Items at byte 10 with 32 bits and at byte 12 with 8 bits end at 14 and 13, so the length
        // is 14 - 10 = 4.
        return end - start;

    }

    @Override
    public LengthUnit getLengthUnit() {
        return lengthUnit;
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public int getBlockNumber() {
        return addresses.getFirst().getBlockNumber();
    }

    @Override
    public S7Area getArea() {
        return addresses.getFirst().getArea();
    }

    @Override
    public int getStartAddress() {
        S7Address first = addresses.getFirst();
        S7Area area = first.getArea();
        if (area == S7Area.COUNTERS || area == S7Area.TIMERS) {
            // Counters and timers use the raw address number.
            return first.getAddress();
        } else {
            // Other areas are given in bits: byte 5 becomes 40, and a bit item at byte 5, bit 3
            // gives 43.
            int startAddress = first.getAddress() * 8;
            if (first.getS7DataType() == S7DataType.BIT) startAddress += first.getBit();
            return startAddress;
        }
    }

    @Override
    public List<WriteItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return String.format("WriteAddressBlock%s", addresses);
    }

}
