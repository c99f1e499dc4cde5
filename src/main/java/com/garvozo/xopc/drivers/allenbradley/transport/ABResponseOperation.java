/*
 * Defines the kinds of operation a transport response can answer, each tagged with a one-byte code
 * counting down from 0x7F for UNKNOWN to 0x77 for WRITE.
 */
package com.garvozo.xopc.drivers.allenbradley.transport;

public class ABResponseOperation {
    public static final ABResponseOperation UNKNOWN = new ABResponseOperation((byte) 0x7F);
    public static final ABResponseOperation CONNECT = new ABResponseOperation((byte) 0x7E);
    public static final ABResponseOperation DISCONNECT = new ABResponseOperation((byte) 0x7D);
    public static final ABResponseOperation BROWSE = new ABResponseOperation((byte) 0x7C);
    public static final ABResponseOperation GET_ATTRIBUTES = new ABResponseOperation((byte) 0x7B);
    public static final ABResponseOperation GET_TEMPLATEATTRIBUTES = new ABResponseOperation((byte) 0x7A);
    public static final ABResponseOperation GET_TEMPLATE = new ABResponseOperation((byte) 0x79);
    public static final ABResponseOperation READ = new ABResponseOperation((byte) 0x78);
    public static final ABResponseOperation WRITE = new ABResponseOperation((byte) 0x77);

    private byte ordinal;

    /**
     * The constructor is public, so other codes can be created. Because equals is not overridden,
     * compare two instances by getCode rather than by ==.
     */
    public ABResponseOperation(byte ordinal) {
        this.ordinal = ordinal;
    }

    public int getCode() {
        return ordinal;
    }
}
