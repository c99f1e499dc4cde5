/*
 * Groups two browse settings into a category flagged as advanced. MicroLogixMeta, PLC5Meta and
 * SLC505Meta each list a new instance of it after their connectivity category.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"SameReturnValue", "UnusedDeclaration"})
public class AdvancedCategory implements DriverCategory {
    private static final long serialVersionUID = 1L;

    public AdvancedCategory() {


    }



    public String getName() {
        return "Advanced";
    }

    // Builds a new list on every call, so a caller that appends to the result does not change what
    // the next call returns. DisableProcessorBrowseProperty comes before UseZeroTNSConnection.
    public List<DriverProperty> getProperties() {
        List<DriverProperty> properties = new ArrayList<DriverProperty>();
        properties.add(new DisableProcessorBrowseProperty());
        properties.add(new UseZeroTNSConnection());

        return properties;
    }

    @Override
    public boolean isAdvanced() {
        return true;
    }
}
