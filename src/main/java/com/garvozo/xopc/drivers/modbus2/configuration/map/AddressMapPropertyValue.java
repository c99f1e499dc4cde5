/*
 * Carries one string as a driver property value whose type is always reported as String; the
 * string may be null.
 */
package com.garvozo.xopc.drivers.modbus2.configuration.map;

import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyValue;

import java.io.Serializable;

public class AddressMapPropertyValue implements DriverPropertyValue, Serializable {
    public static final String KEY = "AddressMap";

    private String value;

    public AddressMapPropertyValue(String value) {
        this.value = value;
    }

    /**
     * Returns the held reference itself; since String is immutable, callers cannot change the
     * stored value through it.
     */
    public Object getPropertyValue() {
        return this.value;
    }

    public DriverPropertyType getType() {
        return DriverPropertyType.String;
    }
}
