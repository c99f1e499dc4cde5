/*
 * Chooses the ValueBlock that wraps a value and its address for a write. The choice follows the
 * memory area and, for the four plain areas, the data type too. Counters and timers get dedicated
 * blocks, and any other area throws a RuntimeException.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7Area;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.structs.BitWriteValueBlock;
import com.garvozo.xopc.drivers.siemens.structs.CounterValueBlock;
import com.garvozo.xopc.drivers.siemens.structs.DefaultValueBlock;
import com.garvozo.xopc.drivers.siemens.structs.TimerValueBlock;
import com.garvozo.xopc.drivers.siemens.structs.ValueBlock;

import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class ValueBlockFactory {

    public static ValueBlock get(Variant value, S7Address address) {
        S7Area area = address.getArea();
        switch (area) {
            case INPUTS:
            case OUTPUTS:
            case FLAGS:
            case DATA_BLOCKS:
                // Within the plain areas, a BIT address takes BitWriteValueBlock while every other
                // data type uses the default block, so bit writes are built differently from
                // byte-aligned ones.
                if (address.getS7DataType() == S7DataType.BIT) {
                    return new BitWriteValueBlock(value, address);
                } else {
                    return new DefaultValueBlock(value, address);
                }
            case COUNTERS:
                return new CounterValueBlock(value, address);
            case TIMERS:
                return new TimerValueBlock(value, address);
            default:
                throw new RuntimeException(String.format("No ValueBlock defined for area %s.", area));
        }
    }

}
