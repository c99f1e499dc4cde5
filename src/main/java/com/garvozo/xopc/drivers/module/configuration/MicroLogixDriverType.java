/*
 * Registers MicroLogix devices with the driver framework. The constructor supplies a type id and
 * two resource-bundle keys. The settings getters name the record type that holds this driver's
 * settings and the field that links it to the device record. createDriver reads that record into a
 * MicroLogixDriverConfig for a new MicroLogixDriver, and one action link lets a user clear a
 * running driver's browse cache.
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
import com.garvozo.xopc.drivers.allenbradley.MicroLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.config.MicroLogixDriverConfig;
import com.garvozo.xopc.drivers.module.configuration.settings.MicroLogixDriverSettings;

import java.util.List;
import java.util.Locale;

/**
 * Driver type for MicroLogix.
 */
public class MicroLogixDriverType extends DriverType {
    
    /**
     * Identifier passed to the superclass; the other two constructor arguments are bundle keys,
     * not display text.
     */
    public static final String TYPE_ID = "MicroLogix";

    public MicroLogixDriverType() {
        super(TYPE_ID, "xopcdrivers.MicroLogix.nameKey", "xopcdrivers.MicroLogix.descriptionKey");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return MicroLogixDriverSettings.META;
    }

    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        return MicroLogixDriverSettings.DeviceSettings;
    }

    @Override
    public List<LinkEntry> getLinks() {
        // A new list is built on each call, so every caller gets its own list holding one refresh
        // link.
        List<LinkEntry> links = Lists.newArrayList();
        links.add(new RefreshBrowseLinkEntry());
        return links;
    }

    @Override
    public Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings) {
        // The record is dereferenced right away, so a null result ends in a NullPointerException
        // instead of a driver.
        MicroLogixDriverSettings settings = findProfileSettingsRecord(driverContext.getGatewayContext(),
                deviceSettings
        );
        // Hostname, local address, timeout and path go to Connectivity; the processor-browse
        // switch, zero-TNS flag and browse cache timeout go to Advanced, in that argument order.
        return new MicroLogixDriver(driverContext, new MicroLogixDriverConfig(
            new MicroLogixDriverConfig.Connectivity(settings.getHostname(), settings.getLocalAddress(), settings.getTimeout(), settings.getPath()),
            new MicroLogixDriverConfig.Advanced(settings.isDisableProcessorBrowse(), settings.isUseZeroTnsConnections(), settings.getBrowseCacheTimeout())));
    }

    private static class RefreshBrowseLinkEntry implements DriverActionLink {
        private static final long serialVersionUID = 1L;

        @Override
        public String getLinkText(Locale locale) {
            return BundleUtil.get().getStringLenient(locale, "xopcdrivers.Action.RefreshBrowse");
        }

        @Override
        public void executeAction(Driver driver) {
            // A driver of any other class is ignored, so the action quietly does nothing rather
            // than fail a cast.
            if (driver instanceof MicroLogixDriver) {
                ((MicroLogixDriver) driver).invalidateBrowseCache();
            }
        }
    }
}
