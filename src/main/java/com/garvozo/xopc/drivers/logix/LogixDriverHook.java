/*
 * Plugs the Logix driver into the gateway as a module. On setup it checks that it is the hook
 * registered under MODULE_ID, it tracks license state in a static flag, and it registers one
 * device extension point. The extension point builds a LogixDriver from a LogixDriverConfig and
 * supplies the settings form, defaults, validation and a health check.
 * getRecordMigrationStrategies maps the legacy settings record onto the config's dotted field
 * paths. startup registers a license listener, and shutdown later removes it through the stored
 * instance.
 */
package com.garvozo.xopc.drivers.logix;

import com.codahale.metrics.health.HealthCheck;
import com.digitalpetri.enip.EtherNetIpShared;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.opcua.server.DriverExtensionPointAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.jspecify.annotations.Nullable;

public class LogixDriverHook extends AbstractDeviceModuleHook {

    public static final String MODULE_ID = "com.garvozo.opcua.drivers.logix";

    /**
     * Aliases the OpcUa shared executor, and nothing in this hook shuts it down.
     */
    static final ScheduledExecutorService SCHEDULER = OpcUa.SHARED_SCHEDULED_EXECUTOR;

    /**
     * Within this class it is written only by setLicenseState, both from startup and from the
     * license listener. Being volatile, each update is visible to readers such as isLicensed.
     */
    public static volatile boolean licensed;

    public static boolean isLicensed() {
        return licensed;
    }

    /**
     * Kept so that shutdown can pass the very same listener instance to
     * removeLicenseStateUpdateListener.
     */
    private volatile LicenseStateUpdateListener licenseListener;

    @Override
    public void setup(GatewayContext context) {
        super.setup(context);

        // Setup continues only if the module manager has a module under MODULE_ID whose hook is
        // this very instance. Otherwise System.exit(0) ends the JVM before the bundle is added.
        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        BundleUtil.get().addBundle(LogixDriver.class);
    }

    @Override
    public void startup(LicenseState activationState) {
        super.startup(activationState);

        // The flag is set before the listener exists, so isLicensed reflects the activation state
        // even if no update event ever arrives.
        setLicenseState(activationState);

        assert getContext() != null;
        // The assignment inside the argument both stores the listener and registers it, and each
        // event recomputes the flag from the event's license state.
        getContext().getLicenseManager().addLicenseStateUpdateListener(
            MODULE_ID,
            (licenseListener = (LicenseStateUpdateEvent e) -> {
                setLicenseState(e.getLicenseState());
            })
        );
    }

    @Override
    public void shutdown() {
        assert getContext() != null;
        // The steps run in reverse of setup and startup: the listener is removed first, then the
        // bundle, then the shared EtherNet/IP resources are released, and the superclass shutdown
        // runs last.
        getContext().getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, licenseListener);

        BundleUtil.get().removeBundle(LogixDriver.class);

        EtherNetIpShared.releaseSharedResources();

        super.shutdown();
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    protected List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
        return List.of(
            new LogixDeviceExtensionPoint()
        );
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        // Each withCustomFieldName maps a legacy settings column to the dotted path of the
        // matching LogixDriverConfig component. For example, SLOT_NUMBER becomes
        // advanced.slotNumber and CONCURRENCY becomes advanced.concurrentRequests.
        var driverStrategy = ExtensionPointRecordMigrationStrategy.newBuilder(LogixDeviceExtensionPoint.TYPE_ID)
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(LogixDriverSettings.DEVICE_SETTINGS)
            .settingsMeta(LogixDriverSettings.META)
            .settingsEncoder(b -> b.withCustomFieldName(LogixDriverSettings.HOSTNAME, "connectivity.hostname")
                .withCustomFieldName(LogixDriverSettings.PORT, "connectivity.port")
                .withCustomFieldName(LogixDriverSettings.LOCAL_ADDRESS, "connectivity.localAddress")
                .withCustomFieldName(LogixDriverSettings.TIMEOUT, "connectivity.timeout")
                .withCustomFieldName(LogixDriverSettings.CONNECTION_PATH, "connectivity.connectionPath")
                .withCustomFieldName(LogixDriverSettings.AUTO_REBROWSE_ENABLED, "advanced.automaticRebrowseEnabled")
                .withCustomFieldName(LogixDriverSettings.IDENTITY_REQUEST_FREQUENCY, "advanced.identityRequestFrequency")
                .withCustomFieldName(LogixDriverSettings.CIP_CONNECTION_SIZE, "advanced.cipConnectionSize")
                .withCustomFieldName(LogixDriverSettings.CIP_CONNECTION_TIMEOUT, "advanced.cipConnectionTimeout")
                .withCustomFieldName(LogixDriverSettings.SLOT_NUMBER, "advanced.slotNumber")
                .withCustomFieldName(LogixDriverSettings.CONCURRENCY, "advanced.concurrentRequests")
            )
            .build();

        return List.of(driverStrategy);
    }

    private static void setLicenseState(LicenseState licenseState) {
        // Only an expired trial clears the flag, and any other license state sets it to true.
        licensed = !licenseState.isTrialExpired();
    }

    /**
     * Ties together TYPE_ID, the resource bundle keys for the type's name and description, and
     * LogixDriverConfig as the settings type.
     */
    static class LogixDeviceExtensionPoint extends DriverExtensionPointAdapter<LogixDriverConfig> {

        public static final String TYPE_ID = "LogixDriver";

        public LogixDeviceExtensionPoint() {
            super(
                TYPE_ID,
                "LogixDriver.LogixDriverType.Name",
                "LogixDriver.LogixDriverType.Description",
                LogixDriverConfig.class
            );
        }

        @Override
        protected Driver createDriver(
            DriverContext driverContext,
            DeviceProfileConfig profileConfig,
            LogixDriverConfig deviceConfig
        ) {
            // The profile config is not passed on; only the driver context and the device config
            // reach the driver.
            return new LogixDriver(driverContext, deviceConfig);
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // Builds the form from two schemas, the common profile fields and LogixDriverConfig.
            // "ADVANCED" is the category that every component of the Advanced record is annotated
            // with.
            return Optional.of(new ExtensionPointResourceForm(
                DEVICE_RESOURCE_TYPE,
                "Device Connection",
                TYPE_ID,
                SchemaUtil.fromType(DeviceProfileConfig.class),
                SchemaUtil.fromType(LogixDriverConfig.class),
                Set.of("ADVANCED")
            ));
        }

        @Override
        public List<MenuAction> getMenuActions() {
            return List.of(
                new MenuAction(
                    "View Details",
                    "View device details.",
                    new ReactComponentInfo("DeviceDetails", null)
                )
            );
        }

        @Override
        public Optional<LogixDriverConfig> defaultSettings() {
            return Optional.of(LogixDriverConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable LogixDriverConfig settings, ValidationErrors.@Nullable Builder errors) {
            // Either argument may be null, and in that case nothing is checked and no error is
            // added.
            if (settings != null && errors != null) {
                settings.validate(errors);
            }
        }

        @Override
        public HealthCheck.Result healthCheck(Device device, String name) {
            // Uses the same case-insensitive test as the diagnostics Connected node, so any status
            // other than "Connected" reports unhealthy, with the status text as the message.
            String status = device.getStatus();

            if ("Connected".equalsIgnoreCase(status)) {
                return HealthCheck.Result.healthy(status);
            } else {
                return HealthCheck.Result.unhealthy(status);
            }
        }

    }
}
