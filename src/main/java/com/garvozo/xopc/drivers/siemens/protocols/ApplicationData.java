/*
 * Payload that reports its byte length and writes itself into a supplied buffer, in the form
 * ProtocolStack.transmit accepts.
 */
package com.garvozo.xopc.drivers.siemens.protocols;

import java.nio.ByteBuffer;

public interface ApplicationData {
    public int length();

    public void write(ByteBuffer buffer);
}
