package com.garvozo.xopc.drivers.logix.util;

public class SymbolTypeUtil {

    /**
     * Indicates the atomic data type of the tag, built-in or aliased.
     * This value is equivalent to the CIP type of the data.
     *
     * @param type the symbol type
     * @return {@code true} if the symbol type is atomic, otherwise {@code false}
     */
    public static boolean isAtomic(int type) {
        return !isStructured(type);
    }

    /**
     * Indicates the struct data type of the tag and it is userdefined.
     * This value is not equivalent to the CIP type of the data.
     *
     * @param type the symbol type
     * @return {@code true} if the symbol type is structured, otherwise {@code false}
     */
    public static boolean isStructured(int type) {
        // Bit 15 marks a structured type. Example: 0x8FCE is structured, 0x00C4 is atomic.
        return ((type >> 15) & 1) == 1;
    }

    /**
     * Indicates the dimension of the tag if an array, 0 for scalar or atomics.
     *
     * @param type the symbol type
     * @return dimension of the tag, 1, 2 or 3, otherwise 0
     */
    public static int dimensionCount(int type) {
        // Bits 13 and 14 hold the count. Example: 0x60C4 gives 3.
        return (type >> 13) & 0b11;
    }

    public static boolean reserved(int type) {
        return ((type >> 12) & 1) == 1;
    }

    /**
     * Low 12 bits, the same mask LogixAtomicTag uses for its type id.
     */
    public static int templateId(int type) {
        return type & 0xFFF;
    }

    public static boolean isArray(int type) {
        return dimensionCount(type) > 0;
    }

    public static boolean isScalar(int type) {
        return !isArray(type);
    }

    public static boolean isProgram(int type) {
        // Compares the whole value, so any set dimension or flag bit makes this false.
        return type == 0x68;
    }

}
