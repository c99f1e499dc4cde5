package com.garvozo.xopc.drivers.logix.util;

/**
 * The type a Write Tag service names: an atomic type code, or the handle of a structure (sent after {@code 0xA0 0x02}).
 */
public final class CipDataType {

    private final boolean structured;
    private final int code;

    private CipDataType(boolean structured, int code) {
        this.structured = structured;
        this.code = code;
    }

    /**
     * @param handle the structure handle from the template's attributes.
     */
    public static CipDataType structured(int handle) {
        return new CipDataType(true, handle & 0xFFFF);
    }

    /**
     * @param code the atomic type code, e.g. {@link CipDataTypes#CIP_DINT}.
     */
    public static CipDataType atomic(int code) {
        return new CipDataType(false, code & 0xFFFF);
    }

    public boolean isStructured() {
        return structured;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CipDataType{structured=" + structured + ", code=0x" + Integer.toHexString(code) + "}";
    }

}
