/*
 * Describes a required integer property with id browseCacheTimeout. Its default is the text passed
 * to the constructor, and its value is range-checked from 0 to 4320000. The description says 0
 * turns automatic browsing off.
 */
package com.garvozo.xopc.driver.configuration.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class BrowseCacheTimeoutProperty implements DriverProperty {

    private String timeout;

    public BrowseCacheTimeoutProperty(String timeout) {
        this.timeout = timeout;
    }

    /**
     * Null choices means any value may be typed, as the DriverProperty contract states.
     */
    public List<Object> getChoices() {
        return null;
    }

    public Object getDefaultValue() {
        return timeout;
    }

    public String getDescription() {
        return "How long to wait before another full browse. Set to 0 to disable automatic browsing (see manual for more information).";
    }

    public String getDisplayName() {
        return "Browse Cache Timeout";
    }

    public String getId() {
        return "browseCacheTimeout";
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Integer;
    }

    public String getValidationType() {
        return "range";
    }

    public String getValidationValue() {
        return "0-4320000";
    }

    public boolean isRequired() {
        return true;
    }
}
