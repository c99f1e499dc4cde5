/*
 * Decoded function byte and item count of a write reply.
 */
package com.garvozo.xopc.drivers.siemens.structs;

public class S7WriteResponseParameters {

    private final byte function;
    private final byte itemCount;

    public S7WriteResponseParameters(byte function, byte itemCount) {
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
