/*
 * Holds an ordered set of driver properties given at construction and marks them as advanced
 * settings, using the S7Driver bundle prefix.
 */
package com.garvozo.xopc.drivers.siemens.meta.categories;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.drivers.siemens.S7Driver;

import java.util.ArrayList;
import java.util.List;

public class AdvancedCategory extends AbstractDriverCategory {

    private final List<DriverProperty> properties = new ArrayList<>();

    /**
     * Copies the arguments in order; calling it with no arguments gives an empty list, and passing
     * a null array throws NullPointerException in the loop.
     */
    public AdvancedCategory(DriverProperty... dps) {
        for (DriverProperty dp : dps) {
            properties.add(dp);
        }
    }

    @Override
    public List<DriverProperty> getProperties() {
        // Returns the internal list itself rather than a copy.
        return properties;
    }

    @Override
    protected String getBundlePrefix() {
        return S7Driver.class.getSimpleName();
    }

    @Override
    public boolean isAdvanced() {
        return true;
    }

}
