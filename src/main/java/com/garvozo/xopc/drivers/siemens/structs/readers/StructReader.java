/*
 * Contract for decoding a T from a ByteBuffer, with or without an int offset; a failure raises
 * ReadException.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.util.ReadException;

import java.nio.ByteBuffer;

public interface StructReader<T> {

    T read(ByteBuffer buffer) throws ReadException;

    T read(ByteBuffer buffer, int offset) throws ReadException;

}
