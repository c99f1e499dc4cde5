/*
 * Holds the one-byte result code returned for a single written item.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public final class WriteResult {

    private final byte errorCode;

    public WriteResult(byte errorCode) {
        this.errorCode = errorCode;
    }

    public byte getErrorCode() {
        return errorCode;
    }

    public int length() {
        return 1;
    }

}
