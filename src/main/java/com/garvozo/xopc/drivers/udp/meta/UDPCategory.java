/*
 * Groups the UDP-specific settings under a non-advanced "UDP Options" heading, holding just the
 * multicast property.
 */
package com.garvozo.xopc.drivers.udp.meta;

import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverProperty;

import java.util.ArrayList;
import java.util.List;

public class UDPCategory implements DriverCategory {
    public String getName() {
        return "UDP Options";
    }

    public boolean isAdvanced() {
        return false;
    }

    public List<DriverProperty> getProperties() {
        // A new list is built on each call, so every caller gets its own mutable copy.
        List<DriverProperty> l = new ArrayList<DriverProperty>();
        l.add(new Multicast());
        return l;

    }
}
