/*
 * Fixed-size TPKT frame header in which only the message length varies, while the version and
 * reserved bytes are constants.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public class TPKT {

    public static final short LENGTH = 4;
    public static final byte VERSION = 0x03;
    public static final byte RESERVED = 0x00;


    private final short messageLength;

    public TPKT(short messageLength) {
        this.messageLength = messageLength;
    }

    public short getMessageLength() {
        return messageLength;
    }

    public int length() {
        // Always four bytes, whatever messageLength holds.
        return LENGTH;
    }

}
