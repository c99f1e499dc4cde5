/*
 * Defines an optional string setting with id path whose default is the text given to the
 * constructor. Every category in this package that adds it passes an empty string, so the path
 * starts blank.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class PathProperty implements DriverProperty {
    private static final long serialVersionUID = 1L;

    private String path;

    public PathProperty(String path) {
        this.path = path;
    }

    public List<Object> getChoices() {
        return null;
    }

    /**
     * Returns the constructor's text unchanged, including null if null was passed.
     */
    public Object getDefaultValue() {
        return path;
    }

    public String getDescription() {
        return "The connection path to the target device (See documentation for more details).";
    }

    public String getDisplayName() {
        return "Connection Path";
    }

    public String getId() {
        return "path";
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.String;
    }

    /**
     * Validation type and value are null here, unlike the empty strings the boolean properties
     * return.
     */
    public String getValidationType() {
        return null;
    }

    public String getValidationValue() {
        return null;
    }

    /**
     * Not required, which fits the empty default the categories give it.
     */
    public boolean isRequired() {
        return false;
    }
}
