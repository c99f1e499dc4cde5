/*
 * Defines a required boolean setting with id disableAutomaticBrowse and default false. It controls
 * whether processor tag information is re-read automatically when changes are detected. When it is
 * set, the description calls for a manual refresh browse to pick up current tags.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

@SuppressWarnings({"SameReturnValue", "UnusedDeclaration"})
public class DisableAutoBrowseProperty implements DriverProperty {
    private static final long serialVersionUID = 1L;

    public DisableAutoBrowseProperty() {

    }

    // No choice list is supplied for this boolean setting.
    public List<Object> getChoices() {
        return null;
    }

    // False keeps automatic browsing on until a user turns this setting on.
    public Object getDefaultValue() {
        return false;
    }

    public String getDescription() {
        return
        "If true, disable automatic reading of processor tag information when changes " +
        "are detected. This will prevent Ignition from having the latest tags from the " +
        "processor and a manual refresh browse will have to be performed to obtain the " +
        "current tag information.";
    }

    public String getDisplayName() {
        return "Disable Automatic Processor Browse";
    }

    public String getId() {
        return "disableAutomaticBrowse";
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Boolean;
    }

    // Validation type and value are empty strings rather than the null that PathProperty returns.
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
