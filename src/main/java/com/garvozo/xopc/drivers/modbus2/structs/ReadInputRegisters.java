package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * Function code 0x04, ReadInputRegisters.
 */
public class ReadInputRegisters extends AbstractRead {

    public static class Request extends AbstractRead.Request {
        public Request(short startAddress, short quantity) {
            super(FunctionCode.ReadInputRegisters, startAddress, quantity);
        }
    }

    public static class Response extends AbstractRead.Response {
        public Response(FunctionCode functionCode, byte byteCount, byte[] registerValues) {
            super(functionCode, byteCount, registerValues);
        }

        public byte[] getRegisterValues() {
            return values;
        }
    }
}
