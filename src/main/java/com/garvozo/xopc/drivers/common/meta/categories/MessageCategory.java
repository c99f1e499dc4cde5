/*
 * Groups the four message-framing settings into a non-advanced category named "Message". Each call
 * to getProperties builds a fresh list of new property objects, so the category itself holds no
 * state.
 */
package com.garvozo.xopc.drivers.common.meta.categories;

import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.drivers.common.meta.properties.FieldCount;
import com.garvozo.xopc.drivers.common.meta.properties.FieldDelimiter;
import com.garvozo.xopc.drivers.common.meta.properties.MessageDelimiter;
import com.garvozo.xopc.drivers.common.meta.properties.MessageDelimiterType;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties related to incoming/outgoing messages.
 */
public class MessageCategory implements DriverCategory {
    @Override
    public String getName() {
        return "Message";
    }

    @Override
    public List<DriverProperty> getProperties() {
        // A new list is built on every call, so a caller that adds to or removes from it does not
        // change what later callers get.
        List<DriverProperty> properties = new ArrayList<>();

        // The delimiter type comes before the delimiter whose meaning depends on it, and the list
        // keeps this insertion order.
        properties.add(new MessageDelimiterType());
        properties.add(new MessageDelimiter());
        properties.add(new FieldCount());
        properties.add(new FieldDelimiter());

        return properties;
    }

    @Override
    public boolean isAdvanced() {
        return false;
    }
}
