/*
 * Describes a required Boolean driver setting, id "showStringArrays", that defaults to false; each
 * getter returns a constant, so every instance reports the same metadata.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class ShowStringArraysProperty implements DriverProperty {

    /**
     * Fixed version tag for Java serialization, which matters only if DriverProperty is
     * Serializable.
     */
    private static final long serialVersionUID = 1L;

    public String getDescription() {
        return "If true, include DATA[0...n] members for strings.";
    }

    public String getDisplayName() {
        return "Show String Arrays";
    }

    public String getId() {
        return "showStringArrays";
    }

    public boolean isRequired() {
        return true;
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Boolean;
    }

    /**
     * The primitive false is autoboxed to Boolean.FALSE, which matches the Boolean type reported
     * above.
     */
    public Object getDefaultValue() {
        return false;
    }

    /**
     * No fixed list of choices is offered, and callers get null rather than an empty list.
     */
    public List<Object> getChoices() {
        return null;
    }

    public String getValidationType() {
        return "";
    }

    public String getValidationValue() {
        return "";
    }
}
