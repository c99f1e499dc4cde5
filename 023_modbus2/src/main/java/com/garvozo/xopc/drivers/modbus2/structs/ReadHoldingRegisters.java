package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * Function code 0x03, ReadHoldingRegisters.
 */
public class ReadHoldingRegisters {

    public static class Request implements ReadRequest {
        private final short startAddress;
        private final short quantity;

        public Request(short startAddress, short quantity) {
            this.startAddress = startAddress;
            this.quantity = quantity;
        }

        @Override
        public FunctionCode getFunctionCode() {
            return FunctionCode.ReadHoldingRegisters;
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
        private final byte[] registerValues;

        public Response(FunctionCode functionCode, byte byteCount, byte[] registerValues) {
            this.functionCode = functionCode;
            this.byteCount = byteCount;
            this.registerValues = registerValues;
        }

        public FunctionCode getFunctionCode() {
            return functionCode;
        }

        public byte getByteCount() {
            return byteCount;
        }

        public byte[] getRegisterValues() {
            return registerValues;
        }
    }
}
