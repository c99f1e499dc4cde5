package com.garvozo.xopc.drivers.siemens.configuration.settings.legacy;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.util.conversion.DriverPropertyRecord;
import com.garvozo.xopc.driver.util.conversion.LegacyDeviceConfigConverter;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S7300DriverSettings;

/**
 * Converts the device and property records of the legacy S7-300 driver into {@link S7300DriverSettings}.
 */
public class LegacyS7300Converter extends LegacyDeviceConfigConverter<S7300DriverSettings> {

    public static final String TYPE_ID = "S7300";

    public LegacyS7300Converter(GatewayContext context) {
        super(context);
    }

    @Override
    public String getDriverClassName() {
        return "com.garvozo.xopc.drivers.siemens.S7300Driver";
    }

    @Override
    protected String getDriverTypeId() {
        return TYPE_ID;
    }

    @Override
    protected void convertLegacyProperty(DriverPropertyRecord legacyProperty, S7300DriverSettings settings) {
        String value = legacyProperty.getPropertyValue();

        switch (legacyProperty.getPropertyKey()) {
            case "hostname":
                settings.setHostname(value);
                break;
            case "timeout":
                settings.setTimeout(Integer.parseInt(value));
                break;
            case "Port":
                settings.setPort(Integer.parseInt(value));
                break;
            case "PDUSize":
                settings.setPDUSize(Integer.parseInt(value));
                break;
            case "RackNumber":
                settings.setRackNumber(Integer.parseInt(value));
                break;
            case "CPUSlotNumber":
                settings.setCPUSlotNumber(Integer.parseInt(value));
                break;
            case "ReconnectAfterConsecutiveTimeouts":
                settings.setReconnectAfterConsecutiveTimeouts(Boolean.parseBoolean(value));
                break;
            default:
                getLog().debugf("Legacy property '%s' has no counterpart; skipped.", legacyProperty.getPropertyKey());
                break;
        }
    }

    @Override
    protected RecordMeta<S7300DriverSettings> getRecordMeta() {
        return S7300DriverSettings.META;
    }

    @Override
    protected ReferenceField<DeviceSettingsRecord> getReferenceField() {
        return S7300DriverSettings.DeviceSettings;
    }
}
