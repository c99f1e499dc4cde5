/*
 * Defines the boolean TCP driver property identified by "writebackenabled", which defaults to
 * false and uses the TCPDriver simple name as its bundle prefix.
 */
package com.garvozo.xopc.drivers.tcp.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.drivers.tcp.TCPDriver;

public class WriteBackEnabled extends AbstractDriverProperty {

    public static final String KEY = "writebackenabled";

    @Override
    public String getId() {
        return KEY;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.Boolean;
    }

    @Override
    public Object getDefaultValue() {
        // Autoboxed to Boolean, which matches the Boolean type reported by getType.
        return false;
    }

    protected String getBundlePrefix() {
        return TCPDriver.class.getSimpleName();
    }
}
