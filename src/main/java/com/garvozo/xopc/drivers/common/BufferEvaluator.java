/*
 * A callback handed a ByteBuf to examine; AbstractSocketListener keeps one for its subclasses.
 */
package com.garvozo.xopc.drivers.common;

import io.netty.buffer.ByteBuf;

public interface BufferEvaluator {
    void evaluateBuffer(ByteBuf buffer);
}
