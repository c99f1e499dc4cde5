package com.garvozo.xopc.drivers.siemens.structs;

/**
 * S7 job functions: the first byte of the parameters of a job and its acknowledgement.
 */
public enum S7Function {

    NEGOTIATE_PDU((byte) 0xF0),
    READ((byte) 0x04),
    WRITE((byte) 0x05);

    private final byte b;

    S7Function(byte b) {
        this.b = b;
    }

    public byte byteValue() {
        return b;
    }
}
