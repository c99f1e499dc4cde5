package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * Function code 0x02, ReadDiscreteInputs.
 */
public class ReadDiscreteInputs {

    public static class Request implements ReadRequest {
        private final short startAddress;
        private final short quantity;

        public Request(short startAddress, short quantity) {
            this.startAddress = startAddress;
            this.quantity = quantity;
        }

        @Override
        public FunctionCode getFunctionCode() {
            return FunctionCode.ReadDiscreteInputs;
        }

        @Override
        public short getStartAddress() {
            return startAddress;
        }

        @Override
        public short getQuantity() {
            return quantity;
        }

        @Override
        public int length() {
            return 5;
        }
    }

    public static class Response {
        private final FunctionCode functionCode;
        private final byte byteCount;
        private final byte[] inputStatus;

        public Response(FunctionCode functionCode, byte byteCount, byte[] inputStatus) {
            this.functionCode = functionCode;
            this.byteCount = byteCount;
            this.inputStatus = inputStatus;
        }

        public FunctionCode getFunctionCode() {
            return functionCode;
        }

        public byte getByteCount() {
            return byteCount;
        }

        public byte[] getInputStatus() {
            return inputStatus;
        }
    }
}
