/*
 * Holds the raw error code byte of a reply beside its decoded exception code; both are set once in
 * the constructor and are only read afterwards.
 */
package com.garvozo.xopc.drivers.modbus2.structs;

public class ExceptionResponse {

    private final byte errorCode;
    private final ExceptionCode exceptionCode;

    public ExceptionResponse(byte errorCode, ExceptionCode exceptionCode) {
        this.errorCode = errorCode;
        this.exceptionCode = exceptionCode;
    }

    public byte getErrorCode() {
        return this.errorCode;
    }

    public ExceptionCode getExceptionCode() {
        return this.exceptionCode;
    }

}
