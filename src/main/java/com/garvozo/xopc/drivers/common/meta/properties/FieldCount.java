/*
 * Describes an optional integer setting, keyed "fieldcount", for how many fields each message
 * holds, defaulting to zero with no choices or validation.
 */
package com.garvozo.xopc.drivers.common.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

/**
 * The number of fields this driver should assume belong to each message.
 */
public class FieldCount implements DriverProperty {
    public static final String KEY = "fieldcount";

    @Override
    public List<Object> getChoices() {
        return null;
    }

    @Override
    public Object getDefaultValue() {
        // Autoboxed to an Integer, which matches the Integer type that getType reports.
        return 0;
    }

    @Override
    public String getDescription() {
        return "The number of fields per message";
    }

    @Override
    public String getDisplayName() {
        return "Field Count";
    }

    @Override
    public String getId() {
        return KEY;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.Integer;
    }

    @Override
    public boolean isRequired() {
        // Optional, unlike Address, Ports and MessageDelimiterType, which return true.
        return false;
    }

    @Override
    public String getValidationType() {
        return null;
    }

    @Override
    public String getValidationValue() {
        return null;
    }
}
