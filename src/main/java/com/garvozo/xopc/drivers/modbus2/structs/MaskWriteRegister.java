package com.garvozo.xopc.drivers.modbus2.structs;

/**
 * Function code 0x16, Mask Write Register: register = (register AND andMask) OR (orMask AND NOT andMask).
 */
public class MaskWriteRegister {

    public static class Request implements HasLength {
        private final short referenceAddress;
        private final short andMask;
        private final short orMask;

        public Request(short referenceAddress, short andMask, short orMask) {
            this.referenceAddress = referenceAddress;
            this.andMask = andMask;
            this.orMask = orMask;
        }

        public FunctionCode getFunctionCode() {
            return FunctionCode.MaskWriteRegister;
        }

        public short getReferenceAddress() {
            return referenceAddress;
        }

        public short getAndMask() {
            return andMask;
        }

        public short getOrMask() {
            return orMask;
        }

        @Override
        public int length() {
            return 7;
        }
    }
}
