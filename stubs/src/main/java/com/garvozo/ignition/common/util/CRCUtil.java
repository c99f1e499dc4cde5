/* Stand-in for the Ignition platform's CRCUtil: only the members this project calls. */
package com.garvozo.ignition.common.util;

import java.util.Collection;

public class CRCUtil {

    private CRCUtil() {
    }

    /**
     * A CRC-16 (Modbus: polynomial 0xA001 reflected, initial value 0xFFFF) over the hash codes of the elements, taken
     * in ascending order so that the result does not depend on the iteration order of the collection.
     */
    public static long crc(Collection<?> items) {
        return crc(items.stream().mapToInt(o -> o == null ? 0 : o.hashCode()).sorted().toArray());
    }

    /**
     * As {@link #crc(Collection)}, with the hash code of each element given by {@code hashCoder}.
     */
    public static <T> long crc(Collection<T> items, HashCoder<T> hashCoder) {
        return crc(items.stream().mapToInt(o -> o == null ? 0 : hashCoder.getHashcode(o)).sorted().toArray());
    }

    private static long crc(int[] hashes) {

        int crc = 0xFFFF;
        for (int hash : hashes) {
            for (int shift = 24; shift >= 0; shift -= 8) {
                crc ^= (hash >>> shift) & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Gives the hash code an element contributes to the CRC.
     */
    public interface HashCoder<T> {
        int getHashcode(T obj);
    }
}
