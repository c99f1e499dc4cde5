/*
 * Supplies the configuration metadata shared by the S7 driver variants: a three-level display
 * path, and a two-entry category list whose second entry each subclass supplies through
 * getAdvancedCategory.
 */
package com.garvozo.xopc.drivers.siemens.meta;

import com.garvozo.xopc.driver.configuration.categories.ConnectivityCategory;
import com.garvozo.xopc.driver.configuration.meta.AbstractDriverMeta;
import com.garvozo.xopc.driver.configuration.meta.DriverCategory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractS7DriverMeta extends AbstractDriverMeta {

    public AbstractS7DriverMeta(Class<?> driverClass) {
        super((Class) driverClass);
    }

    /**
     * Builds a new list on each call, so for a display name X the result is [Siemens, Ethernet,
     * X].
     */
    public List<String> getDisplayPath() {
        List<String> path = new ArrayList<>();
        path.add("Siemens");
        path.add("Ethernet");
        path.add(getDisplayName());
        return path;
    }

    @Override
    public List<DriverCategory> getCategoryList() {
        // Connectivity always comes first and the subclass's advanced category second;
        // getAdvancedCategory runs on every call.
        List<DriverCategory> categories = new ArrayList<>();
        categories.add(new ConnectivityCategory("", 5000));
        categories.add(getAdvancedCategory());
        return categories;
    }

    protected abstract DriverCategory getAdvancedCategory();
}
