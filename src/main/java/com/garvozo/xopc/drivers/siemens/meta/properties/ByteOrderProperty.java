/*
 * Declares a string property for byte order whose allowed values are the names of the two java.nio
 * byte orders, with big-endian as the default.
 */
package com.garvozo.xopc.drivers.siemens.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;
import com.garvozo.xopc.drivers.siemens.S7Driver;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Property for specifying byte order of data.
 */
public class ByteOrderProperty extends AbstractDriverProperty {

    public static final String ID = "ByteOrder";

    /**
     * Filled once by the static block and returned by getChoices to every instance.
     */
    private static List<Object> choices = new ArrayList<>();

    static {
        // ByteOrder.toString gives BIG_ENDIAN and LITTLE_ENDIAN, so the choices are those two
        // strings in that order and the default matches the first.
        choices.add(ByteOrder.BIG_ENDIAN.toString());
        choices.add(ByteOrder.LITTLE_ENDIAN.toString());
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.String;
    }

    @Override
    public Object getDefaultValue() {
        return ByteOrder.BIG_ENDIAN.toString();
    }

    @Override
    public List<Object> getChoices() {
        return choices;
    }

    @Override
    protected String getBundlePrefix() {
        return S7Driver.class.getSimpleName();
    }
}
