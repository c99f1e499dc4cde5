/*
 * Writes read-request parameters: a function byte, an item-count byte, then each address block in
 * list order through AddressBlockWriter.
 */
package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.AddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.S7ReadRequestParameters;

import java.nio.ByteBuffer;

public final class S7ReadRequestParametersWriter implements Writer<S7ReadRequestParameters> {

    private final AddressBlockWriter abWriter = new AddressBlockWriter();

    @Override
    public void write(S7ReadRequestParameters toWrite, ByteBuffer buffer) {
        buffer.put(toWrite.getFunction());
        // The count byte is written as stored and is not derived from the list size.
        buffer.put(toWrite.getItemCount());
        for (AddressBlock<?> addressBlock : toWrite.getAddressBlocks()) {
            abWriter.write(addressBlock, buffer);
        }
    }
}
