/*
 * Describes a required string setting, keyed "address", for the IP address the driver listens on,
 * with no fixed choices and no validation rule.
 */
package com.garvozo.xopc.drivers.common.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

/**
 * The IP address to bind to/run on.
 */
public class Address implements DriverProperty {

    /**
     * getId returns this constant, so a lookup by KEY matches the property's id.
     */
    public static final String KEY = "address";

    @Override
    public List<Object> getChoices() {
        // Returns null rather than a list; MessageDelimiterType is the property in this set that
        // supplies one.
        return null;
    }

    @Override
    public Object getDefaultValue() {
        // The default is an empty string even though isRequired returns true.
        return "";
    }

    @Override
    public String getDescription() {
        return "The IP address to listen on/to.";
    }

    @Override
    public String getDisplayName() {
        return "IP Address";
    }

    @Override
    public String getId() {
        return KEY;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.String;
    }

    @Override
    public boolean isRequired() {
        return true;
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
