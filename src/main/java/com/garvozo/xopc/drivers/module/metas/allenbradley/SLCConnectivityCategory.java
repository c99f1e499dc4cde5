/*
 * Extends the shared connectivity category for SLC505Meta and PLC5Meta. The address and timeout go
 * to the base class. getProperties appends a BrowseCacheTimeoutProperty built from the stored
 * text, then an empty connection path.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.categories.ConnectivityCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.properties.BrowseCacheTimeoutProperty;

import java.util.List;

public class SLCConnectivityCategory extends ConnectivityCategory {
    private static final long serialVersionUID = 1L;

    /**
     * Held as text and passed unchanged to BrowseCacheTimeoutProperty. SLC505Meta supplies
     * "120000" and PLC5Meta supplies "240000".
     */
    private String browseCacheTimeout;

    public SLCConnectivityCategory(String address, int timeout, String browseCacheTimeout) {
        super(address, timeout);
        this.browseCacheTimeout = browseCacheTimeout;
    }

    /**
     * Appends to the base list, so the base properties keep their place ahead of the browse-cache
     * and path entries.
     */
    @Override
    public List<DriverProperty> getProperties() {
        List<DriverProperty> props = super.getProperties();
        props.add(new BrowseCacheTimeoutProperty(browseCacheTimeout));
        props.add(new PathProperty(""));
        return props;
    }
}
