/*
 * Describes the UDP driver to the driver framework, in the same shape as the TCP type. It gives
 * the UDP type id and localization keys, and names UDPDriverSettings and its device reference as
 * the settings storage. createDriver looks up the UDP settings for a device and wraps them in a
 * UDPDriver.
 */
package com.garvozo.xopc.drivers.common.configuration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.configuration.DriverType;
import com.garvozo.xopc.drivers.common.configuration.settings.UDPDriverSettings;
import com.garvozo.xopc.drivers.udp.UDPDriver;

public class UdpDriverType extends DriverType {

    /**
     * This id must differ from TcpDriverType.TYPE_ID, since both types are registered side by side
     * in ModuleHook.
     */
    public static final String TYPE_ID = "UDPDriver";

    public UdpDriverType() {
        super(TYPE_ID, "TCPUDP.UDPDriver.NameKey", "TCPUDP.UDPDriver.DescriptionKey");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return UDPDriverSettings.META;
    }

    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        // Names the field that ties a UDPDriverSettings row to its owning DeviceSettingsRecord.
        return UDPDriverSettings.DeviceSettings;
    }

    @Override
    public Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings) {
        // The lookup result is assigned as UDPDriverSettings, so it must agree with the META
        // returned by getSettingsRecordType.
        UDPDriverSettings settings = findProfileSettingsRecord(driverContext.getGatewayContext(), deviceSettings);
        return new UDPDriver(driverContext, settings);
    }

}
