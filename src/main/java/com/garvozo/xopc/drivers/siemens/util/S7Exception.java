/*
 * Checked exception that carries only a numeric error code, with no message or cause.
 */
package com.garvozo.xopc.drivers.siemens.util;

public class S7Exception extends Exception {
    private final short errorCode;

    public S7Exception(short errorCode) {
        this.errorCode = errorCode;
    }

    public short getErrorCode() {
        return errorCode;
    }
}
