/*
 * Defines the advanced "Writeback Settings" category, holding the writeback enabled and delimiter
 * properties, with text resources looked up under the TCP driver's class name.
 */
package com.garvozo.xopc.drivers.tcp.meta.categories;

import com.garvozo.xopc.driver.configuration.meta.AbstractDriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.drivers.tcp.TCPDriver;
import com.garvozo.xopc.drivers.tcp.meta.properties.WriteBackDelimiter;
import com.garvozo.xopc.drivers.tcp.meta.properties.WriteBackEnabled;

import java.util.ArrayList;
import java.util.List;

public class TcpWritableCategory extends AbstractDriverCategory {

    /**
     * Filled once in the constructor; getProperties returns this same list, so changes a caller
     * makes to it persist for this instance.
     */
    private List<DriverProperty> properties = new ArrayList<>();

    public TcpWritableCategory() {
        properties.add(new WriteBackEnabled());
        properties.add(new WriteBackDelimiter());
    }

    public String getName() {
        return "Writeback Settings";
    }

    public List<DriverProperty> getProperties() {
        return properties;
    }

    protected String getBundlePrefix() {
        // Yields "TCPDriver", so writeback labels are found under the driver's own bundle prefix.
        return TCPDriver.class.getSimpleName();
    }

    public boolean isAdvanced() {
        return true;
    }
}
