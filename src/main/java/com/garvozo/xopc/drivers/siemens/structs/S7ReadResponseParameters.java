/*
 * Decoded function byte and item count of a read reply.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public final class S7ReadResponseParameters {

    private final byte function;
    private final byte itemCount;

    public S7ReadResponseParameters(byte function, byte itemCount) {
        this.function = function;
        this.itemCount = itemCount;
    }

    public byte getFunction() {
        return function;
    }

    public byte getItemCount() {
        return itemCount;
    }

    public int length() {
        // One byte each for function and item count.
        return 2;
    }

}
