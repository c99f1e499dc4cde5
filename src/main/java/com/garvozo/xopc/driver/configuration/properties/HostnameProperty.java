/*
 * Describes the required string property hostname. Its default is the constructor argument, and it
 * has no validation and no fixed choices, so any text is accepted.
 */
package com.garvozo.xopc.driver.configuration.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class HostnameProperty implements DriverProperty {

    private String hostname;

    public HostnameProperty(String hostname) {
        this.hostname = hostname;
    }

    public List<Object> getChoices() {
        return null;
    }

    public Object getDefaultValue() {
        return hostname;
    }

    public String getDescription() {
        return "The hostname or IP address the driver should try to connnect to.";
    }

    public String getDisplayName() {
        return "Hostname";
    }

    public String getId() {
        return "hostname";
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.String;
    }

    /**
     * A null validation type and value mean no check, the same defaults that the abstract property
     * base supplies.
     */
    public String getValidationType() {
        return null;
    }

    public String getValidationValue() {
        return null;
    }

    public boolean isRequired() {
        return true;
    }

}
