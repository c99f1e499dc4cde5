/*
 * Decodes a four-byte TPKT header. The version and reserved bytes are read and discarded, and only
 * the two-byte message length is kept. The tracker is given each field's name before that field is
 * read.
 */
package com.garvozo.xopc.drivers.siemens.structs.readers;

import com.garvozo.xopc.drivers.siemens.structs.TPKT;
import com.garvozo.xopc.drivers.siemens.util.ReadException;

import java.nio.ByteBuffer;

public class TPKTReader extends AbstractStructReader<TPKT> {

    private static final String VERSION_FIELD = "Version";
    private static final String RESERVED_FIELD = "Reserved";
    private static final String MESSAGE_LENGTH_FIELD = "Message Length";

    @Override
    public TPKT readFields(ByteBuffer buffer, FieldTracker tracker) throws ReadException {
        tracker.setFieldName(VERSION_FIELD);
        buffer.get(); // Version
        tracker.setFieldName(RESERVED_FIELD);
        buffer.get(); // Reserved
        tracker.setFieldName(MESSAGE_LENGTH_FIELD);
        // getShort follows the buffer's byte order, and lengths above 32767 come out negative.
        short messageLength = buffer.getShort();

        return new TPKT(messageLength);
    }
}
