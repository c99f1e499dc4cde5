/* Stand-in for the DNP3 master library: the quality flags of a point (bits of the flags octet). */
package com.garvozo.dnp3.points;

import java.util.EnumSet;
import java.util.Set;

/**
 * The bits of a point's flags octet, bit 0 first. Bit 5 means chatter filter (binaries), rollover (counters) or
 * over-range (analogs); bit 6 discontinuity (counters) or reference error (analogs).
 */
public enum Flag {
    ONLINE,
    RESTART,
    COMM_LOST,
    REMOTE_FORCED,
    LOCAL_FORCED,
    CHATTER_FILTER_ROLLOVER_OVER_RANGE,
    DISCONTINUITY_REFERENCE_ERROR;

    public static Set<Flag> fromOctet(int octet) {
        Set<Flag> flags = EnumSet.noneOf(Flag.class);
        for (Flag flag : values()) {
            if ((octet & 1 << flag.ordinal()) != 0) {
                flags.add(flag);
            }
        }
        return flags;
    }
}
