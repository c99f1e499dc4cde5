/*
 * Ties the legacy device type id DairyDemoSimulator to a driver class name for the
 * LegacyDeviceConfigConverter it extends, which receives the GatewayContext through the
 * constructor.
 */
package com.garvozo.xopc.drivers.module.configuration.settings.legacy;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.util.conversion.DriverPropertyRecord;
import com.garvozo.xopc.driver.util.conversion.LegacyDeviceConfigConverter;

public class LegacyDairyDemoSimulatorConverter extends LegacyDeviceConfigConverter {

    /**
     * TYPE_ID is public so other code can match this legacy type without an instance;
     * getDriverTypeId returns the same constant.
     */
    public static final String TYPE_ID = "DairyDemoSimulator";

    public LegacyDairyDemoSimulatorConverter(GatewayContext context) {
        super(context);
    }

    public String getDriverClassName() {
        // The driver is named by a fully qualified class name string rather than a class
        // reference, so this file compiles without that class on its classpath.
        return "com.garvozo.xopc.drivers.sim.DairyDemoSimDriver";
    }

    protected String getDriverTypeId() {
        return TYPE_ID;
    }

    @Override
    protected void convertLegacyProperty(DriverPropertyRecord legacyProperty, PersistentRecord driverSettings) {
    }

    protected RecordMeta getRecordMeta() {
        return null;
    }

    protected ReferenceField<DeviceSettingsRecord> getReferenceField() {
        return null;
    }
}
