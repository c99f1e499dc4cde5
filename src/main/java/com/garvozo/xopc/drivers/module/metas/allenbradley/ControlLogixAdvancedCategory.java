/*
 * Groups the DisableAutoBrowseProperty and ShowStringArraysProperty settings into a category
 * flagged as advanced. CompactLogixMeta and ControlLogix5500Meta both list it after their
 * connectivity category.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"SameReturnValue", "UnusedDeclaration"})
public class ControlLogixAdvancedCategory implements DriverCategory {
    private static final long serialVersionUID = 1L;

    public ControlLogixAdvancedCategory() {


    }



    public String getName() {
        return "Advanced";
    }

    // Builds a new list on every call. DisableAutoBrowseProperty is listed before
    // ShowStringArraysProperty.
    public List<DriverProperty> getProperties() {
        List<DriverProperty> properties = new ArrayList<DriverProperty>();
        properties.add(new DisableAutoBrowseProperty());
        properties.add(new ShowStringArraysProperty());

        return properties;
    }

    @Override
    public boolean isAdvanced() {
        return true;
    }
}
