package com.garvozo.xopc.drivers.modbus2.requests.util;

/**
 * The span of one read request, in the addresses as written (before any zero-based offset): the first address and
 * the number of coils, inputs or registers read.
 */
public class RequestOffsets {

    private final int startAddress;
    private final int length;

    public RequestOffsets(int startAddress, int length) {
        this.startAddress = startAddress;
        this.length = length;
    }

    public int getStartAddress() {
        return startAddress;
    }

    public int getLength() {
        return length;
    }
}
