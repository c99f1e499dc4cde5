package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * Function code 0x0F, WriteMultipleCoils; its Response is the shared one.
 */
public class WriteMultipleCoils extends AbstractWriteMultiple {

    public static class Request extends AbstractWriteMultiple.Request {
        public Request(short startAddress, short quantity, byte[] values) {
            super(FunctionCode.WriteMultipleCoils, startAddress, quantity, values);
        }
    }
}
