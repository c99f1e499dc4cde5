/*
 * Decodes counter values from a block read. Each counter takes two bytes, and the item's offset is
 * found from its counter number relative to the block start. The two BCD bytes are then turned
 * into an unsigned 16-bit value, and only the WORD type is accepted.
 */
package com.garvozo.xopc.drivers.siemens.structs.extractors;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.util.BCDByteUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.structs.AddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.ReadResult;

import java.nio.ByteOrder;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class CounterValueExtractor implements ValueExtractor {
    /**
     * Shared instances for the two byte orders; get hands out one of these instead of allocating.
     */
    private static final CounterValueExtractor BE = new CounterValueExtractor(ByteOrder.BIG_ENDIAN);
    private static final CounterValueExtractor LE = new CounterValueExtractor(ByteOrder.LITTLE_ENDIAN);

    private final ByteOrder order;

    public static ValueExtractor get(ByteOrder order) {
        // Any order other than big-endian, including null, gets the little-endian instance.
        return order == ByteOrder.BIG_ENDIAN ? BE : LE;
    }

    public CounterValueExtractor(ByteOrder order) {
        this.order = order;
    }

    @Override
    public DataValue extractValue(AddressBlock<?> block, ReadResult result, ReadItem item) {
        S7Address address = (S7Address) item.getAddressObject();
        S7DataType dataType = address.getS7DataType();

        // each counter occupies two bytes
        int offsetInBlock = (address.getAddress() - block.getStartAddress()) * 2;

        DataValue value = null;
        switch (dataType) {
            case WORD: {
                short bcd = BCDByteUtilities.get(order).getShort(result.getData(), offsetInBlock, 0xFFF);
                // The decoded short is wrapped as a UShort, so the value is exposed as unsigned.
                Variant v = new Variant(Unsigned.ushort(bcd));
                value = new DataValue(v);
                break;
            }
            default: throw new IllegalArgumentException(String.format("%s is not an allowed data type for counters.", dataType));
        }
        return value;
    }
}
