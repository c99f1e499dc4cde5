/*
 * Describes a required string setting, keyed "ports", for the port or ports the driver serves,
 * with no default, choices or validation.
 */
package com.garvozo.xopc.drivers.common.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

/**
 * The ports that this driver instance should listen on.
 */
public class Ports implements DriverProperty {

    public static final String KEY = "ports";

    @Override
    public Object getDefaultValue() {
        // No default is supplied, though isRequired returns true.
        return null;
    }

    @Override
    public String getDescription() {
        return "The port(s) to list on/to.";
    }

    @Override
    public String getDisplayName() {
        return "Ports";
    }

    @Override
    public String getId() {
        return KEY;
    }

    @Override
    public DriverPropertyType getType() {
        // A single string rather than an integer, so it can hold more than one port; its format is
        // not checked here.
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

    @Override
    public List<Object> getChoices() {
        return null;
    }
}
