/*
 * Describes the required integer property timeout, in milliseconds. Its default is the constructor
 * argument, and the accepted range of 0 to 60000 caps it at one minute.
 */
package com.garvozo.xopc.driver.configuration.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.List;

public class CommunicationTimeoutProperty implements DriverProperty {

    private int timeout;

    public CommunicationTimeoutProperty(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Null means free entry rather than a pick list.
     */
    public List<Object> getChoices() {
        return null;
    }

    /**
     * The int is boxed to an Integer, which matches the declared Integer type.
     */
    public Object getDefaultValue() {
        return timeout;
    }

    public String getDescription() {
        return "The time in mSec to wait for a device to respond.";
    }

    public String getDisplayName() {
        return "Communication Timeout";
    }

    public String getId() {
        return "timeout";
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.Integer;
    }

    public String getValidationType() {
        return "range";
    }

    public String getValidationValue() {
        return "0-60000";
    }

    public boolean isRequired() {
        return true;
    }

}
