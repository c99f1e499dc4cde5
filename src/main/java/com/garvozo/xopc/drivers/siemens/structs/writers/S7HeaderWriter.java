/*
 * Writes a header in this order: protocol id 0x32, the type byte, a reserved zero short, the
 * sequence, the parameter length and the data length.
 */
package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.S7Header;
import com.garvozo.xopc.drivers.siemens.structs.S7HeaderType;

import java.nio.ByteBuffer;

public final class S7HeaderWriter implements Writer<S7Header> {

    @Override
    public void write(S7Header toWrite, ByteBuffer buffer) {
        buffer.put((byte) 0x32); // protocol id
        buffer.put(toWrite.getType());
        buffer.putShort((short) 0); // reserved
        buffer.putShort(toWrite.getSequence()); // sequence
        buffer.putShort(toWrite.getParameterLength()); // param-length
        buffer.putShort(toWrite.getDataLength()); // data-length

        // Only response-type headers get the extra two-byte error code, so a request header is two
        // bytes shorter than a response header.
        if (toWrite.getType() == S7HeaderType.RESPONSE.byteValue()) {
            buffer.putShort(toWrite.getErrorCode());
        }
    }
}
