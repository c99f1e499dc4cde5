package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * Function code 0x06, WriteSingleRegister: the response echoes the request.
 */
public class WriteSingleRegister {

    public static class Request implements HasLength {
        private final short registerAddress;
        private final short registerValue;

        public Request(short registerAddress, short registerValue) {
            this.registerAddress = registerAddress;
            this.registerValue = registerValue;
        }

        public FunctionCode getFunctionCode() {
            return FunctionCode.WriteSingleRegister;
        }

        public short getRegisterAddress() {
            return registerAddress;
        }

        public short getRegisterValue() {
            return registerValue;
        }

        @Override
        public int length() {
            return 5;
        }
    }

    public static class Response {
        private final FunctionCode functionCode;
        private final short registerAddress;
        private final short registerValue;

        public Response(FunctionCode functionCode, short registerAddress, short registerValue) {
            this.functionCode = functionCode;
            this.registerAddress = registerAddress;
            this.registerValue = registerValue;
        }

        public FunctionCode getFunctionCode() {
            return functionCode;
        }

        public short getRegisterAddress() {
            return registerAddress;
        }

        public short getRegisterValue() {
            return registerValue;
        }
    }
}
