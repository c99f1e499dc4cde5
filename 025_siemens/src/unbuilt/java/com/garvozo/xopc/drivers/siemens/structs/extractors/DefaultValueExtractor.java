package com.garvozo.xopc.drivers.siemens.structs.extractors;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.util.UAByteUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.structs.AddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.ReadResult;
import com.garvozo.xopc.drivers.siemens.util.S7ByteUtilities;

import java.nio.ByteOrder;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * Default implementation of {@link ValueExtractor} which handles the standard
 * {@link S7DataType}s.
 */
public class DefaultValueExtractor implements ValueExtractor {

    private final ByteOrder order;

    /**
     * Convenient way to get a pre-configured {@link DefaultValueExtractor} instance
     * based on the byte order that it should use.
     * @param order Big Endian or Little Endian.
     * @return {@link DefaultValueExtractor} ready to be used.
     */
    public static ValueExtractor get(ByteOrder order) {
        // Any order other than BIG_ENDIAN, including null, yields the little-endian instance.
        return order == ByteOrder.BIG_ENDIAN ? BE : LE;
    }

    /**
     * The only state is the final byte order, so one shared instance per order serves every
     * caller.
     */
    private static final DefaultValueExtractor
            BE = new DefaultValueExtractor(ByteOrder.BIG_ENDIAN),
            LE = new DefaultValueExtractor(ByteOrder.LITTLE_ENDIAN);

    /**
     * Create a new {@link DefaultValueExtractor}.
     * @param order Big Endian or Little Endian.
     */
    public DefaultValueExtractor(ByteOrder order) {
        this.order = order;
    }

    @Override
    public DataValue extractValue(AddressBlock<?> block, ReadResult result, ReadItem item) {
        S7Address address = (S7Address)item.getAddressObject();
        S7DataType dataType = address.getS7DataType();
        // The block start is a bit address and the item address is a byte address, so the start is
        // divided by 8 first. Example: start bit 80 (byte 10) and item byte 14 give offset 4 into
        // the read data.
        int offsetInBlock = address.getAddress() - (block.getStartAddress() / 8);
        DataValue value = null;
        switch(dataType) {
            case BIT:
                // Bits need the bit index as well as the byte offset to pick one bit out of the
                // byte.
                value = UAByteUtilities.getDataValueForBit(result.getData(), offsetInBlock, order, address.getDataType(), address.getBit());
                break;
            case STRING:
                // Strings are read big-endian from their own two-byte header, whatever the
                // configured order.
                value = S7ByteUtilities.getS7StringDataValue(result.getData(), offsetInBlock);
                break;
            case BYTE:
            case CHAR:
            case INT:
            case WORD:
            case DINT:
            case DWORD:
            case REAL:
                // Order only affects these fixed-width types; BYTE and CHAR are single bytes.
                value = UAByteUtilities.getDataValue(result.getData(), offsetInBlock, order, address.getDataType());
                break;
            default:
                throw new RuntimeException(String.format("Value extraction for %s is not defined.", dataType));
        }
        return value;
    }
}
