/*
 * Plugs a TCP driver and a UDP driver into the gateway's device framework. setup first checks that
 * the module manager's registered hook for MODULE_ID is this instance. It then adds the "TCPUDP"
 * resource bundle and a SystemJS web UI module, and calls the superclass last; shutdown removes
 * the bundle before the superclass shuts down. Each nested extension point builds its driver from
 * typed device config and supplies defaults, validation, a settings form and a Gson customisation.
 * getRecordMigrationStrategies maps the old flat settings-record fields onto dotted field names in
 * the new config.
 */
package com.garvozo.xopc.drivers.common;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.opcua.server.DriverExtensionPointAdapter;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.drivers.common.configuration.settings.TCPDriverSettings;
import com.garvozo.xopc.drivers.common.configuration.settings.UDPDriverSettings;
import com.garvozo.xopc.drivers.tcp.TCPDriver;
import com.garvozo.xopc.drivers.tcp.TcpDeviceConfig;
import com.garvozo.xopc.drivers.udp.UDPDriver;
import com.garvozo.xopc.drivers.udp.UdpDeviceConfig;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class ModuleHook extends AbstractDeviceModuleHook {

    /**
     * Used in setup to look up this module's own record in the module manager.
     */
    public static final String MODULE_ID = "com.garvozo.opcua.drivers.tcpudp";

    @Override
    public void setup(GatewayContext context) {
        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);

        // Exit if this hook is not the one registered for the module.
        if (module == null || module.getHook() != this) {
            // Ends the whole JVM with status 0, so nothing after this line runs, including the
            // base class setup.
            System.exit(0);
        }
        // The bundle name "TCPUDP" is the prefix of the name and description keys passed by both
        // extension points, and shutdown removes the same name.
        BundleUtil.get().addBundle("TCPUDP", ModuleHook.class, "TCPUDP");

        // The script path sits under /res/ followed by the same string as MODULE_ID.
        context.getWebResourceManager().getSystemJsModuleRegistry().add(
            new SystemJsModule("com.garvozo.driver-tcp-udp","/res/com.garvozo.opcua.drivers.tcpudp/js/web-ui/driver-tcp-udp.js"));

        super.setup(context);
    }

    @Override
    public void shutdown() {
        BundleUtil.get().removeBundle("TCPUDP");
        // Reverses setup's bundle registration before the base class shuts down.
        super.shutdown();
    }

    /**
     * A new instance of each extension point is built on every call, TCP first and then UDP.
     */
    protected List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
        return List.of(
            new TcpDeviceExtensionPoint(),
            new UdpDeviceExtensionPoint()
        );
    }

    public boolean isMakerEditionCompatible() {
        return true;
    }

    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    public void mountRouteHandlers(RouteGroup routes) {
        new TcpUdpStatusRoutes().mount(routes);
    }

    /**
     * Each strategy's builder name matches the TYPE_ID of the matching extension point, and old
     * settings rows are joined to their device profile through the DeviceSettings foreign key. The
     * encoder renames each flat column to a dotted path, so TCPDriverSettings.Address becomes
     * connectivity.address. TCP fields are grouped under connectivity, message and write.
     */
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        var tcpStrategy = ExtensionPointRecordMigrationStrategy.newBuilder("TCPDriver")
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(TCPDriverSettings.DeviceSettings)
            .settingsMeta(TCPDriverSettings.META)
            .settingsEncoder(b -> b.withCustomFieldName(TCPDriverSettings.Address, "connectivity.address")
                .withCustomFieldName(TCPDriverSettings.Ports, "connectivity.ports")
                .withCustomFieldName(TCPDriverSettings.LocalAddress, "connectivity.localAddress")
                .withCustomFieldName(TCPDriverSettings.ConnectTimeout, "connectivity.connectTimeout")
                .withCustomFieldName(TCPDriverSettings.WriteTimeout, "connectivity.writeTimeout")
                .withCustomFieldName(TCPDriverSettings.InactivityTimeout, "connectivity.inactivityTimeout")
                .withCustomFieldName(TCPDriverSettings.MessageDelimiterType, "message.messageDelimiterType")
                .withCustomFieldName(TCPDriverSettings.MessageDelimiter, "message.messageDelimiter")
                .withCustomFieldName(TCPDriverSettings.FieldCount, "message.fieldCount")
                .withCustomFieldName(TCPDriverSettings.FieldDelimiter, "message.fieldDelimiter")
                .withCustomFieldName(TCPDriverSettings.WriteBackEnabled, "write.enabled")
                .withCustomFieldName(TCPDriverSettings.WriteBackDelimiter, "write.delimiter"))
            .build();

        // The UDP mapping has no local address or timeout fields. It shares the connectivity and
        // message groups with TCP and puts buffer size and multicast under udp.
        var udpStrategy = ExtensionPointRecordMigrationStrategy.newBuilder("UDPDriver")
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(UDPDriverSettings.DeviceSettings)
            .settingsMeta(UDPDriverSettings.META)
            .settingsEncoder(b -> b.withCustomFieldName(UDPDriverSettings.Address, "connectivity.address")
                .withCustomFieldName(UDPDriverSettings.Ports, "connectivity.ports")
                .withCustomFieldName(UDPDriverSettings.MessageDelimiterType, "message.messageDelimiterType")
                .withCustomFieldName(UDPDriverSettings.MessageDelimiter, "message.messageDelimiter")
                .withCustomFieldName(UDPDriverSettings.FieldCount, "message.fieldCount")
                .withCustomFieldName(UDPDriverSettings.FieldDelimiter, "message.fieldDelimiter")
                .withCustomFieldName(UDPDriverSettings.MessageBufferSize, "udp.bufferSize")
                .withCustomFieldName(UDPDriverSettings.Multicast, "udp.multicast")
            )
            .build();

        // The list order is TCP and then UDP.
        return List.of(tcpStrategy, udpStrategy);
    }

    public static class TcpDeviceExtensionPoint extends DriverExtensionPointAdapter<TcpDeviceConfig> {
        public static final String TYPE_ID = "TCPDriver";

        protected TcpDeviceExtensionPoint() {
            // With TYPE_ID "TCPDriver" the keys become "TCPUDP.TCPDriver.NameKey" and
            // "TCPUDP.TCPDriver.DescriptionKey", looked up in the bundle added in setup.
            super(TYPE_ID, "TCPUDP."+TYPE_ID+".NameKey", "TCPUDP."+TYPE_ID+".DescriptionKey", TcpDeviceConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext context, DeviceProfileConfig profile, TcpDeviceConfig deviceSettings) {
            // Only the typed device settings and the driver context reach the new driver.
            return new TCPDriver(context, deviceSettings);
        }

        public Optional<TcpDeviceConfig> defaultSettings() {
            // TcpDeviceConfig.DEFAULT is what a new device starts with.
            return Optional.of(TcpDeviceConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable TcpDeviceConfig obj, ValidationErrors.@Nullable Builder errors) {

            // Validation runs only when both the config and the error builder are present;
            // otherwise nothing is checked and no error is added.
            if (obj != null && errors != null) {

                // The config object reports its own problems into the shared builder.
                obj.validate(errors);
            }
        }

        public Optional<Class<TcpDeviceConfig>> settingsType() {
            return Optional.of(TcpDeviceConfig.class);
        }

        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The form schema is derived from two types, the common profile config and the
            // TCP-specific config. The form is labelled "Device Connection" and tagged "WRITING".
            return Optional.of(new ExtensionPointResourceForm(
                DEVICE_RESOURCE_TYPE,
                "Device Connection",
                TYPE_ID,
                SchemaUtil.fromType(DeviceProfileConfig.class),
                SchemaUtil.fromType(TcpDeviceConfig.class),
                Set.of("WRITING")
            ));
        }

        protected void customizeGson(GsonBuilder builder) {
            // The same adapter factory is registered by the UDP extension point as well.
            builder.registerTypeAdapterFactory(new CaseInsensitiveEnumAdapterFactory());
        }

        /**
         * Report {@link Driver#isConnected()} in the health check, with the driver status
         * as the message.
         *
         * @param driver The device being checked.
         * @param name   The internal, stable name of the device.
         */
        @Override
        public HealthCheck.Result healthCheck(Device driver, String name) {
            // The pattern match succeeds only for a LegacyDriverAdapter that wraps a TCPDriver,
            // binding both names in one test. Any other device, including a wrapped UDPDriver,
            // falls through to the base check.
            if (driver instanceof LegacyDriverAdapter<?> adapter && adapter.getDriver() instanceof TCPDriver tcpDriver) {

                if (tcpDriver.isConnected()) {
                    // The driver status string is the message in both the healthy and the
                    // unhealthy result.
                    return HealthCheck.Result.healthy(tcpDriver.getDriverStatus());
                }
                else {
                    return HealthCheck.Result.unhealthy(tcpDriver.getDriverStatus());
                }
            }

            // Used for every device that is not a wrapped TCPDriver.
            return super.healthCheck(driver, name);
        }
    }

    /**
     * Mirrors TcpDeviceExtensionPoint but has no health check override, so UDP devices always get
     * the base class health check.
     */
    public static class UdpDeviceExtensionPoint extends DriverExtensionPointAdapter<UdpDeviceConfig> {
        public static final String TYPE_ID = "UDPDriver";

        protected UdpDeviceExtensionPoint() {
            // With TYPE_ID "UDPDriver" the keys become "TCPUDP.UDPDriver.NameKey" and
            // "TCPUDP.UDPDriver.DescriptionKey".
            super(TYPE_ID, "TCPUDP."+TYPE_ID+".NameKey", "TCPUDP."+TYPE_ID+".DescriptionKey", UdpDeviceConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext context, DeviceProfileConfig profile, UdpDeviceConfig deviceSettings) {
            // The driver is built from the UDP config alone, with the profile not passed on.
            return new UDPDriver(context, deviceSettings);
        }

        public Optional<UdpDeviceConfig> defaultSettings() {
            return Optional.of(UdpDeviceConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable UdpDeviceConfig obj, ValidationErrors.@Nullable Builder errors) {

            // Same rule as TCP: a null config or a null builder skips validation.
            if (obj != null && errors != null) {

                obj.validate(errors);
            }
        }

        public Optional<Class<UdpDeviceConfig>> settingsType() {
            return Optional.of(UdpDeviceConfig.class);
        }

        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // Same form layout as TCP, but the schema uses UdpDeviceConfig and the tag is "UDP"
            // instead of "WRITING".
            return Optional.of(new ExtensionPointResourceForm(
                DEVICE_RESOURCE_TYPE,
                "Device Connection",
                TYPE_ID,
                SchemaUtil.fromType(DeviceProfileConfig.class),
                SchemaUtil.fromType(UdpDeviceConfig.class),
                Set.of("UDP")
            ));
        }

        protected void customizeGson(GsonBuilder builder) {
            builder.registerTypeAdapterFactory(new CaseInsensitiveEnumAdapterFactory());
        }
    }


}
