/*
 * Maps internal indicator addresses such as "IIN2.3", written as IIN plus an octet and a bit, to
 * InternalIndicator values. A full item address is first cut by parseIndicatorAddress to the text
 * after "Internal Indicators:". That text is then looked up with getIndicator or getIndicatorName,
 * and an unknown key gives an empty Optional.
 */
package com.garvozo.xopc.drivers.dnp3.addressing;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.garvozo.dnp3.InternalIndicator;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class MetaAddress {

    private static final Map<String, InternalIndicator> IIN_ADDRESS_MAP = ImmutableMap.<String, InternalIndicator>builder()
        .put("IIN1.0", InternalIndicator.BROADCAST)
        .put("IIN1.1", InternalIndicator.CLASS_1_EVENTS)
        .put("IIN1.2", InternalIndicator.CLASS_2_EVENTS)
        .put("IIN1.3", InternalIndicator.CLASS_3_EVENTS)
        .put("IIN1.4", InternalIndicator.NEED_TIME)
        .put("IIN1.5", InternalIndicator.LOCAL_CONTROL)
        .put("IIN1.6", InternalIndicator.DEVICE_TROUBLE)
        .put("IIN1.7", InternalIndicator.DEVICE_RESTART)
        .put("IIN2.0", InternalIndicator.NO_FUNC_CODE_SUPPORT)
        .put("IIN2.1", InternalIndicator.OBJECT_UNKNOWN)
        .put("IIN2.2", InternalIndicator.PARAMETER_ERROR)
        .put("IIN2.3", InternalIndicator.EVENT_BUFFER_OVERFLOW)
        .put("IIN2.4", InternalIndicator.ALREADY_EXECUTING)
        .put("IIN2.5", InternalIndicator.CONFIG_CORRUPT)
        .build();
    /**
     * ImmutableMap keeps insertion order, so this list runs from IIN1.0 to IIN2.5. It is a
     * separate mutable ArrayList built from the key set.
     */
    public static final List<String> IIN_ADDRESSES = Lists.newArrayList(IIN_ADDRESS_MAP.keySet());

    public static Optional<InternalIndicator> getIndicator(String address) {
        return Optional.ofNullable(IIN_ADDRESS_MAP.get(address));
    }

    /**
     * Returns the enum constant name; for example, "IIN1.4" gives "NEED_TIME".
     */
    public static Optional<String> getIndicatorName(String address) {
        if (IIN_ADDRESS_MAP.containsKey(address)) {
            return Optional.of(IIN_ADDRESS_MAP.get(address).name());
        }
        return Optional.empty();
    }

    public static Optional<String> parseIndicatorAddress(String address) {
        return Optional.ofNullable(StringUtils.substringAfter(address, "Internal Indicators:"));
    }
}
