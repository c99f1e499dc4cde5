/*
 * Gateway module hook for the Modbus drivers. At setup it registers a localization bundle and a
 * browser script module. It tracks the license through a listener that startup adds and shutdown
 * removes. It publishes three device extension points (TCP, RTU over TCP and serial RTU), each of
 * which builds a driver from its config plus the address map text stored under
 * ADDRESS_MAP_DATA_KEY in the device resource. It also supplies migration strategies that turn
 * legacy settings records into JSON resources, rename fields into grouped keys, add a derived
 * write-request limit and copy the legacy address map into resource data, which is where
 * createDriver later reads it.
 */
package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingContext;
import com.garvozo.ignition.gateway.config.migration.RecordEncodingDelegate;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.opcua.server.DriverExtensionPointAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.drivers.modbus2.configuration.settings.ModbusRtuDriverSettings;
import com.garvozo.xopc.drivers.modbus2.configuration.settings.ModbusTcpDriverSettings;
import com.garvozo.xopc.drivers.modbus2.serial.ModbusRTUDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ModuleHook extends AbstractDeviceModuleHook {

    /**
     * Used both for the module lookup in setup and as the key for adding and removing the license
     * listener, so the two calls must use the same value.
     */
    static final String MODBUS_MODULE_ID = "com.garvozo.opcua.drivers.modbus";
    /**
     * Resource data key shared by the migration augmenter, which writes the address map, and every
     * createDriver, which reads it. Changing it would leave already migrated resources with a map
     * that no driver looks up.
     */
    public static final String ADDRESS_MAP_DATA_KEY = "address-map.txt";

    /**
     * Static, so isLicenseValid can be called without a hook instance. It is volatile because
     * startup and the license listener write it while other threads may read it. It stays false
     * until a non-null license state arrives.
     */
    private static volatile boolean licensed;
    /**
     * Holds the exact listener instance registered in startup, so shutdown can remove that same
     * object.
     */
    private volatile LicenseStateUpdateListener licenseListener;


    /**
     * One shared instance: setup registers it with the gateway, and the "Addresses" menu action of
     * all three extension points refers to it by reference.
     */
    private static final SystemJsModule jsModule =
        new SystemJsModule(
            "com.garvozo.opcua.drivers.modbus",
            "/res/driver-modbus/js/web-ui/driver-modbus.js"
        );



    /**
     * Registers the bundle and script module before delegating to super.setup, so both exist
     * before the base hook does its own setup work.
     */
    public void setup(@NonNull GatewayContext context) {
        // Bundle name "Modbus" is the prefix of the keys the extension points pass to their
        // constructors, such as "Modbus.ModbusTcpDriverType.Name". Shutdown removes the bundle by
        // the same name.
        BundleUtil.get().addBundle("Modbus", getClass(), "Modbus");

        GatewayModule module = context.getModuleManager().getModule(MODBUS_MODULE_ID);
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        // Registration makes the script at the given path loadable, which the ReactComponentInfo
        // entries that reference jsModule depend on.
        context.getWebResourceManager().getSystemJsModuleRegistry().add(jsModule);

        super.setup(context);
    }

    /**
     * The license flag is set from the activation state first and the listener is attached next.
     * Both happen before super.startup, so the flag already holds a value when the base startup
     * runs.
     */
    public void startup(@NonNull LicenseState activationState) {
        setLicenseState(activationState);

        GatewayContext context = getContext();
        assert context != null;

        // The assignment inside the argument stores the lambda in licenseListener at the same
        // moment it is registered. Each later license event for this module id updates the static
        // flag.
        context.getLicenseManager().addLicenseStateUpdateListener(
            MODBUS_MODULE_ID,
            licenseListener = stateEvent -> setLicenseState(stateEvent.getLicenseState())
        );

        super.startup(activationState);
    }

    /**
     * Undoes what setup and startup added, removing the bundle and the listener, and then lets the
     * base hook shut down.
     */
    public void shutdown() {
        BundleUtil.get().removeBundle("Modbus");

        GatewayContext context = getContext();
        assert context != null;

        // Passes the stored instance; a newly built lambda would not match the one that was
        // registered.
        context.getLicenseManager().removeLicenseStateUpdateListener(MODBUS_MODULE_ID, licenseListener);


        super.shutdown();
    }

    /**
     * A null state is ignored, so the previous flag value is kept. Otherwise the flag is true
     * unless the trial has expired. For example, an expired trial sets it to false, and a later
     * event with a non-expired state sets it back to true.
     */
    private static void setLicenseState(LicenseState state) {
        if (state != null) {
            licensed = !state.isTrialExpired();
        }
    }

    /**
     * Returns the last value written by setLicenseState, or false if no non-null state has arrived
     * yet.
     */
    public static boolean isLicenseValid() {
        return licensed;
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    /**
     * Builds new instances on every call, in the order TCP, RTU over TCP, then serial RTU. Each
     * TYPE_ID must match a migration strategy in getRecordMigrationStrategies for legacy records
     * to convert.
     */
    protected List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
        return List.of(
            new ModbusTcpDeviceExtensionPoint(),
            new ModbusRtuTcpDeviceExtensionPoint(),
            new ModbusRtuDeviceExtensionPoint()
        );
    }

    /**
     * Alias under which this module's mounted resources and routes are exposed.
     */
    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("driver-modbus");
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    /**
     * Route setup lives entirely in ModbusAddressMapRouteHandler; this hook only hands it the
     * route group.
     */
    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        ModbusAddressMapRouteHandler.mountRoutes(routes);
    }

    /**
     * Builds one strategy per extension point TYPE_ID. Each one links the legacy settings record
     * to the device profile record through the DeviceSettings foreign key, encodes its fields to
     * JSON, and runs ModbusAddressMapFileMigration to move the address map into resource data. The
     * TCP and RTU-over-TCP entries are identical except for the type id.
     */
    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        var strategies = new ArrayList<IdbMigrationStrategy>();

        strategies.add(
            ExtensionPointRecordMigrationStrategy.newBuilder(ModbusTcpDeviceExtensionPoint.TYPE_ID)
                .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
                .profileMeta(DeviceSettingsRecord.META)
                .settingsRecordForeignKey(ModbusTcpDriverSettings.DeviceSettings)
                .settingsMeta(ModbusTcpDriverSettings.META)
                .withSettingsEncoder(newModbusTcpSettingsEncoder())
                .resourceMigrationAugmenter(new ModbusAddressMapFileMigration())
                .build()
        );

        strategies.add(
            // Note: intentionally mapping ModbusTcpDriverSettings for "ModbusRtuOverTcp" ext point.
            ExtensionPointRecordMigrationStrategy.newBuilder(ModbusRtuTcpDeviceExtensionPoint.TYPE_ID)
                .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
                .profileMeta(DeviceSettingsRecord.META)
                .settingsRecordForeignKey(ModbusTcpDriverSettings.DeviceSettings)
                .settingsMeta(ModbusTcpDriverSettings.META)
                .withSettingsEncoder(newModbusTcpSettingsEncoder())
                .resourceMigrationAugmenter(new ModbusAddressMapFileMigration())
                .build()
        );

        // The serial RTU entry uses the RTU settings meta and foreign key together with the RTU
        // encoder, which maps serial-port fields in place of hostname and port.
        strategies.add(
            ExtensionPointRecordMigrationStrategy.newBuilder(ModbusRtuDeviceExtensionPoint.TYPE_ID)
                .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
                .profileMeta(DeviceSettingsRecord.META)
                .settingsRecordForeignKey(ModbusRtuDriverSettings.DeviceSettings)
                .settingsMeta(ModbusRtuDriverSettings.META)
                .withSettingsEncoder(newModbusRtuSettingsEncoder())
                .resourceMigrationAugmenter(new ModbusAddressMapFileMigration())
                .build()
        );

        return strategies;
    }

    /**
     * Maps the legacy settings record fields to their JSON keys.
     * Then, {@link #settingsEncoderWithUpgrades(DefaultRecordEncodingDelegate)} populates
     * any additional derived keys.
     */
    private static RecordEncodingDelegate newModbusTcpSettingsEncoder() {
        // Each dotted name places a field under a group key. settingsEncoderWithUpgrades later
        // reads "requestOptimization" as a JSON object, so at least one field must map under that
        // prefix, and MaxHoldingRegistersPerRequest must stay among them.
        var encoder = DefaultRecordEncodingDelegate.newBuilder()
            .withCustomFieldName(ModbusTcpDriverSettings.Hostname, "connectivity.hostname")
            .withCustomFieldName(ModbusTcpDriverSettings.Port, "connectivity.port")
            .withCustomFieldName(ModbusTcpDriverSettings.LocalAddress, "connectivity.localAddress")
            .withCustomFieldName(ModbusTcpDriverSettings.CommunicationTimeout, "connectivity.communicationTimeout")
            .withCustomFieldName(ModbusTcpDriverSettings.ConcurrentRequests, "requestOptimization.concurrentRequests")
            // maxHoldingRegistersPerWriteRequest is added by settingsEncoderWithUpgrades
            .withCustomFieldName(ModbusTcpDriverSettings.MaxHoldingRegistersPerRequest, "requestOptimization.maxHoldingRegistersPerRequest")
            .withCustomFieldName(ModbusTcpDriverSettings.MaxInputRegistersPerRequest, "requestOptimization.maxInputRegistersPerRequest")
            .withCustomFieldName(ModbusTcpDriverSettings.MaxCoilsPerRequest, "requestOptimization.maxCoilsPerRequest")
            .withCustomFieldName(ModbusTcpDriverSettings.MaxDiscreteInputsPerRequest, "requestOptimization.maxDiscreteInputsPerRequest")
            .withCustomFieldName(ModbusTcpDriverSettings.SpanGaps, "requestOptimization.spanGaps")
            .withCustomFieldName(ModbusTcpDriverSettings.WriteMultipleRegistersRequestAllowed, "writeRequests.writeMultipleRegistersRequestAllowed")
            .withCustomFieldName(ModbusTcpDriverSettings.ForceMultipleRegisterWritesEnabled, "writeRequests.forceMultipleRegisterWritesEnabled")
            .withCustomFieldName(ModbusTcpDriverSettings.WriteMultipleCoilsRequestAllowed, "writeRequests.writeMultipleCoilsRequestAllowed")
            .withCustomFieldName(ModbusTcpDriverSettings.ReadMultipleRegistersRequestAllowed, "readRequests.readMultipleRegistersRequestAllowed")
            .withCustomFieldName(ModbusTcpDriverSettings.ReadMultipleCoilsAllowed, "readRequests.readMultipleCoilsAllowed")
            .withCustomFieldName(ModbusTcpDriverSettings.ReadMultipleDiscreteInputsAllowed, "readRequests.readMultipleDiscreteInputsAllowed")
            .withCustomFieldName(ModbusTcpDriverSettings.ReconnectAfterConsecutiveTimeouts, "advanced.reconnectAfterConsecutiveTimeouts")
            .withCustomFieldName(ModbusTcpDriverSettings.ReverseWordOrder, "advanced.reverseWordOrder")
            .withCustomFieldName(ModbusTcpDriverSettings.ZeroBasedAddressing, "advanced.zeroBasedAddressing")
            .withCustomFieldName(ModbusTcpDriverSettings.MaxRetryCount, "advanced.maxRetryCount")
            .withCustomFieldName(ModbusTcpDriverSettings.ReverseStringByteOrder, "stringHandling.reverseByteOrder")
            .withCustomFieldName(ModbusTcpDriverSettings.RightJustifyStrings, "stringHandling.rightJustifyStrings")
            .withCustomFieldName(ModbusTcpDriverSettings.ReadRawStrings, "stringHandling.readRawStrings")
            .ignoreField(ModbusTcpDriverSettings.AddressMap) // handled by ModbusAddressMapFileMigration
            .ignoreField(ModbusTcpDriverSettings.OldZeroBasedAddressing) // "new" field is ZeroBasedAddressing
            .build();

        // Wraps the built encoder so that every record it encodes also gets the derived
        // write-request limit.
        return settingsEncoderWithUpgrades(encoder);
    }

    /**
     * Specific for Modbus RTU. See {@link #newModbusTcpSettingsEncoder()} for details.
     */
    private static RecordEncodingDelegate newModbusRtuSettingsEncoder() {
        // Same grouping as the TCP encoder, but the connectivity group holds the serial fields.
        // ConcurrentRequests and LocalAddress are not mapped here.
        var encoder = DefaultRecordEncodingDelegate.newBuilder()
            .withCustomFieldName(ModbusRtuDriverSettings.SerialPort, "connectivity.serialPort")
            .withCustomFieldName(ModbusRtuDriverSettings.BR, "connectivity.bitRate")
            .withCustomFieldName(ModbusRtuDriverSettings.DB, "connectivity.dataBits")
            .withCustomFieldName(ModbusRtuDriverSettings.P, "connectivity.parity")
            .withCustomFieldName(ModbusRtuDriverSettings.SB, "connectivity.stopBits")
            .withCustomFieldName(ModbusRtuDriverSettings.H, "connectivity.handshake")
            .withCustomFieldName(ModbusRtuDriverSettings.CommunicationTimeout, "connectivity.communicationTimeout")
            .withCustomFieldName(ModbusRtuDriverSettings.RS485Mode, "connectivity.rs485Mode")
            // maxHoldingRegistersPerWriteRequest is added by settingsEncoderWithUpgrades
            .withCustomFieldName(ModbusRtuDriverSettings.MaxHoldingRegistersPerRequest, "requestOptimization.maxHoldingRegistersPerRequest")
            .withCustomFieldName(ModbusRtuDriverSettings.MaxInputRegistersPerRequest, "requestOptimization.maxInputRegistersPerRequest")
            .withCustomFieldName(ModbusRtuDriverSettings.MaxCoilsPerRequest, "requestOptimization.maxCoilsPerRequest")
            .withCustomFieldName(ModbusRtuDriverSettings.MaxDiscreteInputsPerRequest, "requestOptimization.maxDiscreteInputsPerRequest")
            .withCustomFieldName(ModbusRtuDriverSettings.SpanGaps, "requestOptimization.spanGaps")
            .withCustomFieldName(ModbusRtuDriverSettings.WriteMultipleRegistersRequestAllowed, "writeRequests.writeMultipleRegistersRequestAllowed")
            .withCustomFieldName(ModbusRtuDriverSettings.ForceMultipleRegisterWritesEnabled, "writeRequests.forceMultipleRegisterWritesEnabled")
            .withCustomFieldName(ModbusRtuDriverSettings.WriteMultipleCoilsRequestAllowed, "writeRequests.writeMultipleCoilsRequestAllowed")
            .withCustomFieldName(ModbusRtuDriverSettings.ReadMultipleRegistersRequestAllowed, "readRequests.readMultipleRegistersRequestAllowed")
            .withCustomFieldName(ModbusRtuDriverSettings.ReadMultipleCoilsAllowed, "readRequests.readMultipleCoilsAllowed")
            .withCustomFieldName(ModbusRtuDriverSettings.ReadMultipleDiscreteInputsAllowed, "readRequests.readMultipleDiscreteInputsAllowed")
            .withCustomFieldName(ModbusRtuDriverSettings.ReconnectAfterConsecutiveTimeouts, "advanced.reconnectAfterConsecutiveTimeouts")
            .withCustomFieldName(ModbusRtuDriverSettings.ReverseWordOrder, "advanced.reverseWordOrder")
            .withCustomFieldName(ModbusRtuDriverSettings.ZeroBasedAddressing, "advanced.zeroBasedAddressing")
            .withCustomFieldName(ModbusRtuDriverSettings.MaxRetryCount, "advanced.maxRetryCount")
            .withCustomFieldName(ModbusRtuDriverSettings.ReverseStringByteOrder, "stringHandling.reverseByteOrder")
            .withCustomFieldName(ModbusRtuDriverSettings.RightJustifyStrings, "stringHandling.rightJustifyStrings")
            .withCustomFieldName(ModbusRtuDriverSettings.ReadRawStrings, "stringHandling.readRawStrings")
            .ignoreField(ModbusRtuDriverSettings.AddressMap) // handled by ModbusAddressMapFileMigration
            .ignoreField(ModbusRtuDriverSettings.OldZeroBasedAddressing) // "new" field is ZeroBasedAddressing
            .build();

        // Returns the same upgrade wrapper used for TCP, so both encoders produce
        // maxHoldingRegistersPerWriteRequest.
        return settingsEncoderWithUpgrades(encoder);
    }

    /**
     * Returns a delegate that runs the base encoding first and then edits the resulting JSON in
     * place. If "requestOptimization" or "maxHoldingRegistersPerRequest" is missing, get returns
     * null and the chained call throws, which aborts encoding of that record.
     */
    private static RecordEncodingDelegate settingsEncoderWithUpgrades(DefaultRecordEncodingDelegate encoder) {
        return (RecordEncodingContext context) -> {
            var encoded = encoder.encodeRecord(context);
            var requestOptimization = encoded.getAsJsonObject().get("requestOptimization").getAsJsonObject();

            // Write requests are capped at 123 holding registers
            var maxHoldingRegistersPerRequest = requestOptimization.get("maxHoldingRegistersPerRequest").getAsJsonPrimitive().getAsLong();
            // Takes the smaller of 123 and the read limit. For example, a legacy limit of 125
            // gives 123 for writes, while a limit of 100 gives 100 unchanged.
            var maxHoldingRegisterPerWriteRequest = Math.min(123, maxHoldingRegistersPerRequest);

            // Stored beside the read limit under requestOptimization. JsonObject.add replaces any
            // member that already has this name.
            requestOptimization.add("maxHoldingRegistersPerWriteRequest", new JsonPrimitive(maxHoldingRegisterPerWriteRequest));

            return encoded;
        };
    }


    /**
     * Plain Modbus TCP device type, configured by ModbusTcpConfig and backed by ModbusDriver2.
     */
    static class ModbusTcpDeviceExtensionPoint extends DriverExtensionPointAdapter<ModbusTcpConfig> {
        public static final String TYPE_ID = "ModbusTcp";

        protected ModbusTcpDeviceExtensionPoint() {
            super(TYPE_ID, "Modbus.ModbusTcpDriverType.Name", "Modbus.ModbusTcpDriverType.Description", ModbusTcpConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext context, DeviceProfileConfig profileConfig, ModbusTcpConfig deviceConfig) {
            // Reads the address map from the device's decoded resource. If no data exists under
            // the key, null is passed to the driver constructor.
            Resource resource = context.getDeviceContext().getDecodedResource().resource();
            String addressMap = resource.getData(ADDRESS_MAP_DATA_KEY)
                .map(ImmutableBytes::getBytesAsString)
                .orElse(null);

            return new ModbusDriver2(context, deviceConfig, addressMap);
        }

        @Override
        public Optional<ModbusTcpConfig> defaultSettings() {
            // Default config offered for new TCP devices; the RTU-over-TCP type returns the same
            // default.
            return Optional.of(ModbusTcpConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable ModbusTcpConfig settings, ValidationErrors.@Nullable Builder errors) {
            // When either argument is null, the method returns without recording anything, so the
            // settings pass validation.
            if (settings == null || errors == null) {
                return;
            }

            settings.validate(errors);
        }

        @Override
        public Optional<Class<ModbusTcpConfig>> settingsType() {
            return Optional.of(ModbusTcpConfig.class);
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The form combines the profile schema and the TCP config schema for this TYPE_ID. The
            // same form is returned for every ComponentType value.
            return Optional.of(
                new ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "Device Connection",
                    TYPE_ID,
                    SchemaUtil.fromType(DeviceProfileConfig.class),
                    SchemaUtil.fromType(ModbusTcpConfig.class),
                    Set.of("ADVANCED", "STRING HANDLING")
                )
            );
        }

        @Override
        public List<MenuAction> getMenuActions() {
            // Two actions. Only "Addresses" points at the shared jsModule; "View Details" passes a
            // null module.
            return List.of(
                new MenuAction(
                    "Addresses", "Address Configuration",
                    new ReactComponentInfo("AddressConfiguration", jsModule)
                ),
                new MenuAction(
                    "View Details", "View device details.",
                    new ReactComponentInfo("DeviceDetails", null)
                )
            );
        }

    }

    /**
     * "Modbus RTU over TCP"
     */
    static class ModbusRtuTcpDeviceExtensionPoint extends DriverExtensionPointAdapter<ModbusTcpConfig> {
        /**
         * Shares ModbusTcpConfig, its default, its validation and its form with the TCP type. Only
         * the driver class and the display keys differ.
         */
        public static final String TYPE_ID = "ModbusRtuOverTcp";

        protected ModbusRtuTcpDeviceExtensionPoint() {
            super(TYPE_ID, "Modbus.ModbusRtuOverTcpDriverType.Name", "Modbus.ModbusRtuOverTcpDriverType.Description", ModbusTcpConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext context, DeviceProfileConfig profileConfig, ModbusTcpConfig deviceConfig) {
            Resource resource = context.getDeviceContext().getDecodedResource().resource();
            String addressMap = resource.getData(ADDRESS_MAP_DATA_KEY)
                .map(ImmutableBytes::getBytesAsString)
                .orElse(null);

            // The one place where this type differs from ModbusTcpDeviceExtensionPoint: it builds
            // a ModbusOverTCPDriver.
            return new ModbusOverTCPDriver(context, deviceConfig, addressMap);
        }

        @Override
        public Optional<ModbusTcpConfig> defaultSettings() {
            return Optional.of(ModbusTcpConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable ModbusTcpConfig settings, ValidationErrors.@Nullable Builder errors) {
            if (settings == null || errors == null) {
                return;
            }

            settings.validate(errors);
        }

        @Override
        public Optional<Class<ModbusTcpConfig>> settingsType() {
            return Optional.of(ModbusTcpConfig.class);
        }


        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // Uses the ModbusTcpConfig schema, as the TCP type does, because both types share one
            // config class.
            return Optional.of(
                new ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "Device Connection",
                    TYPE_ID,
                    SchemaUtil.fromType(DeviceProfileConfig.class),
                    SchemaUtil.fromType(ModbusTcpConfig.class),
                    Set.of("ADVANCED", "STRING HANDLING")
                )
            );
        }

        @Override
        public List<MenuAction> getMenuActions() {
            return List.of(
                new MenuAction(
                    "Addresses", "Address Configuration",
                    new ReactComponentInfo("AddressConfiguration", jsModule)
                ),
                new MenuAction(
                    "View Details", "View device details.",
                    new ReactComponentInfo("DeviceDetails", null)
                )
            );
        }
    }

    /**
     * Not used for migrating old "Modbus Rtu Over TCP" settings. Use {@link ModbusRtuTcpDeviceExtensionPoint} instead.
     */
    static class ModbusRtuDeviceExtensionPoint extends DriverExtensionPointAdapter<ModbusRtuConfig> {
        /**
         * Serial Modbus RTU device type, configured by ModbusRtuConfig and backed by
         * ModbusRTUDriver.
         */
        public static final String TYPE_ID = "ModbusRtu";

        protected ModbusRtuDeviceExtensionPoint() {
            super(TYPE_ID, "Modbus.ModbusRtuDriverType.Name", "Modbus.ModbusRtuDriverType.Description", ModbusRtuConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext context, DeviceProfileConfig profileConfig, ModbusRtuConfig deviceConfig) {
            Resource resource = context.getDeviceContext().getDecodedResource().resource();
            // Same address map lookup as the TCP types. An absent entry yields null.
            String addressMap = resource.getData(ADDRESS_MAP_DATA_KEY)
                .map(ImmutableBytes::getBytesAsString)
                .orElse(null);

            // Built from ModbusRtuConfig, unlike the two TCP-configured types.
            return new ModbusRTUDriver(context, deviceConfig, addressMap);
        }

        @Override
        public Optional<ModbusRtuConfig> defaultSettings() {
            return Optional.of(ModbusRtuConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable ModbusRtuConfig settings, ValidationErrors.@Nullable Builder errors) {
            // Returns without reporting errors when either the settings or the error builder is
            // null.
            if (settings == null || errors == null) {
                return;
            }

            settings.validate(errors);
        }

        @Override
        public Optional<Class<ModbusRtuConfig>> settingsType() {
            return Optional.of(ModbusRtuConfig.class);
        }


        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // Form built from the ModbusRtuConfig schema under this TYPE_ID.
            return Optional.of(
                new ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "Device Connection",
                    TYPE_ID,
                    SchemaUtil.fromType(DeviceProfileConfig.class),
                    SchemaUtil.fromType(ModbusRtuConfig.class),
                    Set.of("ADVANCED", "STRING HANDLING")
                )
            );
        }

        @Override
        public List<MenuAction> getMenuActions() {
            // Same two menu actions as the TCP types.
            return List.of(
                new MenuAction(
                    "Addresses", "Address Configuration",
                    new ReactComponentInfo("AddressConfiguration", jsModule)
                ),
                new MenuAction(
                    "View Details", "View device details.",
                    new ReactComponentInfo("DeviceDetails", null)
                )
            );
        }

        /**
         * Only this extension point registers the CaseInsensitiveEnumAdapterFactory on its Gson
         * builder. The two TCP types leave their Gson unchanged.
         */
        @Override
        protected void customizeGson(GsonBuilder builder) {
            builder.registerTypeAdapterFactory(new CaseInsensitiveEnumAdapterFactory());
        }
    }

    /**
     * Runs during each strategy's resource migration. It copies the legacy address map string into
     * resource data so that createDriver can read it under ADDRESS_MAP_DATA_KEY. Both encoders
     * skip the AddressMap field, so this augmenter is the only path that carries it over.
     */
    private static class ModbusAddressMapFileMigration implements ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {
        @Override
        public void augment(
            MigrationContext context,
            PersistentRecord profileRecord,
            @Nullable PersistentRecord settingsRecord,
            ResourceBuilder resourceBuilder
        ) {
            // The map is taken only when the settings record is one of the two legacy settings
            // types. A null record or any other type leaves it null.
            String addressMap = null;
            if (settingsRecord instanceof ModbusTcpDriverSettings modbusTcpDriverSettings) {
                addressMap = modbusTcpDriverSettings.getAddressMap();
            } else if (settingsRecord instanceof ModbusRtuDriverSettings modbusRtuDriverSettings) {
                addressMap = modbusRtuDriverSettings.getAddressMap();
            }
            // Null and empty maps both write nothing, so for such devices createDriver finds no
            // data and passes null to the driver.
            if (addressMap == null || addressMap.isEmpty()) {
                return;
            }

            // Stores the text under the same key the extension points read from.
            resourceBuilder.putData(ADDRESS_MAP_DATA_KEY, addressMap);
        }
    }
}
