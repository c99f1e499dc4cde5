/*
 * Turns an OPC UA Variant into the bytes written to an S7 address, choosing the encoding from the
 * address's S7 data type. Bits and bytes become one byte via S7ByteUtilities, numeric types use
 * UAByteUtilities with the configured byte order, and strings are made into text, then laid out
 * with max-length and actual-length header bytes.
 */
package com.garvozo.xopc.drivers.siemens.structs.converters;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.util.UAByteUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.util.S7ByteUtilities;

import java.nio.ByteOrder;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * Converts values into their byte form for the standard {@link S7DataType}s.
 */
public class DefaultValueConverter implements ValueConverter {

    /**
     * Only the INT through REAL cases use this order.
     */
    private final ByteOrder order;

    public DefaultValueConverter(ByteOrder order) {
        this.order = order;
    }

    @Override
    public byte[] convertValue(Variant variant, S7Address address) {
        S7DataType type = address.getS7DataType();
        switch(type) {
            case BIT:
                return S7ByteUtilities.getBitBytes(variant);
            // BYTE falls through to CHAR, so both encode as one byte.
            case BYTE:

            case CHAR:
                return S7ByteUtilities.getByteBytes(variant);
            case INT:
            case WORD:
            case DINT:
            case DWORD:
            case REAL:
                return UAByteUtilities.fromVariant(variant, order);
            case STRING:
                String s = TypeUtilities.toString(variant.getValue());
                return S7ByteUtilities.getStringBytes(address, s);
            // Any other data type throws rather than returning empty bytes.
            default:
                throw new RuntimeException(String.format("Conversion for %s not defined.", type));
        }
    }
}
