package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * Function code 0x05, WriteSingleCoil: the response echoes the request.
 */
public class WriteSingleCoil {

    public static class Request implements HasLength {
        private final short outputAddress;
        private final short outputValue;

        public Request(short outputAddress, short outputValue) {
            this.outputAddress = outputAddress;
            this.outputValue = outputValue;
        }

        public FunctionCode getFunctionCode() {
            return FunctionCode.WriteSingleCoil;
        }

        public short getOutputAddress() {
            return outputAddress;
        }

        public short getOutputValue() {
            return outputValue;
        }

        @Override
        public int length() {
            return 5;
        }
    }

    public static class Response {
        private final FunctionCode functionCode;
        private final short outputAddress;
        private final short outputValue;

        public Response(FunctionCode functionCode, short outputAddress, short outputValue) {
            this.functionCode = functionCode;
            this.outputAddress = outputAddress;
            this.outputValue = outputValue;
        }

        public FunctionCode getFunctionCode() {
            return functionCode;
        }

        public short getOutputAddress() {
            return outputAddress;
        }

        public short getOutputValue() {
            return outputValue;
        }
    }
}
