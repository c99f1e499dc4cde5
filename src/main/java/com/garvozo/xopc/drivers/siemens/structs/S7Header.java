/*
 * Immutable holder for the fields of a message header: a type byte, sequence number, parameter and
 * data lengths, and an error code. Request and response classes embed it and add its length() to
 * their own sizes.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public final class S7Header {

    public static final byte HEADER_CONSTANT = 0x32;
    public static final short UNKNOWN_CONSTANT = 0x00;

    private final byte type;
    private final short sequence;
    private final short parameterLength;
    private final short dataLength;
    private final short errorCode;

    /**
     * Uses an error code of zero, for headers that carry none.
     */
    public S7Header(byte type, short sequence, short parameterLength, short dataLength) {
        this(type, sequence, parameterLength, dataLength, (short) 0x00);
    }

    public S7Header(byte type, short sequence, short parameterLength, short dataLength, short errorCode) {
        this.type = type;
        this.sequence = sequence;
        this.parameterLength = parameterLength;
        this.dataLength = dataLength;
        this.errorCode = errorCode;
    }

    public byte getType() {
        return type;
    }

    public short getSequence() {
        return sequence;
    }

    public short getParameterLength() {
        return parameterLength;
    }

    public short getDataLength() {
        return dataLength;
    }

    public short getErrorCode() {
        return errorCode;
    }

    public int length() {
        // Ten bytes when the type byte equals REQUEST's value and twelve for every other type,
        // RESPONSE included; a type byte no constant maps also gets twelve.
        return (type == S7HeaderType.REQUEST.byteValue()) ? 10 : 12;
    }

}
