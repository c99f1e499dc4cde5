/*
 * Contract for lending ByteBuffers of a requested capacity and taking them back for reuse.
 */
package com.garvozo.xopc.drivers.siemens.util;

import java.nio.ByteBuffer;

public interface ByteBufferPool {
    ByteBuffer take(int capacity);

    void give(ByteBuffer buffer);
}
