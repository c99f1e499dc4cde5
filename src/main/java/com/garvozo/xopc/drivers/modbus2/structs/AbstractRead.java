package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * The shared body of function codes 0x01-0x04: a start address and quantity out, a byte count and bytes back.
 */
public abstract class AbstractRead {

    public abstract static class Request implements ReadRequest {
        private final FunctionCode functionCode;
        private final short startAddress;
        private final short quantity;

        protected Request(FunctionCode functionCode, short startAddress, short quantity) {
            this.functionCode = functionCode;
            this.startAddress = startAddress;
            this.quantity = quantity;
        }

        @Override
        public FunctionCode getFunctionCode() {
            return functionCode;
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

    public abstract static class Response {
        private final FunctionCode functionCode;
        private final byte byteCount;
        protected final byte[] values;

        protected Response(FunctionCode functionCode, byte byteCount, byte[] values) {
            this.functionCode = functionCode;
            this.byteCount = byteCount;
            this.values = values;
        }

        public FunctionCode getFunctionCode() {
            return functionCode;
        }

        public byte getByteCount() {
            return byteCount;
        }
    }
}
