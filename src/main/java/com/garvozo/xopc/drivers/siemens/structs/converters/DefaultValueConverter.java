/*
 * Encodes a value to be written into the bytes for an S7 address, choosing the encoding from the
 * address's S7 data type. Multi-byte numeric types use the byte order given at construction. Null
 * date-and-time and null string values are replaced by defaults rather than rejected.
 */
package com.garvozo.xopc.drivers.siemens.structs.converters;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.util.S7ByteUtilities;

import java.nio.ByteOrder;
import java.time.ZoneId;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class DefaultValueConverter implements ValueConverter {

    private final ByteOrder order;

    public DefaultValueConverter(ByteOrder order) {
        this.order = order;
    }

    @Override
    public byte[] convertValue(Variant variant, S7Address address) {
        S7DataType type = address.getS7DataType();
        switch (type) {
            case BIT: return S7ByteUtilities.getBitBytes(variant);
            case BYTE:
            case CHAR: return S7ByteUtilities.getByteBytes(variant);
            case WORD:
            case INT:
            case DINT:
            case DWORD:
            case REAL:
            case LREAL:
            // All multi-byte numeric types go through one helper that receives both the address
            // and the configured byte order.
            case LINT: return S7ByteUtilities.getBytesFromVariant(address, variant, order);
            case DATE_AND_TIME: {
                DateTime dt;
                if (variant.isNotNull()) {
                    dt = TypeUtilities.coerceGeneric(variant.getValue(), DateTime.class);
                } else {
                    // A null value is written as the minimum date and time, read as local time in
                    // the system default zone, so the stored instant depends on the host's zone.
                    dt = new DateTime(S7ByteUtilities.DATE_AND_TIME_MIN.atZone(ZoneId.systemDefault()).toInstant());
                }
                return S7ByteUtilities.getDateAndTimeBytes(dt);
            }
            case STRING: {
                String s = TypeUtilities.toString(variant.getValue());
                // A null string becomes empty, so the helper never receives null.
                return S7ByteUtilities.getStringBytes(address, s == null ? "" : s);
            }
            default:
                // Any type not listed above fails with an unchecked exception before any bytes are
                // produced.
                throw new RuntimeException(String.format("Conversion for %s not defined.", type));
        }
    }


}
