package com.garvozo.xopc.drivers.common.meta.categories;

import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.drivers.common.meta.properties.Address;
import com.garvozo.xopc.drivers.common.meta.properties.Ports;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the definition of a category of Driver Properties.
 */
public class ConnectivityCategory implements DriverCategory {


    @Override
    public String getName() {
        return "Connectivity";
    }

    @Override
    public List<DriverProperty> getProperties() {
        // A new list is built on every call, so each caller gets its own list, always ordered
        // ports, then address.
        List<DriverProperty> properties = new ArrayList<>();

        properties.add(new Ports()); // Port(s) to service requests on.
        properties.add(new Address()); // IP address to listen on.

        return properties;
    }

    /**
     * Both properties in this category are marked required.
     */
    @Override
    public boolean isAdvanced() {
        return false;
    }
}
