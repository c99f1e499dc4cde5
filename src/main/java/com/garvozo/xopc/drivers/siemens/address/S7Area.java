/*
 * Lists the S7 memory areas, pairing each protocol byte with the letter code used in address text.
 * fromString maps a code back to its area case-insensitively, building its lookup map on first use
 * while holding the class lock.
 */
package com.garvozo.xopc.drivers.siemens.address;

import java.util.HashMap;
import java.util.Map;

/**
 * Memory partitions for an s7 controller.
 */
public enum S7Area {

    INPUTS(0x81, "I"),
    OUTPUTS(0x82, "Q"),
    FLAGS(0x83, "M"),
    DATA_BLOCKS(0x84, "DB"),
    COUNTERS(0x1C, "C"),
    TIMERS(0x1D, "T");

    private final byte area;
    private final String code;
    private static Map<String, S7Area> stringMap = null;

    S7Area(int area, String code) {
        // 0x81 to 0x84 do not fit a signed byte, so the cast keeps their low eight bits as
        // negative values.
        this.area = (byte) area;
        this.code = code;
    }

    public byte getByte() {
        return area;
    }

    public String getCode() {
        return code;
    }

    public synchronized static S7Area fromString(String s) {
        if (stringMap == null) {
            stringMap = new HashMap<>();
            for (S7Area area : S7Area.values()) {
                stringMap.put(area.getCode(), area);
            }
        }

        // Unknown codes return null; a null argument throws on toUpperCase.
        return stringMap.get(s.toUpperCase());
    }
}
