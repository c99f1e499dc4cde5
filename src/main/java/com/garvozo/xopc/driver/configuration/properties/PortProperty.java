/*
 * Describes the required integer property port, defaulting to the string given to the constructor.
 * Its range validation runs from 1 to 65535, the span of valid TCP and UDP port numbers.
 */
package com.garvozo.xopc.driver.configuration.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class PortProperty implements DriverProperty {

    private String port;

    public PortProperty(String port) {
        this.port = port;
    }

    /**
     * Null choices leaves entry free-form.
     */
    public List<Object> getChoices() {
        return null;
    }

    public Object getDefaultValue() {
        return port;
    }

    public String getDescription() {
        return "The port to connect to on the hostname.";
    }

    public String getDisplayName() {
        return "Port";
    }

    public String getId() {
        return "port";
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Integer;
    }

    public String getValidationType() {
        return "range";
    }

    /**
     * The lower bound of 1 keeps port 0 out of the range.
     */
    public String getValidationValue() {
        return "1-65535";
    }

    public boolean isRequired() {
        return true;
    }

}
