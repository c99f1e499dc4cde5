/*
 * Contract for serializing a value of type T into a caller-supplied ByteBuffer.
 */
package com.garvozo.xopc.drivers.modbus2.structs.writers;

import java.nio.ByteBuffer;

public interface Writer<T> {

    void write(T toWrite, ByteBuffer buffer);

}
