/*
 * Describes the ControlLogix driver type to the driver framework. It names the ControlLogix
 * settings record and the field that links it to the device settings record. createDriver uses
 * that link to fetch the device's settings and build a ControlLogixDriver. One action link lets a
 * user clear the running driver's browse cache.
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
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.module.configuration.settings.ControlLogixDriverSettings;

import java.util.List;
import java.util.Locale;

/** Driver type descriptor for ControlLogix driver creation. */
public class ControlLogixDriverType extends DriverType {

    /**
     * Type identifier passed to the superclass along with the bundle keys for the name and
     * description text.
     */
    public static final String TYPE_ID = "ControlLogix";

    public ControlLogixDriverType() {
        super(TYPE_ID, "xopcdrivers.ControlLogix.nameKey", "xopcdrivers.ControlLogix.descriptionKey");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return ControlLogixDriverSettings.META;
    }

    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        // Field in the ControlLogix settings record that links it to the device settings record;
        // createDriver's settings lookup depends on this field being paired with META.
        return ControlLogixDriverSettings.DeviceSettings;
    }

    @Override
    public List<LinkEntry> getLinks() {
        // Each call builds a new list holding one refresh action, so callers never share or alter
        // a common list.
        List<LinkEntry> links = Lists.newArrayList();
        links.add(new RefreshBrowseLinkEntry());
        return links;
    }

    @Override
    public Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings) {
        // The inherited helper receives the gateway context and this device's record, and yields
        // the matching ControlLogix settings that the new driver is built from.
        ControlLogixDriverSettings settings = findProfileSettingsRecord(driverContext.getGatewayContext(),
                deviceSettings
        );
        return new ControlLogixDriver(driverContext, settings);
    }

    private static class RefreshBrowseLinkEntry implements DriverActionLink {
        @Override
        public String getLinkText(Locale locale) {
            // The label is read from the shared resource bundle for the requesting locale, under
            // the same key the CompactLogix type uses.
            return BundleUtil.get().getStringLenient(locale, "xopcdrivers.Action.RefreshBrowse");
        }

        @Override
        public void executeAction(Driver driver) {
            // The type check leaves drivers of other types, and null, untouched, because
            // instanceof is false for both.
            if (driver instanceof ControlLogixDriver) {
                ((ControlLogixDriver) driver).invalidateBrowseCache();
            }
        }
    }
}
