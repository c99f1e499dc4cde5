/*
 * Describes MicroLogixDriver to the driver framework: which class to load and through which
 * loader, the display name and path, author and version data, the settings categories and one
 * action link. getCategoryList pairs a MicroLogix connectivity category that carries a
 * browse-cache timeout with the shared AdvancedCategory. getLinks offers a refresh-browse action
 * that clears the driver's browse cache. The class has no instance fields, so calls share no
 * state, and the list-returning getters build a new list each time.
 */
package com.garvozo.xopc.drivers.module.metas.allenbradley;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.configuration.links.DriverActionLink;
import com.garvozo.xopc.driver.api.configuration.links.LinkEntry;
import com.garvozo.xopc.driver.configuration.meta.DriverAuthorInfo;
import com.garvozo.xopc.driver.configuration.meta.DriverCategory;
import com.garvozo.xopc.driver.configuration.meta.DriverMeta;
import com.garvozo.xopc.drivers.allenbradley.MicroLogixDriver;
import com.garvozo.xopc.drivers.module.metas.common.DefaultAuthorInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MicroLogixMeta implements DriverMeta {
    private static final long serialVersionUID = 1L;

    public DriverAuthorInfo getAuthorInfo() {
        return new DefaultAuthorInfo();
    }

    public List<DriverCategory> getCategoryList() {
        List<DriverCategory> cats = new ArrayList<DriverCategory>();
        // Connectivity comes first, built with an empty address, timeout 2000 and browse-cache
        // timeout "120000". AdvancedCategory follows, the same category PLC5Meta and SLC505Meta
        // use.
        cats.add(new MicroLogixConnectivityCategory("", 2000, "120000"));
        cats.add(new AdvancedCategory());
        return cats;
    }

    public ClassLoader getClassLoader() {
        // Uses the loader of this meta class. getClassName refers to MicroLogixDriver directly, so
        // that loader can already resolve it.
        return this.getClass().getClassLoader();
    }

    public String getClassName() {
        // Taking the name from the class literal keeps it correct if the driver class is renamed
        // or moved.
        return MicroLogixDriver.class.getName();
    }

    public String getDisplayName() {
        return "MicroLogix 1100/1400";
    }

    /**
     * Three entries, ordered from the broadest group down to this driver. The last entry repeats
     * the display name.
     */
    public List<String> getDisplayPath() {
        List<String> path = new ArrayList<String>();
        path.add("Allen Bradley");
        path.add("Ethernet");
        path.add("MicroLogix 1100/1400");
        return path;
    }

    public Date getReleaseDate() {
        return new Date();
    }

    public Version getVersion() {
        return new Version(1,1,1,1);
    }

    public List<LinkEntry> getLinks() {
        List<LinkEntry> links = new ArrayList<LinkEntry>();
        links.add(new RefreshBrowseLinkEntry());
        return links;
    }



    /**
     * Action link whose label comes from a resource-bundle key looked up for the caller's locale.
     */
    private static class RefreshBrowseLinkEntry implements DriverActionLink {
        private static final long serialVersionUID = 1L;

        public String getLinkText(Locale locale) {
            return BundleUtil.get().getStringLenient(locale, "xopcdrivers.Action.RefreshBrowse");
        }

        public void executeAction(Driver driver) {
            // Any other driver type, or null, fails the instanceof test and is ignored, so the
            // link has no effect on a driver this meta does not describe.
            if(driver instanceof MicroLogixDriver) {
                ((MicroLogixDriver)driver).invalidateBrowseCache();
            }
        }
    }
}
