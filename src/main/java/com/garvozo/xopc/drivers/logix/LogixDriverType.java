/*
 * Registers the Logix driver as a configurable type by giving its ID, localized name and
 * description keys, and the settings table with its link to device settings; on request it builds
 * a driver from the device's stored profile settings.
 */
package com.garvozo.xopc.drivers.logix;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.configuration.DriverType;

public class LogixDriverType extends DriverType {

    /**
     * Passed to the superclass as this type's identifier.
     */
    public static final String TYPE_ID = "LogixDriver";

    public LogixDriverType() {
        super(
            TYPE_ID,
            "LogixDriver.LogixDriverType.Name",
            "LogixDriver.LogixDriverType.Description"
        );
    }

    @Override
    public Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings) {
        // The cast expects the found record to be the LogixDriverSettings type declared by
        // getSettingsRecordType; any other record type throws ClassCastException.
        LogixDriverSettings settings = (LogixDriverSettings) findProfileSettingsRecord(
            driverContext.getGatewayContext(),
            deviceSettings
        );

        return new LogixDriver(driverContext, new LogixDriverConfig(
            new LogixDriverConfig.Connectivity(settings.getHostname(), settings.getPort(), settings.getLocalAddress(),
                (int) settings.getTimeout(), settings.getConnectionPath()),
            new LogixDriverConfig.Advanced(settings.isAutoRebrowseEnabled(), settings.getIdentityRequestFrequency(),
                settings.getCipConnectionSize(), settings.getCipConnectionTimeout(), settings.getSlotNumber(),
                settings.getConcurrency())
        ));
    }

    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        // Field linking each Logix settings record to its device settings record.
        return LogixDriverSettings.DEVICE_SETTINGS;
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return LogixDriverSettings.META;
    }

}
