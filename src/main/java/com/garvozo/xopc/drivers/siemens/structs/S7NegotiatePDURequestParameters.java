/*
 * Parameter section of a negotiate request in which only the requested PDU size varies; the
 * function byte and the five fixed bytes are class constants.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public final class S7NegotiatePDURequestParameters {

    public static final byte FUNCTION = S7Function.NEGOTIATE_PDU.byteValue();
    public static final byte[] UNKNOWN_BYTES = new byte[]{0x00, 0x00, 0x01, 0x00, 0x01};

    private final short pduSize;

    public S7NegotiatePDURequestParameters(short pduSize) {
        this.pduSize = pduSize;
    }

    public byte getFunction() {
        return FUNCTION;
    }

    public byte[] getUnknownBytes() {
        return UNKNOWN_BYTES;
    }

    public short getPduSize() {
        return pduSize;
    }

    public int length() {
        // One function byte, the five fixed bytes and a two-byte PDU size: 1 + 5 + 2 = 8.
        return 1 + UNKNOWN_BYTES.length + 2;
    }

}
