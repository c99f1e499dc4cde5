package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * Function code 0x10, WriteMultipleRegisters; its Response is the shared one.
 */
public class WriteMultipleRegisters extends AbstractWriteMultiple {

    public static class Request extends AbstractWriteMultiple.Request {
        public Request(short startAddress, short quantity, byte[] values) {
            super(FunctionCode.WriteMultipleRegisters, startAddress, quantity, values);
        }
    }
}
