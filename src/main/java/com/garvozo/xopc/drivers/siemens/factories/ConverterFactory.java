/*
 * Chooses a ValueConverter from the memory area of an address. Inputs, outputs, flags and data
 * blocks share the default converter, while counters and timers get dedicated ones. Each call
 * builds a new converter bound to the byte order fixed at construction, and any other area throws.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7Area;
import com.garvozo.xopc.drivers.siemens.structs.converters.CounterValueConverter;
import com.garvozo.xopc.drivers.siemens.structs.converters.DefaultValueConverter;
import com.garvozo.xopc.drivers.siemens.structs.converters.ValueConverter;

import java.nio.ByteOrder;

public class ConverterFactory {

    private final ByteOrder order;

    public ConverterFactory(ByteOrder order) {
        this.order = order;
    }

    public ValueConverter get(S7Address address) {
        S7Area area = address.getArea();
        switch (area) {
            case INPUTS:
            case OUTPUTS:
            case FLAGS:
            case DATA_BLOCKS:
                return new DefaultValueConverter(order);
            case COUNTERS:
                return new CounterValueConverter(order);
            case TIMERS:
                return new TimerValueConverter(order);
            default:
                // Throwing here makes an area added to S7Area without a converter fail loudly
                // instead of writing with the wrong encoding.
                throw new RuntimeException(String.format("No ValueConverter defined for area %s.", area));
        }
    }

}
