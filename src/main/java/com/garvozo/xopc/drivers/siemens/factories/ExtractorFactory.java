/*
 * Picks a ValueExtractor for an address's memory area, mirroring ConverterFactory. The four plain
 * areas use the default extractor, while counters and timers use their own. The byte order is
 * supplied on each call rather than stored, and an unmatched area throws a RuntimeException.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.structs.extractors.CounterValueExtractor;
import com.garvozo.xopc.drivers.siemens.structs.extractors.DefaultValueExtractor;
import com.garvozo.xopc.drivers.siemens.structs.extractors.TimerValueExtractor;
import com.garvozo.xopc.drivers.siemens.structs.extractors.ValueExtractor;

import java.nio.ByteOrder;

public class ExtractorFactory {

    public static ValueExtractor get(S7Address address, ByteOrder order) {
        switch (address.getArea()) {
            case INPUTS:
            case OUTPUTS:
            case FLAGS:
            case DATA_BLOCKS:
                return DefaultValueExtractor.get(order);
            case COUNTERS:
                return CounterValueExtractor.get(order);
            case TIMERS:
                return TimerValueExtractor.get(order);
            default:
                throw new RuntimeException(String.format("No ValueExtractor for area %s defined.", address.getArea()));
        }
    }

}
