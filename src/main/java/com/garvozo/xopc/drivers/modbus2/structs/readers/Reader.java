/*
 * Generic decoder contract: read a value starting at the buffer's current position, or starting at
 * a given offset.
 */
package com.garvozo.xopc.drivers.modbus2.structs.readers;

import java.nio.ByteBuffer;

public interface Reader<T> {

    T read(ByteBuffer buffer) throws Exception;

    T read(ByteBuffer buffer, int position) throws Exception;

}
