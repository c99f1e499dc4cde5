/*
 * Describes an optional String setting, id "advanced", with default "default"; its description
 * says it has no effect, and SampleAdvancedCategory lists it.
 */
package com.garvozo.xopc.drivers.module.metas.common;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

public class SampleAdvancedProperty implements DriverProperty {

    public String getDescription() {
        return "This is a sample advanced property.  It does nothing.";
    }

    public String getDisplayName() {
        return "Advanced Property";
    }

    public String getId() {
        return "advanced";
    }

    public boolean isRequired() {
        return false;
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.String;
    }

    public Object getDefaultValue() {
        return "default";
    }

    public java.util.List<Object> getChoices() {
        return null;
    }

    /**
     * Both validation getters return null here, while the Boolean properties return empty strings,
     * so readers of either getter must handle both forms.
     */
    public String getValidationType() {
        return null;
    }

    public String getValidationValue() {
        return null;
    }

}
