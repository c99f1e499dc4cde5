/*
 * Encodes a value written to a timer address as BCD digits plus a time-base code. Only the DWORD
 * type is accepted: each other listed type throws IllegalArgumentException, and unlisted types
 * throw RuntimeException. The value is scaled down by powers of ten until it has at most three
 * digits, and the number of divisions chooses the time-base code, which goes into the upper nibble
 * of the high-order byte.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.util.BCDByteUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.structs.converters.ValueConverter;

import java.nio.ByteOrder;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class TimerValueConverter implements ValueConverter {

    private final ByteOrder order;

    public TimerValueConverter(ByteOrder order) {
        this.order = order;
    }

    @Override
    public byte[] convertValue(Variant variant, S7Address address) {
        S7DataType type = address.getS7DataType();

        switch (type) {
            case BYTE:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case WORD:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case BIT:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case CHAR:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case DINT:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case REAL:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case LINT:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case LREAL:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case STRING:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case INT:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case DATE_AND_TIME:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            case DWORD:
                // The value is coerced to a long and divided by 10 first, so the smallest step is
                // the divisor 10. Example: 12345 becomes 1234 with divisor 10, and one pass of the
                // loop gives 123 with divisor 100. Integer division drops the remainder at each
                // step. A negative value never enters the loop and is encoded as it stands.
                long millis = (Long) TypeUtilities.coerce(variant.getValue(), Long.class) / 10;
                int divisor = 10;

                // Loops until three digits remain. For 99999999 it goes 9999999, 999999, 99999,
                // 9999, 999, ending with divisor 100000.
                while (millis > 999) {
                    millis = millis / 10;
                    divisor = divisor * 10;
                }

                byte multiplierByte = getMultiplierByte(divisor);
                // After the loop the value is at most 999, so the cast to short cannot overflow
                // for non-negative input.
                short value = (short) millis;

                // The second argument is passed as-is to the BCD helper for the given byte order.
                byte[] data = BCDByteUtilities.get(order).fromShort(value, 4095);

                // The high-order byte is at index 0 in big-endian and at index 1 in little-endian,
                // so the code lands in the same logical byte either way. Shifting left by 4 puts
                // codes 0 to 3 into bits 4 and 5.
                if (order == ByteOrder.BIG_ENDIAN) {
                    data[0] |= (multiplierByte << 4);
                } else {
                    data[1] |= (multiplierByte << 4);
                }

                return data;

            default:
                throw new RuntimeException(String.format("Conversion for %s not defined.", type));
        }
    }

    /**
     * Maps the divisor to its time-base code: 10 to 0, 100 to 1, 1000 to 2 and 10000 to 3. Any
     * other divisor, such as 100000 from a very large input, falls to code 0.
     */
    private byte getMultiplierByte(int divisor) {
        switch (divisor) {
            case 10:
                return 0x00;
            case 100:
                return 0x01;
            case 1000:
                return 0x02;
            case 10000:
                return 0x03;
            default: //Just use normal timer;
                return 0x00;
        }
    }

}
