package com.garvozo.xopc.drivers.siemens.configuration.settings.legacy;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.util.conversion.DriverPropertyRecord;
import com.garvozo.xopc.driver.util.conversion.LegacyDeviceConfigConverter;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S71200DriverSettings;

/**
 * Converts the device and property records of the legacy S7-1200 driver into {@link S71200DriverSettings}.
 */
public class LegacyS71200Converter extends LegacyDeviceConfigConverter<S71200DriverSettings> {

    public static final String TYPE_ID = "S71200";

    public LegacyS71200Converter(GatewayContext context) {
        super(context);
    }

    @Override
    public String getDriverClassName() {
        return "com.garvozo.xopc.drivers.siemens.S71200Driver";
    }

    @Override
    protected String getDriverTypeId() {
        return TYPE_ID;
    }

    @Override
    protected void convertLegacyProperty(DriverPropertyRecord legacyProperty, S71200DriverSettings settings) {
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
    protected RecordMeta<S71200DriverSettings> getRecordMeta() {
        return S71200DriverSettings.META;
    }

    @Override
    protected ReferenceField<DeviceSettingsRecord> getReferenceField() {
        return S71200DriverSettings.DeviceSettings;
    }
}
