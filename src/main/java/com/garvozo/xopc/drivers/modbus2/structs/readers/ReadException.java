package com.garvozo.xopc.drivers.modbus2.structs.readers;

/**
 * A message could not be read.
 */
public class ReadException extends Exception {

    public ReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
