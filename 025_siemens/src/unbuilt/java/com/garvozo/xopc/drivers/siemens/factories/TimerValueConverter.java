/*
 * Converts a value written to a timer address into the two-byte BCD timer format. The millisecond
 * count is scaled down to at most three digits, and the number of divisions by ten is stored as a
 * two-bit code in the top four bits of one byte. Only DWORD addresses are converted; the other
 * listed types are rejected as not writable to a timer.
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

    /**
     * Byte order passed to BCDByteUtilities, and also used to choose which output byte receives
     * the multiplier code.
     */
    private final ByteOrder order;

    public TimerValueConverter(ByteOrder order) {
        this.order = order;
    }

    @Override
    public byte[] convertValue(Variant variant, S7Address address) {
        S7DataType type = address.getS7DataType();

        switch (type) {
            case DWORD:
                long milliseconds = (Long) TypeUtilities.coerce(variant.getValue(), Long.class);
                // Example: 25000 ms becomes 2500 here, then one pass of the loop gives 250 with
                // multiplier 100, which maps to code 0b01.
                milliseconds /= 10;
                int multiplier = 10;
                while (milliseconds > 999) {
                    milliseconds /= 10;
                    multiplier *= 10;
                }
                byte multiplierByte = getMultiplierByte(multiplier);

                short value = (short)milliseconds;
                byte[] bs = BCDByteUtilities.get(order).fromShort(value, 0xFFF);

                // The multiplier code is shifted left four bits and ORed into bs[0] for big-endian
                // order and into bs[1] otherwise.
                if (order == ByteOrder.BIG_ENDIAN) {
                    bs[0] |= (multiplierByte << 4);
                } else {
                    bs[1] |= (multiplierByte << 4);
                }
                return bs;

            case BIT:
            case BYTE:
            case CHAR:
            case DINT:
            case INT:
            case REAL:
            case STRING:
            case WORD:
                throw new IllegalArgumentException(String.format("Cannot write type %s to timer.", type));

            // Any type not named above fails with a RuntimeException rather than an
            // IllegalArgumentException.
            default:
                throw new RuntimeException(String.format("Conversion for %s not defined.", type));
        }
    }

    private byte getMultiplierByte(int multiplier) {
        // Maps 10, 100, 1000 and 10000 to codes 0b00 to 0b11; any other value falls back to 0b00.
        switch (multiplier) {
            case 10:
                return 0b00;
            case 100:
                return 0b01;
            case 1000:
                return 0b10;
            case 10000:
                return 0b11;
            default:
                return 0b00;
        }
    }
}
