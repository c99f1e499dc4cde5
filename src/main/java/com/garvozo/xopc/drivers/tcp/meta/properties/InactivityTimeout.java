/*
 * Defines the integer TCP driver property identified by "inactivitytimeout", with a default of 0
 * and a bundle prefix taken from the TCPDriver class's simple name.
 */
package com.garvozo.xopc.drivers.tcp.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.drivers.tcp.TCPDriver;

public class InactivityTimeout extends AbstractDriverProperty {

    public static final String KEY = "inactivitytimeout";

    @Override
    public String getId() {
        return KEY;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.Integer;
    }

    @Override
    public Object getDefaultValue() {
        // Autoboxed to Integer, which matches the Integer type reported by getType.
        return 0;
    }

    protected String getBundlePrefix() {
        return TCPDriver.class.getSimpleName();
    }
}
