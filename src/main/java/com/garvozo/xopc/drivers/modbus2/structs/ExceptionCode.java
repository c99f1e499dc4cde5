/*
 * Maps one-byte Modbus exception codes to named constants and back. A static table, built once
 * when the class loads, turns a received byte into its constant; HashMap.get returns null for any
 * byte that is not listed.
 */
package com.garvozo.xopc.drivers.modbus2.structs;

import java.util.HashMap;
import java.util.Map;

public enum ExceptionCode {

    IllegalFunction(0x01),
    IllegalDataAddress(0x02),
    IllegalDataValue(0x03),
    SlaveDeviceFailure(0x04),
    Acknowledge(0x05),
    SlaveDeviceBusy(0x06),
    MemoryParityError(0x08),
    GatewayPathUnavailable(0x0A),
    GatewayTargetDeviceFailToRespond(0x0B);

    private final byte exceptionCode;

    /**
     * Keyed by the narrowed byte from the constructor, so fromByte((byte) 0x0A) finds
     * GatewayPathUnavailable.
     */
    private static final Map<Byte, ExceptionCode> CACHE = new HashMap<>();

    static {
        for (final ExceptionCode e : ExceptionCode.values()) {
            CACHE.put(e.exceptionCode, e);
        }
    }

    ExceptionCode(int exceptionCode) {
        this.exceptionCode = (byte) exceptionCode;
    }

    public byte byteValue() {
        return exceptionCode;
    }

    public static ExceptionCode fromByte(final byte b) {
        return CACHE.get(b);
    }

    /**
     * Prints the code as two hex digits followed by the constant name, for example "0x02
     * (IllegalDataAddress)".
     */
    public String toString() {
        return String.format("0x%02X (%s)", exceptionCode, super.toString());
    }

}
