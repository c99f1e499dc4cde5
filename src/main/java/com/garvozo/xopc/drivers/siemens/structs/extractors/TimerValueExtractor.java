/*
 * Decodes an S7 timer from a block read into a DataValue holding an unsigned integer. The timer's
 * byte offset is its address distance from the block start times two. The count is read from that
 * word as BCD, and the top nibble of the same word selects a multiplier; their product is the
 * result.
 */
package com.garvozo.xopc.drivers.siemens.structs.extractors;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.util.BCDByteUtilities;
import com.garvozo.xopc.driver.util.ByteUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.structs.AddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.ReadResult;

import java.nio.ByteOrder;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class TimerValueExtractor implements ValueExtractor {
    /**
     * Shared instances, one per byte order. get returns BE only for BIG_ENDIAN; any other order,
     * null included, yields LE.
     */
    private static final TimerValueExtractor BE = new TimerValueExtractor(ByteOrder.BIG_ENDIAN);
    private static final TimerValueExtractor LE = new TimerValueExtractor(ByteOrder.LITTLE_ENDIAN);

    private final ByteOrder order;

    public static ValueExtractor get(ByteOrder order) {
        return order == ByteOrder.BIG_ENDIAN ? BE : LE;
    }

    public TimerValueExtractor(ByteOrder order) {
        this.order = order;
    }

    @Override
    public DataValue extractValue(AddressBlock<?> block, ReadResult result, ReadItem item) {
        S7Address address = (S7Address) item.getAddressObject();
        S7DataType dataType = address.getS7DataType();
        // each timer occupies two bytes

        int offsetInBlock = (address.getAddress() - block.getStartAddress()) * 2;

        DataValue value = null;
        switch (dataType) {
            case DWORD: {
                // The 0xFFF mask passed to the BCD read appears to keep only the low twelve bits,
                // leaving out the top nibble that selects the time base.
                short count = BCDByteUtilities.get(order).getShort(result.getData(), offsetInBlock, 0xFFF);
                short word = ByteUtilities.get(order).getShort(result.getData(), offsetInBlock);

                // the top nibble selects the time base
                byte multiplierByte = (byte) ((word >>> 12) & 0xF);
                // Example: top nibble 0b0010 gives 1000, so a count of 25 yields 25000.
                int scaled = count * getMultiplier(multiplierByte);

                Variant v = new Variant(Unsigned.uint(scaled));
                value = new DataValue(v);
                break;
            }
            default:
                // Only DWORD is accepted for timers; any other type fails here rather than
                // returning a null value.
                throw new IllegalArgumentException(String.format("%s is not an allowed data type for timers.", dataType));
        }
        return value;
    }

    /**
     * Bit 3 of the nibble is ignored, so 0b1000 maps like 0b0000. Nibbles 4 to 7 and 12 to 15 fall
     * through to 1.
     */
    private int getMultiplier(byte multiplierByte) {
        switch (multiplierByte) {
            case 0b0000:
            case 0b1000:
                return 10;
            case 0b0001:
            case 0b1001:
                return 100;
            case 0b0010:
            case 0b1010:
                return 1000;
            case 0b0011:
            case 0b1011:
                return 10000;
            default:
                return 1;
        }
    }
}
