package com.garvozo.xopc.drivers.siemens.structs.converters;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.util.BCDByteUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;

import java.nio.ByteOrder;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * Converts a value to be written to a counter. Counters are written in BCD rather than plain
 * binary, using the byte order given to the constructor.
 */
public class CounterValueConverter implements ValueConverter {

    private final ByteOrder order;

    /**
     * This data is read and written in BCD format - both reading and writing require the value
     * to be converted to BCD and then back to binary.
     */
    public CounterValueConverter(ByteOrder order) {
        this.order = order;
    }

    @Override
    public byte[] convertValue(Variant variant, S7Address address) {
        S7DataType type = address.getS7DataType();
        switch (type) {
            case WORD: {
                short value = (Short) TypeUtilities.coerce(variant.getValue(), Short.class);

                return BCDByteUtilities.get(order).fromShort(value, 0xFFF);
            }
            default: throw new IllegalArgumentException(String.format("Cannot write type %s to counter.", type));
        }
    }
}
