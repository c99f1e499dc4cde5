package com.garvozo.xopc.drivers.siemens.structs;

/**
 * COTP connection request (CR TPDU). The variable part holds the TPDU size and the calling and called TSAPs; the
 * last byte of the called TSAP is the rack and slot of the CPU, written after {@link #DEFAULT_PARAMETERS}.
 */
public final class COTPConnectRequest {

    public static final COTPType TYPE = COTPType.CONNECT_REQUEST;

    public static final byte[] DEFAULT_PARAMETERS = new byte[]{
            (byte) 0xC0, 0x01, 0x0A,        // TPDU size 1024
            (byte) 0xC1, 0x02, 0x01, 0x00,  // calling TSAP
            (byte) 0xC2, 0x02, 0x01         // called TSAP, rack and slot follow
    };

    /**
     * Length of everything after the length indicator: type, destination and source reference, class, parameters
     * and the rack and slot.
     */
    public static final byte LENGTH_INDICATOR = (byte) (1 + 2 + 2 + 1 + DEFAULT_PARAMETERS.length + 1);

    private final short sourceReference;
    private final byte rackAndSlot;

    public COTPConnectRequest(short sourceReference, byte rackAndSlot) {
        this.sourceReference = sourceReference;
        this.rackAndSlot = rackAndSlot;
    }

    public short getSourceReference() {
        return sourceReference;
    }

    public byte getRackAndSlot() {
        return rackAndSlot;
    }

    public int length() {
        return 1 + LENGTH_INDICATOR;
    }
}
