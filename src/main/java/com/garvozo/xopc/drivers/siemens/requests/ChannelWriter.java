/*
 * Sink to which each request hands its flipped packet buffer for sending.
 */
package com.garvozo.xopc.drivers.siemens.requests;

import java.nio.ByteBuffer;

public interface ChannelWriter {
    public void writeToChannel(ByteBuffer... bufArray);
}
