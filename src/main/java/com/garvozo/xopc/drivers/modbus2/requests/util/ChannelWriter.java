/*
 * Sink that takes one or more byte buffers to write to a channel.
 */
package com.garvozo.xopc.drivers.modbus2.requests.util;

import java.nio.ByteBuffer;

public interface ChannelWriter {

    void writeToChannel(ByteBuffer... bufs);

}
