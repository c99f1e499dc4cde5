/* Stand-in for the DNP3 master library: the data classes and their read headers (g60). */
package com.garvozo.dnp3.master;

import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.header.NoRange;

/**
 * Class 0 (static data) and the event classes 1-3, each read (or enabled for unsolicited reporting) with a g60
 * header without range.
 */
public enum Dnp3Class {

    STATIC_CLASS_ZERO(1),
    EVENT_CLASS_ONE(2),
    EVENT_CLASS_TWO(3),
    EVENT_CLASS_THREE(4);

    private final int variation;

    Dnp3Class(int variation) {
        this.variation = variation;
    }

    /**
     * @return a new header g60vN, qualifier 0x06 (all objects) for this class.
     */
    public Dnp3ObjectHeader getHeader() {
        return new Dnp3ObjectHeader(60, variation, PrefixType.PACKED_NO_INDEX, NoRange.INSTANCE);
    }
}
