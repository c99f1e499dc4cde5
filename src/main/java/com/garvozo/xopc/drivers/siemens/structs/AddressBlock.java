package com.garvozo.xopc.drivers.siemens.structs;

import com.garvozo.xopc.drivers.siemens.address.S7Area;

import java.util.List;

/**
 * One variable specification of a read or write job: a contiguous run of an area (of a data block), covering the
 * items it was built from.
 */
public interface AddressBlock<T> {

    /**
     * Specification type (variable specification), length of the rest of the item and syntax id (S7ANY).
     */
    byte[] HEADER = new byte[]{0x12, 0x0A, 0x10};

    LengthUnit getLengthUnit();

    /**
     * @return the number of length units the block covers.
     */
    int getLength();

    int getBlockNumber();

    S7Area getArea();

    /**
     * @return the start as bit address (byte * 8 + bit), or the number of the first timer or counter.
     */
    int getStartAddress();

    List<T> getItems();

    /**
     * Transport size of a variable specification: the unit its length counts.
     */
    enum LengthUnit {
        BIT(0x01),
        BYTE(0x02),
        WORD(0x04),
        COUNTERS(0x1C),
        TIMERS(0x1D);

        private final byte value;

        LengthUnit(int value) {
            this.value = (byte) value;
        }

        public byte byteValue() {
            return value;
        }
    }
}
