/*
 * Describes the CompactLogix driver type to the driver framework. It points the framework at the
 * CompactLogix settings record and its link to the general device settings record. createDriver
 * uses that pairing to load the device's settings and build a CompactLogixDriver. The type also
 * offers one action link that clears the running driver's browse cache.
 */
package com.garvozo.xopc.drivers.module.configuration;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.configuration.DriverType;
import com.garvozo.xopc.driver.api.configuration.links.DriverActionLink;
import com.garvozo.xopc.driver.api.configuration.links.LinkEntry;
import com.garvozo.xopc.drivers.allenbradley.CompactLogixDriver;
import com.garvozo.xopc.drivers.module.configuration.settings.CompactLogixDriverSettings;

import java.util.List;
import java.util.Locale;

/** Driver type descriptor for CompactLogix driver creation. */
public class CompactLogixDriverType extends DriverType {

    /**
     * Identifier handed to the superclass constructor together with the bundle keys for the
     * display name and description.
     */
    public static final String TYPE_ID = "CompactLogix";

    public CompactLogixDriverType() {
        super(TYPE_ID, "xopcdrivers.CompactLogix.nameKey", "xopcdrivers.CompactLogix.descriptionKey");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return CompactLogixDriverSettings.META;
    }

    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        // Field in the CompactLogix settings record that links it to the general device settings
        // record; together with META it tells the lookup in createDriver which row to find.
        return CompactLogixDriverSettings.DeviceSettings;
    }

    @Override
    public List<LinkEntry> getLinks() {
        // A fresh mutable list is built on every call, so a caller that changes it does not affect
        // later calls.
        List<LinkEntry> links = Lists.newArrayList();
        links.add(new RefreshBrowseLinkEntry());
        return links;
    }

    @Override
    public Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings) {
        // The inherited lookup gets the gateway context from the driver context plus this device's
        // record, and returns that device's CompactLogix settings.
        CompactLogixDriverSettings settings = findProfileSettingsRecord(driverContext.getGatewayContext(),
                deviceSettings
        );
        return new CompactLogixDriver(driverContext, settings);
    }

    private static class RefreshBrowseLinkEntry implements DriverActionLink {
        @Override
        public String getLinkText(Locale locale) {
            return BundleUtil.get().getStringLenient(locale, "xopcdrivers.Action.RefreshBrowse");
        }

        @Override
        public void executeAction(Driver driver) {
            // The instanceof check makes the action a no-op for any other driver type and for
            // null, since instanceof is false for null.
            if (driver instanceof CompactLogixDriver) {
                ((CompactLogixDriver) driver).invalidateBrowseCache();
            }
        }
    }
}
