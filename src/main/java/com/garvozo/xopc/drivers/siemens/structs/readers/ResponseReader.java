/*
 * Reads a complete response of type T from a buffer, failing with ReadException or, for a reported
 * device error, S7Exception.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.util.ReadException;
import com.garvozo.xopc.drivers.siemens.util.S7Exception;

import java.nio.ByteBuffer;

public interface ResponseReader<T> {

    T read(ByteBuffer buffer) throws ReadException, S7Exception;

    T read(ByteBuffer buffer, int position) throws ReadException, S7Exception;

}
