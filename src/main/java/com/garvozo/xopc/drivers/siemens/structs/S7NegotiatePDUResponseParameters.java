/*
 * Decoded parameter section of a negotiate reply, holding the function byte, the fixed bytes as
 * received and the PDU size the peer granted.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public final class S7NegotiatePDUResponseParameters {

    private final byte function;
    private final byte[] unknownBytes;
    private final short pduSize;

    public S7NegotiatePDUResponseParameters(byte function, byte[] unknownBytes, short pduSize) {
        this.function = function;
        this.unknownBytes = unknownBytes;
        this.pduSize = pduSize;
    }

    public byte getFunction() {
        return function;
    }

    public byte[] getUnknownBytes() {
        return unknownBytes;
    }

    public short getPduSize() {
        return pduSize;
    }

    public int length() {
        // Fixed at eight bytes whatever the length of unknownBytes, the same size the request
        // parameters compute.
        return 8;
    }

}
