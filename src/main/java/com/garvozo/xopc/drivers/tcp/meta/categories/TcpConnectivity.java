/*
 * Takes the common connectivity properties and appends an inactivity timeout as the last one.
 */
package com.garvozo.xopc.drivers.tcp.meta.categories;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.drivers.common.meta.categories.ConnectivityCategory;
import com.garvozo.xopc.drivers.tcp.meta.properties.InactivityTimeout;

import java.util.List;

public class TcpConnectivity extends ConnectivityCategory {

    @Override
    public List<DriverProperty> getProperties() {
        // The add below needs super.getProperties() to return a mutable list; otherwise it throws
        // UnsupportedOperationException.
        List<DriverProperty> properties = super.getProperties();
        properties.add(new InactivityTimeout());
        return properties;
    }

}
