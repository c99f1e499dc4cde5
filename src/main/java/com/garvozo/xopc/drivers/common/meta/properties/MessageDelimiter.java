/*
 * Describes an optional string setting, keyed "messagedelimiter", whose meaning depends on the
 * chosen MessageDelimiterType: a delimiter character in character-based mode or a message size in
 * fixed-size mode.
 */
package com.garvozo.xopc.drivers.common.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

/**
 * The character used as a delimiter between messages, or the size of a message for fixed-size delimiting.
 */
public class MessageDelimiter implements DriverProperty {
    public static final String KEY = "messagedelimiter";

    @Override
    public List<Object> getChoices() {
        return null;
    }

    @Override
    public Object getDefaultValue() {
        // No default is supplied for either meaning.
        return null;
    }

    @Override
    public String getDescription() {
        return "The character to use for character-based delimiters OR the size to use for a fixed-size delimiter.";
    }

    @Override
    public String getDisplayName() {
        return "Message Delimiter";
    }

    @Override
    public String getId() {
        return KEY;
    }

    @Override
    public DriverPropertyType getType() {
        // Stored as a string in both modes, so a fixed size such as 128 arrives as the text "128"
        // and not as an Integer like FieldCount's value.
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
