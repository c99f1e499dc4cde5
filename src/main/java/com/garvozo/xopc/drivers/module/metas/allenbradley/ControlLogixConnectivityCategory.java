/*
 * Extends the shared connectivity category for ControlLogix5500Meta. The address and timeout go to
 * the base class, and the concurrency limit is kept for getProperties. That method appends a slot
 * number "0", an empty path and the concurrency limit after the base properties.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.xopc.driver.configuration.categories.ConnectivityCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;

import java.util.List;

public class ControlLogixConnectivityCategory extends ConnectivityCategory {

    private int concurrentRequests;

    public ControlLogixConnectivityCategory(String address, int timeout, int concurrentRequests) {
        super(address, timeout);
        this.concurrentRequests = concurrentRequests;
    }

    /**
     * Only the concurrency entry uses constructor data; the slot and path defaults are fixed here.
     */
    @Override
    public List<DriverProperty> getProperties() {
        List<DriverProperty> props = super.getProperties();
        props.add(new SlotNumberProperty("0"));
        props.add(new PathProperty(""));

        props.add(new ConcurrentRequestsProperty(concurrentRequests));

        return props;
    }
}
