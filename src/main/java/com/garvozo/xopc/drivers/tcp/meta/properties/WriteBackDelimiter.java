/*
 * Defines the optional string TCP driver property identified by "writebackdelimiter", which
 * defaults to the empty string and uses the TCPDriver simple name as its bundle prefix.
 */
package com.garvozo.xopc.drivers.tcp.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.drivers.tcp.TCPDriver;

public class WriteBackDelimiter extends AbstractDriverProperty {

    public static final String KEY = "writebackdelimiter";

    @Override
    public String getId() {
        return KEY;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.String;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    protected String getBundlePrefix() {
        return TCPDriver.class.getSimpleName();
    }

    /**
     * Returns false, so a configuration may leave this delimiter unset.
     */
    @Override
    public boolean isRequired() {
        return false;
    }
}
