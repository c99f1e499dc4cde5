/*
 * Connects the DNP3 driver to the gateway. During setup it confirms that the installed module's
 * hook is this object, builds the RPC handler, registers the browser script module, publishes the
 * static instance and updates the driver settings table. Between startup and shutdown a license
 * listener keeps a static flag current. The script module and the RPC implementation share the
 * handler made in setup, so setup must run first. A concurrent map tracks drivers by device name,
 * and nested classes supply the device type and the migration of legacy settings records.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.opcua.server.DriverExtensionPointAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.drivers.dnp3.common.scripting.Dnp3MasterOperator;
import com.garvozo.xopc.drivers.dnp3.common.scripting.LegacyDnp3CommonScriptModule;
import com.garvozo.xopc.drivers.dnp3.scripting.Dnp3RpcHandler;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Ignition-specific functionality for the Dnp3 driver. Handles discovery of the module and integration with the
 * Ignition SDK.
 */
public class Dnp3GatewayHook extends AbstractDeviceModuleHook {

    /**
     * The same ID is used to look up the installed module, to build the script URL and to key the
     * license listener, so those three must agree.
     */
    public static final String MODULE_ID = "com.garvozo.opcua.drivers.dnp3";

    public static final String LOGGER_BASE = "drivers.dnp3";

    public static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();

    /**
     * Another name for the shared OPC UA executor, not a separately owned pool.
     */
    static final ScheduledExecutorService SCHEDULER = OpcUa.SHARED_SCHEDULED_EXECUTOR;

    /**
     * Stays null until setup passes the module check. It is not volatile, so only threads that run
     * after setup will reliably see it.
     */
    private static Dnp3GatewayHook INSTANCE;
    /**
     * Shared by the registration in setup and by the menu action's React component, so both point
     * at the same script path.
     */
    private static final SystemJsModule jsModule = new SystemJsModule(
        MODULE_ID,
        "/res/" + MODULE_ID + "/js/web-ui/driver-dnp3.js"
    );
    /**
     * False until startup runs. It is volatile because the license listener writes it and other
     * threads read it through isLicensed.
     */
    public static volatile boolean licensed;

    // Running drivers, keyed by device name
    private final Map<String, Dnp3Driver> drivers = Maps.newConcurrentMap();
    /**
     * Null before setup. The script module and RPC implementation capture whatever value it holds
     * when they are created.
     */
    private Dnp3MasterOperator rpcFunctions;

    public static Dnp3GatewayHook get() {
        return INSTANCE;
    }

    public static boolean isLicensed() {
        return licensed;
    }

    private final Logger logger = LoggerFactory.getLogger(LOGGER_BASE + ".GatewayHook");
    private volatile GatewayContext context;
    private volatile LicenseStateUpdateListener licenseListener;

    @Override
    public void setup(GatewayContext context) {
        this.context = context;

        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);

        // Exits the whole process with status 0 if no module is registered under MODULE_ID or its
        // hook is another object, so none of the later registration happens.
        if (module == null || module.getHook() != this) {
            // The installed module's hook isn't this instance, so just exit
            System.exit(0);
        }

        // Created before super.setup and before the instance is published, so it exists by the
        // time the script manager or RPC layer asks for it.
        rpcFunctions = new Dnp3RpcHandler(context);

        context.getWebResourceManager().getSystemJsModuleRegistry().add(jsModule);

        INSTANCE = this;

        super.setup(context);

        BundleUtil.get().addBundle(Dnp3Driver.class);

        // A failed schema update is only logged, so setup still finishes and the module keeps
        // loading.
        try {
            context.getSchemaUpdater().updatePersistentRecords(Dnp3DriverSettings.META);
        } catch (Exception e) {
            logger.error("Error updating DNP3 driver settings record: ", e);
        }
    }

    @Override
    public void startup(LicenseState activationState) {
        super.startup(activationState);

        // Sets the flag from the activation state first, so it is correct before any change event
        // arrives.
        setLicenseState(activationState);

        // The lambda is stored in a field so that shutdown can remove the exact listener object
        // that was added here.
        context.getLicenseManager().addLicenseStateUpdateListener(
            MODULE_ID,
            licenseListener = event ->
                setLicenseState(event.getLicenseState())
        );
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();

        manager.addScriptModule(
            "system.dnp3",
            new LegacyDnp3CommonScriptModule(this.rpcFunctions),
            docProvider
        );
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // Removes the listener by the same module ID and object used in startup.
        context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, licenseListener);

        BundleUtil.get().removeBundle(Dnp3Driver.class);
    }

    @Override
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.of(
            GatewayRpcImplementation.of(ProtoRpcSerializer.DEFAULT_INSTANCE, rpcFunctions)
        );
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        new Dnp3DataRoutes(routes).mountRoutes();
    }

    @Override
    protected List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
        return List.of(new LegacyDnp3DeviceExtensionPoint());
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        // Turns legacy rows for the Dnp3Driver type into device resources. Each custom field name
        // moves one settings column to a dotted path under connectivity, advanced or defaults; for
        // example, the PORT column becomes "connectivity.port".
        ExtensionPointRecordMigrationStrategy strategy =
            ExtensionPointRecordMigrationStrategy.newBuilder(LegacyDnp3DeviceExtensionPoint.TYPE_ID)
                .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
                .profileMeta(DeviceSettingsRecord.META)
                .settingsRecordForeignKey(Dnp3DriverSettings.DEVICE_SETTINGS)
                .settingsMeta(Dnp3DriverSettings.META)
                .settingsEncoder(b -> b
                    .withCustomFieldName(Dnp3DriverSettings.HOSTNAME, "connectivity.hostname")
                    .withCustomFieldName(Dnp3DriverSettings.PORT, "connectivity.port")
                    .withCustomFieldName(Dnp3DriverSettings.LOCAL_ADDRESS, "connectivity.localAddress")
                    .withCustomFieldName(Dnp3DriverSettings.SOURCE_ADDRESS, "connectivity.sourceAddress")
                    .withCustomFieldName(Dnp3DriverSettings.DESTINATION_ADDRESS, "connectivity.destinationAddress")
                    .withCustomFieldName(Dnp3DriverSettings.TIMEOUT, "connectivity.timeout")
                    .withCustomFieldName(Dnp3DriverSettings.INTEGRITY_POLL_INTERVAL, "advanced.integrityPollInterval")
                    .withCustomFieldName(Dnp3DriverSettings.DIRECT_OPERATE_ENABLED, "advanced.directOperateEnabled")
                    .withCustomFieldName(Dnp3DriverSettings.UNSOLICITED_MESSAGES_ENABLED, "advanced.unsolicitedMessagingEnabled")
                    .withCustomFieldName(Dnp3DriverSettings.MAX_MESSAGE_FRAGMENT_SIZE, "advanced.maxMessageFragmentSize")
                    .withCustomFieldName(Dnp3DriverSettings.RETRIES, "advanced.retries")
                    .withCustomFieldName(Dnp3DriverSettings.TIME_SYNCHRONIZATION_ENABLED, "advanced.timeSynchronizationEnabled")
                    .withCustomFieldName(Dnp3DriverSettings.OUTSTATION_CONFORMANCE_DEFAULT, "advanced.implementationLevel")
                    .withCustomFieldName(Dnp3DriverSettings.ANALOG_INPUT_DEFAULT_VALUE_TYPE, "defaults.analogInput")
                    .withCustomFieldName(Dnp3DriverSettings.ANALOG_INPUT_FROZEN_DEFAULT_VALUE_TYPE, "defaults.frozenAnalogInput")
                    .withCustomFieldName(Dnp3DriverSettings.ANALOG_OUTPUT_DEFAULT_VALUE_TYPE, "defaults.analogOutput")
                    .withCustomFieldName(Dnp3DriverSettings.COUNTER_DEFAULT_VALUE_TYPE, "defaults.counter")
                    .withCustomFieldName(Dnp3DriverSettings.COUNTER_FROZEN_DEFAULT_VALUE_TYPE, "defaults.frozenCounter")
                    .withCustomFieldName(Dnp3DriverSettings.BINARY_INPUT_DEFAULT_VALUE_TYPE, "defaults.binaryInput")
                    .withCustomFieldName(Dnp3DriverSettings.DOUBLE_BIT_BINARY_INPUT_DEFAULT_VALUE_TYPE, "defaults.doubleBitBinaryInput")
                    .withCustomFieldName(Dnp3DriverSettings.BINARY_OUTPUT_DEFAULT_VALUE_TYPE, "defaults.binaryOutput")
                    .ignoreField(Dnp3DriverSettings.ADDRESS_MAP)
                )
                .resourceMigrationAugmenter(new Dnp3AliasedPointsMigration())
                .build();

        return List.of(strategy);
    }

    /**
     * True unless the trial has expired, so both an unexpired trial and a state with no expired
     * trial count as licensed.
     */
    private static void setLicenseState(LicenseState state) {
        licensed = !state.isTrialExpired();
    }

    /**
     * Keyed by device name, so a second driver with the same name replaces the first in the map.
     */
    public void addDriverInstance(Dnp3Driver driver) {
        drivers.put(driver.getDeviceName(), driver);
    }

    /**
     * Removes by name only. If another driver has since been stored under that name, that other
     * driver is the one removed.
     */
    public void removeDriverInstance(Dnp3Driver driver) {
        drivers.remove(driver.getDeviceName());
    }

    /**
     * Returns null when no driver is stored under the name.
     */
    public Dnp3Driver getDriverInstance(String deviceName) {
        return drivers.get(deviceName);
    }

    /**
     * Device type registered through getDeviceExtensionPoints. Its TYPE_ID also selects which
     * legacy records the migration strategy converts.
     */
    static class LegacyDnp3DeviceExtensionPoint extends DriverExtensionPointAdapter<Dnp3DriverConfig> {

        static final String TYPE_ID = "Dnp3Driver";

        protected LegacyDnp3DeviceExtensionPoint() {
            // The name and description arguments are bundle keys, resolved through the bundle
            // added in setup.
            super(TYPE_ID, "Dnp3Driver.Dnp3DriverType.Name", "Dnp3Driver.Dnp3DriverType.Description", Dnp3DriverConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext driverContext, DeviceProfileConfig driverSettings, Dnp3DriverConfig typeSpecificSettings) {
            // Only the type-specific config reaches the driver, together with the driver context.
            return new Dnp3Driver(driverContext, typeSpecificSettings);
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The form combines the generic device profile schema with the DNP3 config schema and
            // passes two section names alongside them.
            return Optional.of(new ExtensionPointResourceForm(
                DEVICE_RESOURCE_TYPE,
                "Device Connection",
                TYPE_ID,
                SchemaUtil.fromType(DeviceProfileConfig.class),
                SchemaUtil.fromType(Dnp3DriverConfig.class),
                Set.of(
                    "ADVANCED",
                    "DEFAULT VALUE TYPES"
                )
            ));
        }

        @Override
        public List<MenuAction> getMenuActions() {
            // Opens the DeviceConfiguration component from the same script module registered in
            // setup.
            return List.of(new MenuAction(
                "Aliased Points",
                "Device Configuration",
                new ReactComponentInfo(
                    "DeviceConfiguration",
                    jsModule
                )
            ));
        }

        @Override
        public Optional<Dnp3DriverConfig> defaultSettings() {
            return Optional.of(Dnp3DriverConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable Dnp3DriverConfig typeSpecificSettings, ValidationErrors.@Nullable Builder errors) {
            // With either argument null there is nothing to check or nowhere to report, so
            // validation is skipped.
            if (typeSpecificSettings == null || errors == null) {
                return;
            }

            typeSpecificSettings.validate(errors);
        }

        @Override
        protected void customizeGson(GsonBuilder gsonBuilder) {
            // Adds the case-insensitive enum adapter factory to the JSON setup this extension
            // point uses.
            gsonBuilder.registerTypeAdapterFactory(new CaseInsensitiveEnumAdapterFactory());
        }

        @Override
        public HealthCheck.Result healthCheck(Device device, String deviceSettingsId) {
            String state = device.getStatus();

            // Only the status "Connected", in any letter case, counts as healthy. The status text
            // is reported in both cases, and a null status falls to unhealthy.
            if ("Connected".equalsIgnoreCase(state)) {
                return HealthCheck.Result.healthy(state);
            } else {
                return HealthCheck.Result.unhealthy(state);
            }
        }
    }

    /**
     * Copies the legacy address map into the migrated resource as a separate data file.
     */
    private static class Dnp3AliasedPointsMigration implements ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {

        @Override
        public void augment(MigrationContext context, PersistentRecord profileRecord, @Nullable PersistentRecord settingsRecord, ResourceBuilder resourceBuilder) {
            // A null settings record or one of another type fails this check and nothing is added.
            if (settingsRecord instanceof Dnp3DriverSettings dnp3DriverSettings) {
                String addressMap = dnp3DriverSettings.getAddressMap();

                // Null or blank maps are skipped, so no empty aliased-points.csv is written.
                if (addressMap != null && !addressMap.isBlank()) {
                    resourceBuilder.putData("aliased-points.csv", addressMap);
                }
            }
        }
    }
}
