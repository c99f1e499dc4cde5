package com.garvozo.xopc.drivers.siemens.structs;

/**
 * COTP data TPDU header (DT): length indicator 2, type 0xF0, and the last-data-unit flag with sequence number 0.
 */
public final class COTPDataRequest {

    private static final byte LENGTH_INDICATOR = 0x02;
    private static final byte EOT_AND_SEQUENCE = (byte) 0x80;

    public byte getLengthIndicator() {
        return LENGTH_INDICATOR;
    }

    public COTPType getType() {
        return COTPType.DATA;
    }

    public byte getEotAndSequence() {
        return EOT_AND_SEQUENCE;
    }

    public int length() {
        return 1 + LENGTH_INDICATOR;
    }
}
