/*
 * Registers the S71200 driver type with its id and the resource keys for its name and description.
 * It names the settings record meta and the field that ties those settings to a device settings
 * record, and it builds the driver. createDriver finds the profile settings record for the device
 * through the gateway context and passes it, cast to S71200DriverSettings, to a new S71200Driver
 * along with the driver context.
 */
package com.garvozo.xopc.drivers.siemens.configuration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.configuration.DriverType;
import com.garvozo.xopc.drivers.siemens.S71200Driver;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S71200DriverSettings;

public class S71200DriverType extends DriverType {
	public static final String TYPE_ID = "S71200";

	public S71200DriverType() {
		super(TYPE_ID,
				"S7Driver.S71200.NameKey",
				"S7Driver.S71200.DescriptionKey");
	}

	@Override
	public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
		return S71200DriverSettings.META;
	}

	@Override
	public ReferenceField<?> getSettingsRecordForeignKey() {
		return S71200DriverSettings.DeviceSettings;
	}

	@Override
	public Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings) {
		// A settings record of any other type would make this cast throw ClassCastException.
		S71200DriverSettings settings = (S71200DriverSettings)findProfileSettingsRecord(driverContext.getGatewayContext(), deviceSettings);
		return new S71200Driver(driverContext, settings);
	}
}
