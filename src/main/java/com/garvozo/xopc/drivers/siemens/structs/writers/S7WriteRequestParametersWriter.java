/*
 * Writes write-request parameters: a function byte, an item-count byte, then every address block
 * in list order through a shared AddressBlockWriter. The layout is the same one used for read
 * requests.
 */
package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.AddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.S7WriteRequestParameters;

import java.nio.ByteBuffer;

public class S7WriteRequestParametersWriter implements Writer<S7WriteRequestParameters> {

    private static final AddressBlockWriter blockWriter = new AddressBlockWriter();

    @Override
    public void write(S7WriteRequestParameters toWrite, ByteBuffer buffer) {
        buffer.put(toWrite.getFunction());
        // The count is written as stored, independent of the list size.
        buffer.put(toWrite.getItemCount());

        for (AddressBlock<?> block : toWrite.getAddressBlocks()) {
            blockWriter.write(block, buffer);
        }
    }
}
