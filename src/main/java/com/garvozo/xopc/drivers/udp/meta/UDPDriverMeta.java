/*
 * Supplies the descriptive metadata for the UDP driver: author details, the driver class name,
 * display name and menu path, version, and the ordered configuration categories. The shared
 * connectivity and message categories come first, followed by the UDP-specific category that
 * carries the multicast switch.
 */
package com.garvozo.xopc.drivers.udp.meta;

import com.garvozo.ignition.common.model.Version;
import com.garvozo.xopc.driver.api.configuration.links.LinkEntry;
import com.garvozo.xopc.driver.configuration.meta.DriverAuthorInfo;
import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverMeta;
import com.garvozo.xopc.drivers.common.meta.categories.ConnectivityCategory;
import com.garvozo.xopc.drivers.common.meta.categories.MessageCategory;
import com.garvozo.xopc.drivers.udp.UDPDriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UDPDriverMeta implements DriverMeta {

    public DriverAuthorInfo getAuthorInfo() {
        return new DriverAuthorInfo() {
            public String getCompanyName() {
                return "Acme Controls";
            }

            public String getPhoneNumber() {
                return "1-800-555-0100";
            }

            public String getWebsiteUrl() {
                return "www.driver-vendor.example";
            }
        };
    }

    public List<DriverCategory> getCategoryList() {
        List<DriverCategory> l = new ArrayList<DriverCategory>();
        l.add(new ConnectivityCategory());
        l.add(new MessageCategory());
        l.add(new UDPCategory());
        return l;
    }

    public ClassLoader getClassLoader() {
        // This is the loader that loaded this meta class, and getClassName pairs with it to
        // identify UDPDriver by its fully qualified name.
        return getClass().getClassLoader();
    }

    public String getClassName() {
        return UDPDriver.class.getName();
    }

    public String getDisplayName() {
        return "UDP Driver";
    }

    public List<String> getDisplayPath() {
        // Builds a two-level path such as ["Other", "UDP Driver"], reusing getDisplayName so the
        // leaf always matches the display name.
        List<String> pathList = new ArrayList<String>();
        pathList.add("Other");
        pathList.add(getDisplayName());
        return pathList;
    }

    public Date getReleaseDate() {
        return new Date();
    }

    public Version getVersion() {
        return new Version(1, 0, 0, 0);
    }

    public List<LinkEntry> getLinks() {
        // Returns an immutable empty list, so no links are declared.
        return Collections.emptyList();
    }
}
