package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * The shared body of function codes 0x0F and 0x10: packed values out, the start address and quantity echoed back.
 */
public abstract class AbstractWriteMultiple {

    public abstract static class Request implements HasLength {
        private final FunctionCode functionCode;
        private final short startAddress;
        private final short quantity;
        private final byte[] values;

        /**
         * @param values the packed values; their length is the request's byte count.
         */
        protected Request(FunctionCode functionCode, short startAddress, short quantity, byte[] values) {
            this.functionCode = functionCode;
            this.startAddress = startAddress;
            this.quantity = quantity;
            this.values = values;
        }

        public FunctionCode getFunctionCode() {
            return functionCode;
        }

        public short getStartAddress() {
            return startAddress;
        }

        public short getQuantity() {
            return quantity;
        }

        public byte getByteCount() {
            return (byte) values.length;
        }

        public byte[] getValues() {
            return values;
        }

        @Override
        public int length() {
            return 6 + values.length;
        }
    }

    public static class Response {
        private final FunctionCode functionCode;
        private final short startAddress;
        private final short quantity;

        public Response(FunctionCode functionCode, short startAddress, short quantity) {
            this.functionCode = functionCode;
            this.startAddress = startAddress;
            this.quantity = quantity;
        }

        public FunctionCode getFunctionCode() {
            return functionCode;
        }

        public short getStartAddress() {
            return startAddress;
        }

        public short getQuantity() {
            return quantity;
        }
    }
}
