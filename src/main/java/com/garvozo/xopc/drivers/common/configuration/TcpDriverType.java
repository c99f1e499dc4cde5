/*
 * Describes the TCP driver to the driver framework. It gives the type id and the localization keys
 * for the name and description. It points the framework at TCPDriverSettings as the settings table
 * and at that table's link to the device record. When a driver is needed, it looks up the TCP
 * settings for the given device and builds a TCPDriver from them.
 */
package com.garvozo.xopc.drivers.common.configuration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.configuration.DriverType;
import com.garvozo.xopc.drivers.common.configuration.settings.TCPDriverSettings;
import com.garvozo.xopc.drivers.tcp.TCPDriver;

public class TcpDriverType extends DriverType {

    /**
     * Passed to the base constructor as this type's id; UdpDriverType uses its own distinct id.
     */
    public static final String TYPE_ID = "TCPDriver";

    public TcpDriverType() {
        super(TYPE_ID, "TCPUDP.TCPDriver.NameKey", "TCPUDP.TCPDriver.DescriptionKey");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return TCPDriverSettings.META;
    }

    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        // Names the field that ties a TCPDriverSettings row to its owning DeviceSettingsRecord.
        return TCPDriverSettings.DeviceSettings;
    }

    @Override
    public Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings) {
        // The generic lookup result is typed as TCPDriverSettings here, so the record type it
        // returns must match getSettingsRecordType.
        TCPDriverSettings settings = findProfileSettingsRecord(driverContext.getGatewayContext(), deviceSettings);
        return new TCPDriver(driverContext, settings);
    }

}
