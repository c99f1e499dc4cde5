/*
 * Describes an optional string setting, keyed "fielddelimiter", for the character or characters
 * that separate fields within a message; it has no default, choices or validation.
 */
package com.garvozo.xopc.drivers.common.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

/**
 * The character(s) that are used as a delimiter between fields in a message.
 */
public class FieldDelimiter implements DriverProperty {
    public static final String KEY = "fielddelimiter";

    @Override
    public List<Object> getChoices() {
        return null;
    }

    @Override
    public Object getDefaultValue() {
        // No default value is supplied, unlike FieldCount, which defaults to zero.
        return null;
    }

    @Override
    public String getDescription() {
        return "The character(s) that are used as a field delimiter.";
    }

    @Override
    public String getDisplayName() {
        return "Field Delimiter";
    }

    @Override
    public String getId() {
        return KEY;
    }

    @Override
    public DriverPropertyType getType() {
        // Typed as a string rather than a single character, so a delimiter of more than one
        // character fits.
        return DriverPropertyType.String;
    }

    @Override
    public boolean isRequired() {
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
