/*
 * Groups driver settings into an advanced category named "Advanced Options" whose only member is a
 * SampleAdvancedProperty.
 */
package com.garvozo.xopc.drivers.module.metas.common;

import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;

public class SampleAdvancedCategory implements DriverCategory {

    public boolean isAdvanced() {
        return true;
    }

    public String getName() {
        return "Advanced Options";
    }

    public java.util.List<DriverProperty> getProperties() {
        // A new list and a new property object are built on each call, so changing the returned
        // list does not affect later calls.
        java.util.List<DriverProperty> props = new java.util.ArrayList<DriverProperty>();
        props.add(new SampleAdvancedProperty());
        return props;
    }

}
