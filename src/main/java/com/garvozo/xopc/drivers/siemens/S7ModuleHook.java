/*
 * Plugs four S7 PLC device types into the gateway as device extension points, each of which builds
 * its own driver from a shared S7DriverConfig and supplies a settings form, defaults, validation
 * and a details menu action. The hook runs setup, then startup, then shutdown: setup registers the
 * resource bundle, startup seeds the static licensed flag and subscribes to license changes, and
 * shutdown undoes both before deferring to the superclass. The static flag is read through
 * isLicensed, so callers can check the license state without a hook instance. Record migration
 * strategies map each type's stored settings fields onto nested connectivity and advanced field
 * names.
 */
package com.garvozo.xopc.drivers.siemens;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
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
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S71200DriverSettings;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S71500DriverSettings;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S7300DriverSettings;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S7400DriverSettings;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class S7ModuleHook extends AbstractDeviceModuleHook {

    /**
     * This id is used in three places: the module lookup in setup, and registering and removing
     * the license listener. All three must agree, or the lookup fails or the listener is never
     * unregistered.
     */
    public static final String MODULE_ID = "com.garvozo.opcua.drivers.siemens";

    /**
     * Cached flag telling whether this module is licensed (trial not expired).
     */
    private static volatile boolean licensed;

    /**
     * Holds the exact listener instance registered in startup, so shutdown can pass that same
     * object back to the license manager. It stays null until startup has run.
     */
    private volatile LicenseStateUpdateListener licenseListener;

    @Override
    public void setup(GatewayContext context) {
        // The bundle is registered first and removed again in shutdown, so the name and
        // description keys passed to each extension point have a bundle to resolve against.
        BundleUtil.get().addBundle(S7Driver.class);

        // Looks this module up by MODULE_ID and checks that the hook registered for it is this
        // very instance.
        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        super.setup(context);
    }


    @Override
    public void startup(LicenseState activationState) {
        // The superclass starts first. The flag is then seeded from the activation state, so
        // isLicensed reflects the current license before any update event arrives.
        super.startup(activationState);

        setLicenseState(activationState);

        // The context comes from the superclass after setup; the assert is only checked when the
        // JVM runs with assertions enabled.
        GatewayContext context = getContext();
        assert context != null;
        // The listener is stored in the field and registered in one expression. Every later
        // license change for MODULE_ID recomputes the static flag through setLicenseState.
        context.getLicenseManager()
            .addLicenseStateUpdateListener(
                MODULE_ID,
                licenseListener = event -> setLicenseState(event.getLicenseState()));
    }

    @Override
    public void shutdown() {
        // Teardown reverses setup and startup: it drops the bundle and unregisters the stored
        // listener before the superclass shuts down.
        BundleUtil.get().removeBundle(S7Driver.class);

        GatewayContext context = getContext();
        assert context != null;
        context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, licenseListener);

        super.shutdown();
    }

    @Override
    protected List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
        // Each call builds fresh instances of all four device types, in the order 300, 400, 1200,
        // 1500.
        return List.of(
            new S7300DeviceExtensionPoint(),
            new S7400DeviceExtensionPoint(),
            new S71200DeviceExtensionPoint(),
            new S71500DeviceExtensionPoint()
        );
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        // Each strategy's builder id matches the TYPE_ID of the extension point it migrates, here
        // "S7300". The encoder renames each stored settings field to a dotted path. For example,
        // Hostname becomes "connectivity.hostname" and PDUSize becomes "advanced.pduSize".
        // Connection fields go under connectivity, and tuning fields go under advanced.
        ExtensionPointRecordMigrationStrategy s7300Strategy = ExtensionPointRecordMigrationStrategy
            .newBuilder("S7300")
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(S7300DriverSettings.DeviceSettings)
            .settingsMeta(S7300DriverSettings.META)
            .settingsEncoder(b -> b
                .withCustomFieldName(S7300DriverSettings.Hostname, "connectivity.hostname")
                .withCustomFieldName(S7300DriverSettings.Port, "connectivity.port")
                .withCustomFieldName(S7300DriverSettings.LocalAddress, "connectivity.localAddress")
                .withCustomFieldName(S7300DriverSettings.Timeout, "connectivity.timeout")
                .withCustomFieldName(S7300DriverSettings.PDUSize, "advanced.pduSize")
                .withCustomFieldName(S7300DriverSettings.RackNumber, "advanced.rackNumber")
                .withCustomFieldName(S7300DriverSettings.CPUSlotNumber, "advanced.cpuSlotNumber")
                .withCustomFieldName(S7300DriverSettings.ReconnectAfterConsecutiveTimeouts, "advanced.reconnectAfterConsecutiveTimeouts")).build();

        // Same field mapping as S7300, applied to the S7400 settings record and builder id
        // "S7400".
        ExtensionPointRecordMigrationStrategy s7400Strategy = ExtensionPointRecordMigrationStrategy
            .newBuilder("S7400")
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(S7400DriverSettings.DeviceSettings)
            .settingsMeta(S7400DriverSettings.META)
            .settingsEncoder(b -> b
                .withCustomFieldName(S7400DriverSettings.Hostname, "connectivity.hostname")
                .withCustomFieldName(S7400DriverSettings.Port, "connectivity.port")
                .withCustomFieldName(S7400DriverSettings.LocalAddress, "connectivity.localAddress")
                .withCustomFieldName(S7400DriverSettings.Timeout, "connectivity.timeout")
                .withCustomFieldName(S7400DriverSettings.PDUSize, "advanced.pduSize")
                .withCustomFieldName(S7400DriverSettings.RackNumber, "advanced.rackNumber")
                .withCustomFieldName(S7400DriverSettings.CPUSlotNumber, "advanced.cpuSlotNumber")
                .withCustomFieldName(S7400DriverSettings.ReconnectAfterConsecutiveTimeouts, "advanced.reconnectAfterConsecutiveTimeouts")).build();

        // Same field mapping again, for the S71200 settings record and builder id "S71200".
        ExtensionPointRecordMigrationStrategy s71200Strategy = ExtensionPointRecordMigrationStrategy
            .newBuilder("S71200")
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(S71200DriverSettings.DeviceSettings)
            .settingsMeta(S71200DriverSettings.META)
            .settingsEncoder(b -> b
                .withCustomFieldName(S71200DriverSettings.Hostname, "connectivity.hostname")
                .withCustomFieldName(S71200DriverSettings.Port, "connectivity.port")
                .withCustomFieldName(S71200DriverSettings.LocalAddress, "connectivity.localAddress")
                .withCustomFieldName(S71200DriverSettings.Timeout, "connectivity.timeout")
                .withCustomFieldName(S71200DriverSettings.PDUSize, "advanced.pduSize")
                .withCustomFieldName(S71200DriverSettings.RackNumber, "advanced.rackNumber")
                .withCustomFieldName(S71200DriverSettings.CPUSlotNumber, "advanced.cpuSlotNumber")
                .withCustomFieldName(S71200DriverSettings.ReconnectAfterConsecutiveTimeouts, "advanced.reconnectAfterConsecutiveTimeouts")).build();

        // Same field mapping again, for the S71500 settings record and builder id "S71500".
        ExtensionPointRecordMigrationStrategy s71500Strategy = ExtensionPointRecordMigrationStrategy
            .newBuilder("S71500")
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(S71500DriverSettings.DeviceSettings)
            .settingsMeta(S71500DriverSettings.META)
            .settingsEncoder(b -> b
                .withCustomFieldName(S71500DriverSettings.Hostname, "connectivity.hostname")
                .withCustomFieldName(S71500DriverSettings.Port, "connectivity.port")
                .withCustomFieldName(S71500DriverSettings.LocalAddress, "connectivity.localAddress")
                .withCustomFieldName(S71500DriverSettings.Timeout, "connectivity.timeout")
                .withCustomFieldName(S71500DriverSettings.PDUSize, "advanced.pduSize")
                .withCustomFieldName(S71500DriverSettings.RackNumber, "advanced.rackNumber")
                .withCustomFieldName(S71500DriverSettings.CPUSlotNumber, "advanced.cpuSlotNumber")
                .withCustomFieldName(S71500DriverSettings.ReconnectAfterConsecutiveTimeouts, "advanced.reconnectAfterConsecutiveTimeouts")).build();

        // One strategy per device type, in the same order as getDeviceExtensionPoints.
        return List.of(s7300Strategy, s7400Strategy, s71200Strategy, s71500Strategy);
    }

    /**
     * The flag is static, so it is shared by every hook instance. An expired trial gives false;
     * any state whose trial is not expired gives true.
     */
    private static void setLicenseState(LicenseState state) {
        licensed = !state.isTrialExpired();
    }

    /**
     * Returns the last value written by setLicenseState. Before startup first runs it is false,
     * the default for a static boolean.
     */
    public static boolean isLicensed() {
        return licensed;
    }

    /**
     * Extension point for S7-300 devices. It ties the type id "S7300" to S7300Driver and to the
     * 300/400 default settings.
     */
    static class S7300DeviceExtensionPoint extends DriverExtensionPointAdapter<S7DriverConfig> {

        public static final String TYPE_ID = "S7300";

        protected S7300DeviceExtensionPoint() {
            // Passes the type id, bundle keys for the display name and description, and the config
            // class the framework binds device settings to.
            super(TYPE_ID, "S7Driver.S7300.NameKey", "S7Driver.S7300.DescriptionKey", S7DriverConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext context, DeviceProfileConfig profileConfig, S7DriverConfig deviceConfig) {
            // The profile config is not used here; the driver is built from the context and the
            // device-specific config only.
            return new S7300Driver(context, deviceConfig);
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The type argument is ignored, so every component type gets the same form. The form's
            // schemas come from DeviceProfileConfig and S7DriverConfig, and it is labelled "Device
            // Connection" and tagged with "ADVANCED".
            return Optional.of(new ExtensionPointResourceForm(
                DEVICE_RESOURCE_TYPE,
                "Device Connection",
                TYPE_ID,
                SchemaUtil.fromType(DeviceProfileConfig.class),
                SchemaUtil.fromType(S7DriverConfig.class),
                Set.of("ADVANCED")
            ));
        }

        @Override
        public Optional<S7DriverConfig> defaultSettings() {
            // S7-300 and S7-400 share the DEFAULT_300_400 settings.
            return Optional.of(S7DriverConfig.DEFAULT_300_400);
        }

        @Override
        protected void validate(S7DriverConfig settings, ValidationErrors.Builder errors) {
            // Skips validation when either argument is null, so a missing config adds no errors
            // here. Otherwise the config writes its own errors into the builder.
            if (settings != null && errors != null) {
                settings.validate(errors);
            }

        }

        @Override
        public List<MenuAction> getMenuActions() {
            // A single "View Details" action that points at the "DeviceDetails" React component,
            // with null as its second argument.
            return List.of(
                    new MenuAction(
                            "View Details",
                            "View device details.",
                            new ReactComponentInfo("DeviceDetails", null)
                    )
            );
        }
    }

    /**
     * Extension point for S7-400 devices. It is identical to the S7-300 point except for the type
     * id, the bundle keys and the S7400Driver it creates.
     */
    static class S7400DeviceExtensionPoint extends DriverExtensionPointAdapter<S7DriverConfig> {

        public static final String TYPE_ID = "S7400";

        protected S7400DeviceExtensionPoint() {
            super(TYPE_ID, "S7Driver.S7400.NameKey", "S7Driver.S7400.DescriptionKey", S7DriverConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext context, DeviceProfileConfig profileConfig, S7DriverConfig deviceConfig) {
            return new S7400Driver(context, deviceConfig);
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            return Optional.of(new ExtensionPointResourceForm(
                DEVICE_RESOURCE_TYPE,
                "Device Connection",
                TYPE_ID,
                SchemaUtil.fromType(DeviceProfileConfig.class),
                SchemaUtil.fromType(S7DriverConfig.class),
                Set.of("ADVANCED")
            ));
        }

        @Override
        public Optional<S7DriverConfig> defaultSettings() {
            // Uses the same defaults as S7-300.
            return Optional.of(S7DriverConfig.DEFAULT_300_400);
        }

        @Override
        protected void validate(S7DriverConfig settings, ValidationErrors.Builder errors) {
            if (settings != null && errors != null) {
                settings.validate(errors);
            }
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

    }

    /**
     * Extension point for S7-1200 devices. It differs from the 300/400 points in its type id, its
     * driver, and in using the 1200/1500 defaults.
     */
    static class S71200DeviceExtensionPoint extends DriverExtensionPointAdapter<S7DriverConfig> {

        public static final String TYPE_ID = "S71200";

        protected S71200DeviceExtensionPoint() {
            super(TYPE_ID, "S7Driver.S71200.NameKey", "S7Driver.S71200.DescriptionKey", S7DriverConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext context, DeviceProfileConfig profileConfig, S7DriverConfig deviceConfig) {
            // Builds an S71200Driver from the device config; the profile config is again unused.
            return new S71200Driver(context, deviceConfig);
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            return Optional.of(new ExtensionPointResourceForm(
                DEVICE_RESOURCE_TYPE,
                "Device Connection",
                TYPE_ID,
                SchemaUtil.fromType(DeviceProfileConfig.class),
                SchemaUtil.fromType(S7DriverConfig.class),
                Set.of("ADVANCED")
            ));
        }

        @Override
        public Optional<S7DriverConfig> defaultSettings() {
            // S7-1200 and S7-1500 share the DEFAULT_1200_1500 settings.
            return Optional.of(S7DriverConfig.DEFAULT_1200_1500);
        }

        @Override
        protected void validate(S7DriverConfig settings, ValidationErrors.Builder errors) {
            if (settings != null && errors != null) {
                settings.validate(errors);
            }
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

    }

    /**
     * Extension point for S7-1500 devices. It uses the same form, menu action and 1200/1500
     * defaults as the S7-1200 point, and builds an S71500Driver.
     */
    static class S71500DeviceExtensionPoint extends DriverExtensionPointAdapter<S7DriverConfig> {

        public static final String TYPE_ID = "S71500";

        protected S71500DeviceExtensionPoint() {
            super(TYPE_ID, "S7Driver.S71500.NameKey", "S7Driver.S71500.DescriptionKey", S7DriverConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext context, DeviceProfileConfig profileConfig, S7DriverConfig deviceConfig) {
            return new S71500Driver(context, deviceConfig);
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            return Optional.of(new ExtensionPointResourceForm(
                DEVICE_RESOURCE_TYPE,
                "Device Connection",
                TYPE_ID,
                SchemaUtil.fromType(DeviceProfileConfig.class),
                SchemaUtil.fromType(S7DriverConfig.class),
                Set.of("ADVANCED")
            ));
        }

        @Override
        public Optional<S7DriverConfig> defaultSettings() {
            return Optional.of(S7DriverConfig.DEFAULT_1200_1500);
        }

        @Override
        protected void validate(@Nullable S7DriverConfig settings, ValidationErrors.@Nullable Builder errors) {
            if (settings != null && errors != null) {
                settings.validate(errors);
            }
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
    }
}
