package com.garvozo.xopc.drivers.common.configuration.settings.legacy;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.util.conversion.DriverPropertyRecord;
import com.garvozo.xopc.driver.util.conversion.LegacyDeviceConfigConverter;
import com.garvozo.xopc.drivers.common.configuration.UdpDriverType;
import com.garvozo.xopc.drivers.common.configuration.settings.UDPDriverSettings;
import com.garvozo.xopc.drivers.common.meta.properties.Address;
import com.garvozo.xopc.drivers.common.meta.properties.Delimiter;
import com.garvozo.xopc.drivers.common.meta.properties.FieldCount;
import com.garvozo.xopc.drivers.common.meta.properties.FieldDelimiter;
import com.garvozo.xopc.drivers.common.meta.properties.MDT;
import com.garvozo.xopc.drivers.common.meta.properties.MessageDelimiter;
import com.garvozo.xopc.drivers.common.meta.properties.MessageDelimiterType;
import com.garvozo.xopc.drivers.common.meta.properties.Ports;
import com.garvozo.xopc.drivers.udp.UDPDriver;
import com.garvozo.xopc.drivers.udp.meta.Multicast;

/**
 * Converts the devices of the legacy UDP driver and their driver properties to {@link UDPDriverSettings}.
 */
public class LegacyUdpConverter extends LegacyDeviceConfigConverter<UDPDriverSettings> {

    public LegacyUdpConverter(GatewayContext context) {
        super(context);
    }

    @Override
    public String getDriverClassName() {
        return UDPDriver.class.getName();
    }

    @Override
    protected String getDriverTypeId() {
        return UdpDriverType.TYPE_ID;
    }

    @Override
    protected void convertLegacyProperty(DriverPropertyRecord property, UDPDriverSettings settings) {
        String value = property.getPropertyValue();

        switch (property.getPropertyKey()) {
            case Ports.KEY -> settings.setString(UDPDriverSettings.Ports, value);
            case Address.KEY -> settings.setString(UDPDriverSettings.Address, value);
            case MessageDelimiterType.KEY -> settings.setEnum(UDPDriverSettings.MessageDelimiterType,
                MDT.valueOf(Delimiter.fromString(value).name()));
            case MessageDelimiter.KEY -> settings.setString(UDPDriverSettings.MessageDelimiter, value);
            case FieldCount.KEY -> settings.setInt(UDPDriverSettings.FieldCount, Integer.valueOf(value));
            case FieldDelimiter.KEY -> settings.setString(UDPDriverSettings.FieldDelimiter, value);
            case Multicast.KEY -> settings.setBoolean(UDPDriverSettings.Multicast, Boolean.valueOf(value));
            default -> getLog().debugf("Legacy property '%s' has no new setting.", property.getPropertyKey());
        }
    }

    @Override
    protected RecordMeta<UDPDriverSettings> getRecordMeta() {
        return UDPDriverSettings.META;
    }

    @Override
    protected ReferenceField<DeviceSettingsRecord> getReferenceField() {
        return UDPDriverSettings.DeviceSettings;
    }
}
