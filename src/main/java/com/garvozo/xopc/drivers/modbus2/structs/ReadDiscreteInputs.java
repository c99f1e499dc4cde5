package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * Function code 0x02, ReadDiscreteInputs.
 */
public class ReadDiscreteInputs extends AbstractRead {

    public static class Request extends AbstractRead.Request {
        public Request(short startAddress, short quantity) {
            super(FunctionCode.ReadDiscreteInputs, startAddress, quantity);
        }
    }

    public static class Response extends AbstractRead.Response {
        public Response(FunctionCode functionCode, byte byteCount, byte[] inputStatus) {
            super(functionCode, byteCount, inputStatus);
        }

        public byte[] getInputStatus() {
            return values;
        }
    }
}
