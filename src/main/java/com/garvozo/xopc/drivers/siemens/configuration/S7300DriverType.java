/*
 * Registers the S7300 driver type with its id and the resource keys for its name and description.
 * It names the settings record meta and the field that ties those settings to a device settings
 * record, and it builds the driver. createDriver finds the profile settings record for the device
 * through the gateway context and passes it, cast to S7300DriverSettings, to a new S7300Driver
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
import com.garvozo.xopc.drivers.siemens.S7300Driver;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S7300DriverSettings;

public class S7300DriverType extends DriverType {

	public static final String TYPE_ID = "S7300";

	public S7300DriverType() {
		super(TYPE_ID,
				"S7Driver.S7300.NameKey",
				"S7Driver.S7300.DescriptionKey");
	}

	@Override
	public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
		return S7300DriverSettings.META;
	}

	@Override
	public ReferenceField<?> getSettingsRecordForeignKey() {
		return S7300DriverSettings.DeviceSettings;
	}

	@Override
	public Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings) {
		// A settings record of any other type would make this cast throw ClassCastException.
		S7300DriverSettings settings = (S7300DriverSettings)findProfileSettingsRecord(driverContext.getGatewayContext(), deviceSettings);
		return new S7300Driver(driverContext, settings);
	}
}
