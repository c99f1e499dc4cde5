/*
 * Encodes one value block. A converter chosen for the block's address turns the value into bytes.
 * Those bytes are written after a zero return code, the unit byte and the length.
 */
package com.garvozo.xopc.drivers.siemens.structs.writers;

import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.factories.ConverterFactory;
import com.garvozo.xopc.drivers.siemens.structs.ValueBlock;
import com.garvozo.xopc.drivers.siemens.structs.converters.ValueConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ValueBlockWriter implements Writer<ValueBlock> {

    @Override
    public void write(ValueBlock toWrite, ByteBuffer buffer) {
        S7Address address = toWrite.getAddress();
        ValueBlock.ValueUnit unit = toWrite.getUnit();

        // A new big-endian factory is built on every call.
        ValueConverter converter = new ConverterFactory(ByteOrder.BIG_ENDIAN).get(address);
        byte[] value = converter.convertValue(toWrite.getValue(), address);

        buffer.put((byte) 0x00); // return code
        buffer.put(unit.byteValue());
        // This length comes from the block and not from the size of the converted array.
        buffer.putShort(toWrite.getLength());
        buffer.put(value);
    }
}
