package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * Function code 0x01, ReadCoils.
 */
public class ReadCoils extends AbstractRead {

    public static class Request extends AbstractRead.Request {
        public Request(short startAddress, short quantity) {
            super(FunctionCode.ReadCoils, startAddress, quantity);
        }
    }

    public static class Response extends AbstractRead.Response {
        public Response(FunctionCode functionCode, byte byteCount, byte[] coilStatus) {
            super(functionCode, byteCount, coilStatus);
        }

        public byte[] getCoilStatus() {
            return values;
        }
    }
}
