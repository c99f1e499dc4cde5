package com.garvozo.xopc.drivers.siemens.structs;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7Area;
import com.garvozo.xopc.drivers.siemens.util.S7DriverItemComparator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A read of the bytes (or timers, or counters) that cover a group of read items of one area and data block. Bits
 * are read with the bytes that hold them.
 */
public class ReadAddressBlock implements AddressBlock<ReadItem> {

    private LengthUnit lengthUnit = LengthUnit.BYTE;
    private final LinkedList<S7Address> addresses = new LinkedList<>();
    private final int length;
    private final List<ReadItem> items;

    public ReadAddressBlock(List<ReadItem> items) {
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("Cannot create AddressBlock with null or empty items.");
        }

        this.items = items;

        // sort items so the first and last addresses bound the block
        Collections.sort(items, new S7DriverItemComparator());

        for (ReadItem item : items) {
            addresses.add((S7Address) item.getAddressObject());
        }

        S7Area area = addresses.getFirst().getArea();
        if (area == S7Area.COUNTERS) {
            lengthUnit = LengthUnit.COUNTERS;
        } else if (area == S7Area.TIMERS) {
            lengthUnit = LengthUnit.TIMERS;
        }

        this.length = calculateLength();
    }

    private int calculateLength() {
        int start = addresses.getFirst().getAddress();

        if (lengthUnit != LengthUnit.BYTE) {
            return addresses.getLast().getAddress() - start + 1;
        }

        int end = start;
        for (S7Address address : addresses) {
            end = Math.max(end, address.getAddress() + address.getBitCount() / 8);
        }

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

        return lengthUnit == LengthUnit.BYTE ? first.getAddress() * 8 : first.getAddress();
    }

    @Override
    public List<ReadItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return String.format("ReadAddressBlock%s", addresses);
    }
}
