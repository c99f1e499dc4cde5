/*
 * Defines a required boolean setting with id disableProcessorBrowse and default false. It turns
 * off reading of browse information from the processor. AdvancedCategory lists it first.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

@SuppressWarnings({"SameReturnValue", "UnusedDeclaration"})
public class DisableProcessorBrowseProperty implements DriverProperty {
    private static final long serialVersionUID = 1L;

    public DisableProcessorBrowseProperty() {

    }

    public List<Object> getChoices() {
        return null;
    }

    // False keeps processor browsing on until a user enables this setting.
    public Object getDefaultValue() {
        return false;
    }

    public String getDescription() {
        return
        "If true, disable reading browse information from the processor.";
    }

    public String getDisplayName() {
        return "Disable Processor Browse";
    }

    public String getId() {
        return "disableProcessorBrowse";
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Boolean;
    }

    // Validation type and value are empty strings, as in DisableAutoBrowseProperty and unlike
    // PathProperty, which returns null.
    public String getValidationType() {
        return "";
    }

    public String getValidationValue() {
        return "";
    }

    public boolean isRequired() {
        return true;
    }
}
