/*
 * Encodes an address block as a header, a length-unit byte, a length short, a block-number short,
 * an area byte and a three-byte start address.
 */
package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.structs.AddressBlock;

import java.nio.ByteBuffer;

public final class AddressBlockWriter implements Writer<AddressBlock<?>> {

    @Override
    public void write(AddressBlock<?> toWrite, ByteBuffer buffer) {
        buffer.put(AddressBlock.HEADER);
        buffer.put(toWrite.getLengthUnit().byteValue());
        buffer.putShort((short) toWrite.getLength());
        buffer.putShort((short) toWrite.getBlockNumber());
        buffer.put(toWrite.getArea().getByte());

        // Shifts of 16, 8 and 0 bits write the low three bytes with the most significant first, so
        // 0x012345 becomes 01 23 45. Any higher bits are dropped.
        int address = toWrite.getStartAddress();
        buffer.put((byte) ((address >> 4 * 4) & 0xFF));
        buffer.put((byte) ((address >> 2 * 4) & 0xFF));
        buffer.put((byte) ((address >> 0 * 4) & 0xFF));
    }
}
