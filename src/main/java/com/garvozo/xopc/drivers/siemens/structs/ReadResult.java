package com.garvozo.xopc.drivers.siemens.structs;

/**
 * One item of a read response: return code (0xFF for success), transport size, data length and data.
 */
public final class ReadResult {

    private static final byte SUCCESS = (byte) 0xFF;

    private final byte errorCode;
    private final byte size;
    private final int dataLength;
    private final byte[] data;

    public ReadResult(byte errorCode, byte size, int dataLength, byte[] data) {
        this.errorCode = errorCode;
        this.size = size;
        this.dataLength = dataLength;
        this.data = data;
    }

    public byte getErrorCode() {
        return errorCode;
    }

    public byte getSize() {
        return size;
    }

    public int getDataLength() {
        return dataLength;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * @return the bytes this result was read from: 4 header bytes and the data, or the 3 bytes read of an error
     * item, whose last byte is skipped like a fill byte.
     */
    public int length() {
        return errorCode == SUCCESS ? 4 + data.length : 3;
    }

    /**
     * @return true if a fill byte follows this result when another result comes after it.
     */
    public boolean isPaddingPresentAfter() {
        return length() % 2 == 1;
    }
}
