package com.garvozo.xopc.drivers.common.configuration.settings.legacy;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.util.conversion.DriverPropertyRecord;
import com.garvozo.xopc.driver.util.conversion.LegacyDeviceConfigConverter;
import com.garvozo.xopc.drivers.common.configuration.TcpDriverType;
import com.garvozo.xopc.drivers.common.configuration.settings.TCPDriverSettings;
import com.garvozo.xopc.drivers.common.meta.properties.Address;
import com.garvozo.xopc.drivers.common.meta.properties.Delimiter;
import com.garvozo.xopc.drivers.common.meta.properties.FieldCount;
import com.garvozo.xopc.drivers.common.meta.properties.FieldDelimiter;
import com.garvozo.xopc.drivers.common.meta.properties.MDT;
import com.garvozo.xopc.drivers.common.meta.properties.MessageDelimiter;
import com.garvozo.xopc.drivers.common.meta.properties.MessageDelimiterType;
import com.garvozo.xopc.drivers.common.meta.properties.Ports;
import com.garvozo.xopc.drivers.tcp.TCPDriver;
import com.garvozo.xopc.drivers.tcp.meta.properties.InactivityTimeout;
import com.garvozo.xopc.drivers.tcp.meta.properties.WriteBackDelimiter;
import com.garvozo.xopc.drivers.tcp.meta.properties.WriteBackEnabled;

/**
 * Converts the devices of the legacy TCP driver and their driver properties to {@link TCPDriverSettings}.
 */
public class LegacyTcpConverter extends LegacyDeviceConfigConverter<TCPDriverSettings> {

    public LegacyTcpConverter(GatewayContext context) {
        super(context);
    }

    @Override
    public String getDriverClassName() {
        return TCPDriver.class.getName();
    }

    @Override
    protected String getDriverTypeId() {
        return TcpDriverType.TYPE_ID;
    }

    @Override
    protected void convertLegacyProperty(DriverPropertyRecord property, TCPDriverSettings settings) {
        String value = property.getPropertyValue();

        switch (property.getPropertyKey()) {
            case Ports.KEY -> settings.setString(TCPDriverSettings.Ports, value);
            case Address.KEY -> settings.setString(TCPDriverSettings.Address, value);
            case InactivityTimeout.KEY -> settings.setInt(TCPDriverSettings.InactivityTimeout, Integer.valueOf(value));
            case MessageDelimiterType.KEY -> settings.setEnum(TCPDriverSettings.MessageDelimiterType,
                MDT.valueOf(Delimiter.fromString(value).name()));
            case MessageDelimiter.KEY -> settings.setString(TCPDriverSettings.MessageDelimiter, value);
            case FieldCount.KEY -> settings.setInt(TCPDriverSettings.FieldCount, Integer.valueOf(value));
            case FieldDelimiter.KEY -> settings.setString(TCPDriverSettings.FieldDelimiter, value);
            case WriteBackEnabled.KEY -> settings.setBoolean(TCPDriverSettings.WriteBackEnabled, Boolean.valueOf(value));
            case WriteBackDelimiter.KEY -> settings.setString(TCPDriverSettings.WriteBackDelimiter, value);
            default -> getLog().debugf("Legacy property '%s' has no new setting.", property.getPropertyKey());
        }
    }

    @Override
    protected RecordMeta<TCPDriverSettings> getRecordMeta() {
        return TCPDriverSettings.META;
    }

    @Override
    protected ReferenceField<DeviceSettingsRecord> getReferenceField() {
        return TCPDriverSettings.DeviceSettings;
    }
}
