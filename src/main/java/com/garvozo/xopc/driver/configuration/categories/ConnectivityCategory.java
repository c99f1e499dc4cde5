/*
 * Groups a hostname and a communication timeout into a non-advanced category named Connectivity.
 * The constructor's values become the default values of a hostname property and a timeout
 * property.
 */
package com.garvozo.xopc.driver.configuration.categories;

import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.properties.CommunicationTimeoutProperty;
import com.garvozo.xopc.driver.configuration.properties.HostnameProperty;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityCategory implements DriverCategory {

    private String hostname;
    private int timeout;

    public ConnectivityCategory(String hostname, int timeout) {
        this.hostname = hostname;
        this.timeout = timeout;
    }

    public String getName() {
        return "Connectivity";
    }

    public List<DriverProperty> getProperties() {

        // A fresh list with fresh property objects is built on each call, hostname first, then
        // timeout.
        List<DriverProperty> properties = new ArrayList<DriverProperty>();

        properties.add(new HostnameProperty(this.hostname));
        properties.add(new CommunicationTimeoutProperty(this.timeout));

        return properties;
    }

    public boolean isAdvanced() {
        return false;
    }

}
