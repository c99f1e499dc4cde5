/*
 * Writes the data section of a write request by writing the value blocks one after another.
 */
package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.S7WriteRequestData;
import com.garvozo.xopc.drivers.siemens.structs.ValueBlock;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class S7WriteRequestDataWriter implements Writer<S7WriteRequestData> {

    private static final ValueBlockWriter blockWriter = new ValueBlockWriter();

    @Override
    public void write(S7WriteRequestData toWrite, ByteBuffer buffer) {
        Iterator<ValueBlock> iter = toWrite.getValueBlocks().iterator();
        while (iter.hasNext()) {
            ValueBlock block = iter.next();
            blockWriter.write(block, buffer);

            // A zero pad byte follows each block that reports padding is required, except the last
            // block, so the section never ends with a pad byte.
            if (iter.hasNext() && block.isPaddingRequired()) {
                buffer.put((byte) 0x00);
            }
        }
    }
}
