/*
 * Transport size codes with a reverse lookup from a raw byte to its constant.
 */
package com.garvozo.xopc.drivers.siemens.structs;

import java.util.HashMap;
import java.util.Map;

public enum S7TransportSize {

    Bit((byte) 0x01),
    Byte((byte) 0x02),
    Word((byte) 0x04),
    Timer((byte) 0x1D);

    private final byte size;
    private static Map<Byte, S7TransportSize> sizeMap = null;

    private S7TransportSize(byte size) {
        this.size = size;
    }

    public byte getSize() {
        return size;
    }

    public static S7TransportSize fromByte(byte b) {
        // The lookup map is built on the first call while holding the class lock, and every later
        // call takes the same lock before reading it.
        synchronized (S7TransportSize.class) {
            if (sizeMap == null) {
                sizeMap = new HashMap<Byte, S7TransportSize>();
                for (S7TransportSize tst : S7TransportSize.values()) {
                    sizeMap.put(tst.getSize(), tst);
                }
            }
            // Null for any byte with no matching constant.
            return sizeMap.get(b);
        }
    }

}
