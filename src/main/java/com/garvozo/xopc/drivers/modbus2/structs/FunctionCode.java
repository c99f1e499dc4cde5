package com.garvozo.xopc.drivers.modbus2.structs;

import java.util.HashMap;
import java.util.Map;

/**
 * The Modbus function codes this driver sends.
 */
public enum FunctionCode {
    ReadCoils(0x01),
    ReadDiscreteInputs(0x02),
    ReadHoldingRegisters(0x03),
    ReadInputRegisters(0x04),
    WriteSingleCoil(0x05),
    WriteSingleRegister(0x06),
    WriteMultipleCoils(0x0F),
    WriteMultipleRegisters(0x10),
    MaskWriteRegister(0x16);

    private static final Map<Byte, FunctionCode> CACHE = new HashMap<>();

    static {
        for (FunctionCode f : values()) {
            CACHE.put(f.functionCode, f);
        }
    }

    private final byte functionCode;

    FunctionCode(int functionCode) {
        this.functionCode = (byte) functionCode;
    }

    public byte byteValue() {
        return functionCode;
    }

    /**
     * @return the function code of {@code b}, or {@code null} if it is none of these (e.g. an exception reply).
     */
    public static FunctionCode fromByte(int b) {
        return CACHE.get((byte) b);
    }
}
