/*
 * Extends the shared connectivity category for CompactLogixMeta. The address and timeout go to the
 * base class, and the concurrency limit is kept for getProperties. That method adds an empty
 * connection path and the concurrency limit after the base properties.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.categories.ConnectivityCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;

import java.util.List;

public class CompactLogixConnectivityCategory extends ConnectivityCategory {

    private String browseCacheTimeout;
    private int concurrentRequests;

    public CompactLogixConnectivityCategory(String address, int timeout, String browseCacheTimeout, int concurrentRequests) {
        super(address, timeout);
        this.browseCacheTimeout = browseCacheTimeout;
        this.concurrentRequests = concurrentRequests;
    }

    /**
     * Appends to the list the base class returns, so the base properties keep their place ahead of
     * the path and concurrency entries.
     */
    @Override
    public List<DriverProperty> getProperties() {
        List<DriverProperty> props = super.getProperties();
        props.add(new PathProperty(""));

        props.add(new ConcurrentRequestsProperty(concurrentRequests));

        return props;
    }
}
