/* Stand-in for the DNP3 master library: the internal indication (IIN) bits of an outstation response. */
package com.garvozo.dnp3;

import java.util.EnumSet;

/**
 * The internal indications an outstation reports in every response: IIN1 in bits 0-7, IIN2 in bits 8-15 of the
 * value given to {@link #fromBits(int)}.
 */
public enum InternalIndicator {

    BROADCAST(0),
    CLASS_1_EVENTS(1),
    CLASS_2_EVENTS(2),
    CLASS_3_EVENTS(3),
    NEED_TIME(4),
    LOCAL_CONTROL(5),
    DEVICE_TROUBLE(6),
    DEVICE_RESTART(7),
    NO_FUNC_CODE_SUPPORT(8),
    OBJECT_UNKNOWN(9),
    PARAMETER_ERROR(10),
    EVENT_BUFFER_OVERFLOW(11),
    ALREADY_EXECUTING(12),
    CONFIG_CORRUPT(13);

    private final int bit;

    InternalIndicator(int bit) {
        this.bit = bit;
    }

    /**
     * @return the mask of this indicator in the 16-bit IIN value (IIN1 low byte, IIN2 high byte).
     */
    public int getMask() {
        return 1 << bit;
    }

    public static EnumSet<InternalIndicator> fromBits(int bits) {
        EnumSet<InternalIndicator> set = EnumSet.noneOf(InternalIndicator.class);
        for (InternalIndicator indicator : values()) {
            if ((bits & indicator.getMask()) != 0) {
                set.add(indicator);
            }
        }
        return set;
    }
}
