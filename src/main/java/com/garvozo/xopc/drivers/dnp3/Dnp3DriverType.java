/*
 * Registers the DNP3 driver kind with the driver framework: the type id and resource-bundle keys,
 * the persistent settings record type and its link to the device record, and a configuration link
 * for aliased points. createDriver finds the device's Dnp3DriverSettings record, turns it with
 * toConfig into a Dnp3DriverConfig made of connectivity, advanced and default-value-type groups,
 * and builds a Dnp3Driver from it.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.configuration.DriverType;
import com.garvozo.xopc.driver.api.configuration.links.ConfigurationUILink;
import com.garvozo.xopc.driver.api.configuration.links.LinkEntry;
import com.garvozo.xopc.drivers.dnp3.util.ImplementationLevel;
import com.garvozo.xopc.drivers.dnp3.web.Dnp3AddressConfigPanel;

import java.util.List;
import java.util.Locale;

public class Dnp3DriverType extends DriverType {

    public static final String TYPE_ID = "Dnp3Driver";

    public Dnp3DriverType() {
        // The name and description are bundle keys, not display text.
        super(TYPE_ID, "Dnp3Driver.Dnp3DriverType.Name", "Dnp3Driver.Dnp3DriverType.Description");
    }

    public Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings) {
        // The cast relies on the profile record being the type that getSettingsRecordType
        // declares; any other record type throws ClassCastException.
        Dnp3DriverSettings settings = (Dnp3DriverSettings) findProfileSettingsRecord(driverContext.getGatewayContext(), deviceSettings);
        return new Dnp3Driver(driverContext, toConfig(settings));
    }

    /**
     * The driver's settings, taken from the legacy settings record.
     */
    private static Dnp3DriverConfig toConfig(Dnp3DriverSettings settings) {
        return new Dnp3DriverConfig(
            new Dnp3DriverConfig.Connectivity(settings.getHostname(), settings.getPort(), settings.getLocalAddress(),
                settings.getSourceAddress(), settings.getDestinationAddress(), (int) settings.getTimeout()),
            new Dnp3DriverConfig.Advanced(settings.getIntegrityPollInterval(), settings.isDirectOperateEnabled(),
                settings.isUnsolicitedMessagesEnabled(), settings.getMaxMessageFragmentSize(), settings.getRetries(),
                settings.isTimeSynchronizationEnabled(),
                ImplementationLevel.values()[settings.getOutstationConformanceDefault()]),
            new Dnp3DriverConfig.Defaults(
                settings.getEnum(Dnp3DriverSettings.ANALOG_INPUT_DEFAULT_VALUE_TYPE),
                settings.getEnum(Dnp3DriverSettings.ANALOG_INPUT_FROZEN_DEFAULT_VALUE_TYPE),
                settings.getEnum(Dnp3DriverSettings.ANALOG_OUTPUT_DEFAULT_VALUE_TYPE),
                settings.getEnum(Dnp3DriverSettings.COUNTER_DEFAULT_VALUE_TYPE),
                settings.getEnum(Dnp3DriverSettings.COUNTER_FROZEN_DEFAULT_VALUE_TYPE),
                settings.getEnum(Dnp3DriverSettings.BINARY_INPUT_DEFAULT_VALUE_TYPE),
                settings.getEnum(Dnp3DriverSettings.DOUBLE_BIT_BINARY_INPUT_DEFAULT_VALUE_TYPE),
                settings.getEnum(Dnp3DriverSettings.BINARY_OUTPUT_DEFAULT_VALUE_TYPE)
            )
        );
    }

    @Override
    public ReferenceField<?> getSettingsRecordForeignKey() {
        // Field that ties each DNP3 settings row to its general device settings row.
        return Dnp3DriverSettings.DEVICE_SETTINGS;
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return Dnp3DriverSettings.META;
    }

    public List<LinkEntry> getLinks() {
        // A single link whose panel edits aliased points for the given settings record.
        return List.<LinkEntry>of(new ConfigurationUILink() {
            @Override
            public ConfigPanel getConfigurationUI(IConfigPage configPage, ConfigPanel parentPanel, PersistentRecord record, Callback callback) {
                return new Dnp3AddressConfigPanel("dnp3-address-config-panel", configPage, parentPanel, record);
            }

            @Override
            public String getLinkText(Locale locale) {
                // A fixed literal; the locale argument is not used.
                return "aliased points";
            }
        });
    }
}
