/*
 * Enumerates header type codes and maps a raw byte back to its constant through a map filled once
 * when the enum class initialises.
 */
package com.garvozo.xopc.drivers.siemens.structs;

import java.util.HashMap;
import java.util.Map;

public enum S7HeaderType {

    REQUEST((byte) 0x01),
    RESPONSE((byte) 0x03),
    TWO((byte) 0x02),
    SEVEN((byte) 0x07);

    private final byte b;
    private static Map<Byte, S7HeaderType> typeMap = new HashMap<Byte, S7HeaderType>();

    static {
        for (S7HeaderType v : S7HeaderType.values()) {
            typeMap.put(v.byteValue(), v);
        }
    }

    private S7HeaderType(byte b) {
        this.b = b;
    }

    public byte byteValue() {
        return b;
    }

    public static S7HeaderType fromByte(byte b) {
        // Returns null for any byte that no constant carries, so callers must handle an unknown
        // type.
        return typeMap.get(b);
    }

}
