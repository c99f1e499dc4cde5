/*
 * A callback that receives one payload both as a byte array and as a string.
 */
package com.garvozo.xopc.drivers.common;

public interface PayloadHandler {
    void handlePayload(byte[] payload, String asciiPayload);
}
