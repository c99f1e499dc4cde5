/*
 * Registers PLC5 Ethernet devices with the driver framework. The settings getters tell the
 * framework which record type stores this driver's settings and which field ties that record to
 * the general device record. createDriver turns that record into a Plc5DriverConfig for a new
 * PLC5EthernetDriver. The single link entry lets a user invalidate the driver's browse cache from
 * the configuration pages.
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
import com.garvozo.xopc.drivers.allenbradley.PLC5EthernetDriver;
import com.garvozo.xopc.drivers.allenbradley.config.Plc5DriverConfig;
import com.garvozo.xopc.drivers.module.configuration.settings.PLC5DriverSettings;

import java.util.List;
import java.util.Locale;

/**
 * Driver type for PLC5 Ethernet devices.
 */
public class PLC5DriverType extends DriverType {

    /**
     * Passed to the superclass with the name and description bundle keys.
     */
    public static final String TYPE_ID = "PLC5";

    public PLC5DriverType() {
        super(TYPE_ID, "xopcdrivers.PLC5.nameKey", "xopcdrivers.PLC5.descriptionKey");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return PLC5DriverSettings.META;
    }

    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        return PLC5DriverSettings.DeviceSettings;
    }

    @Override
    public List<LinkEntry> getLinks() {
        // Built fresh for each call and holding only the refresh-browse action.
        List<LinkEntry> links = Lists.newArrayList();
        links.add(new RefreshBrowseLinkEntry());
        return links;
    }

    @Override
    public Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings) {
        // The returned record is used at once with no null check, so a missing record throws
        // before any driver is built.
        PLC5DriverSettings settings = findProfileSettingsRecord(driverContext.getGatewayContext(),
                deviceSettings
        );
        // This settings class spells its zero-TNS getter in the singular, unlike the MicroLogix
        // and SLC settings; the other values map in the same order into Connectivity and Advanced.
        return new PLC5EthernetDriver(driverContext, new Plc5DriverConfig(
            new Plc5DriverConfig.Connectivity(settings.getHostname(), settings.getLocalAddress(), settings.getTimeout(), settings.getPath()),
            new Plc5DriverConfig.Advanced(settings.isDisableProcessorBrowse(), settings.isUseZeroTnsConnection(), settings.getBrowseCacheTimeout())));
    }

    private static class RefreshBrowseLinkEntry implements DriverActionLink {
        private static final long serialVersionUID = 1L;

        @Override
        public String getLinkText(Locale locale) {
            return BundleUtil.get().getStringLenient(locale, "xopcdrivers.Action.RefreshBrowse");
        }

        @Override
        public void executeAction(Driver driver) {
            // The type check keeps the action a no-op for any driver that is not a
            // PLC5EthernetDriver.
            if (driver instanceof PLC5EthernetDriver) {
                ((PLC5EthernetDriver) driver).invalidateBrowseCache();
            }
        }
    }
}
