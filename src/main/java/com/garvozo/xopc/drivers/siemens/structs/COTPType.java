package com.garvozo.xopc.drivers.siemens.structs;

/**
 * COTP (ISO 8073) TPDU types, as found in the high nibble of the second header byte.
 */
public enum COTPType {

    CONNECT_REQUEST((byte) 0xE0),
    CONNECT_CONFIRM((byte) 0xD0),
    DATA((byte) 0xF0);

    private final byte mask;

    COTPType(byte mask) {
        this.mask = mask;
    }

    public byte getMask() {
        return mask;
    }
}
