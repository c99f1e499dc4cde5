/*
 * Immutable holder for the four fields of a Modbus TCP MBAP header, as built by MbapHeaderReader;
 * the getters return each field exactly as it was stored.
 */
package com.garvozo.xopc.drivers.modbus2.structs;

public class MbapHeader {

    /**
     * Expected protocol identifier; the constructor stores any protocolId it is given without
     * comparing it to this.
     */
    public static final short MODBUS_PROTOCOL_ID = 0x0000;
    public static final int HEADER_LENGTH = 7;      // 2 (trans) + 2 (proto) + 2 (length) + 1 (unit)

    private final short transactionId;
    private final short protocolId;
    /**
     * Stored as a signed short, so a header length above 32767 is returned as a negative number.
     */
    private final short length;
    private final byte unitId;

    public MbapHeader(short transactionId, short protocolId, short length, byte unitId) {
        this.transactionId = transactionId;
        this.protocolId = protocolId;
        this.length = length;
        this.unitId = unitId;
    }

    public short getTransactionId() {
        return this.transactionId;
    }

    public short getProtocolId() {
        return this.protocolId;
    }

    public short getLength() {
        return this.length;
    }

    public byte getUnitId() {
        return unitId;
    }

}
