/*
 * Decodes one read item's value from the raw bytes of a block read, dispatching on the address's
 * S7 data type. Bits and fixed-size numeric types go through the generic byte helpers with the
 * configured byte order. Date-and-time and string values use S7-specific decoders that take no
 * order. Shared big-endian and little-endian instances are handed out by get.
 */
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

public class DefaultValueExtractor implements ValueExtractor {


    /**
     * One instance per byte order; each holds only its order field.
     */
    private static final DefaultValueExtractor BE = new DefaultValueExtractor(ByteOrder.BIG_ENDIAN);
    private static final DefaultValueExtractor LE = new DefaultValueExtractor(ByteOrder.LITTLE_ENDIAN);

    private final ByteOrder order;

    public static ValueExtractor get(ByteOrder order) {
        // Any order other than big-endian, including null, yields the little-endian instance.
        return order == ByteOrder.BIG_ENDIAN ? BE : LE;
    }

    public DefaultValueExtractor(ByteOrder order) {
        this.order = order;
    }

    @Override
    public DataValue extractValue(AddressBlock<?> block, ReadResult result, ReadItem item) {
        S7Address address = (S7Address) item.getAddressObject();
        S7DataType dataType = address.getS7DataType();

        int offsetInBlock = address.getAddress() - block.getStartAddress() / 8;

        DataValue value;
        switch (dataType) {
            case BIT:
                // Bits also pass the address's bit number to the helper, along with the byte
                // offset.
                value = UAByteUtilities.getDataValueForBit(result.getData(), offsetInBlock, order, address.getDataType(), address.getBit());
                break;
            case BYTE:
            case CHAR:
            case WORD:
            case INT:
            case DINT:
            case DWORD:
            case REAL:
            case LREAL:
            case LINT: {
                // These types are decoded by the address's general data type rather than its S7
                // type, so the S7 type only chooses this branch.
                value = UAByteUtilities.getDataValue(result.getData(), offsetInBlock, order, address.getDataType());
                break;
            }
            case DATE_AND_TIME:
                // Date-and-time and string decoding take no byte order, so the same bytes give the
                // same value in both instances.
                value = S7ByteUtilities.getDateAndTimeDataValue(result.getData(), offsetInBlock);

                break;
            case STRING:
                value = S7ByteUtilities.getS7StringDataValue(result.getData(), offsetInBlock);
                break;
            // Types with no branch fail with an unchecked exception instead of returning a null
            // value.
            default: throw new RuntimeException(String.format("Value extraction for %s is not defined.", dataType));
        }
        return value;
    }
}
