/*
 * Registers five device driver types with the gateway's device framework and keeps a process-wide
 * licensed flag current. setup adds the "xopcdrivers" resource bundle and the shared browser
 * script module, then runs the base setup. startup seeds the flag and subscribes a listener that
 * rewrites it on each license update; shutdown removes the bundle and that listener.
 * getDeviceExtensionPoints returns one nested extension point per type, each pairing a config
 * class with a driver, a React form and two menu actions. getRecordMigrationStrategies maps each
 * type's stored settings fields to the dotted field names its config uses.
 */
package com.garvozo.xopc.drivers.module;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.ExtensionPoint.ComponentType;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.opcua.server.DriverExtensionPointAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.drivers.allenbradley.CompactLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.MicroLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.PLC5EthernetDriver;
import com.garvozo.xopc.drivers.allenbradley.SLCEthernetDriver;
import com.garvozo.xopc.drivers.allenbradley.config.CompactLogixConfig;
import com.garvozo.xopc.drivers.allenbradley.config.ControlLogixConfig;
import com.garvozo.xopc.drivers.allenbradley.config.MicroLogixDriverConfig;
import com.garvozo.xopc.drivers.allenbradley.config.Plc5DriverConfig;
import com.garvozo.xopc.drivers.allenbradley.config.SlcDriverConfig;
import com.garvozo.xopc.drivers.module.configuration.settings.CompactLogixDriverSettings;
import com.garvozo.xopc.drivers.module.configuration.settings.ControlLogixDriverSettings;
import com.garvozo.xopc.drivers.module.configuration.settings.MicroLogixDriverSettings;
import com.garvozo.xopc.drivers.module.configuration.settings.PLC5DriverSettings;
import com.garvozo.xopc.drivers.module.configuration.settings.SLCDriverSettings;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class XOPCDriversModuleHook extends AbstractDeviceModuleHook {

	/**
	 * The same literal is written out again in setup, startup and shutdown rather than read from
	 * this constant, so all four places must change together.
	 */
	public static final String MODULE_ID = "com.garvozo.opcua.drivers.ablegacy";

	/**
	 * Static so isLicensed can be asked without a hook instance, and volatile so a write made by
	 * the license listener is seen by other threads without locking. It starts false, so any
	 * caller before startup sees the module as unlicensed.
	 */
	private static volatile boolean licensed = false;

	/**
	 * Keeps the exact lambda registered in startup, because shutdown must hand the same reference
	 * back to remove it; until startup runs it is null.
	 */
	private volatile LicenseStateUpdateListener licenseListener;

	/**
	 * One script module shared by every extension point below: each form and each Refresh Browse
	 * action names it, so the path under /res/ablegacy must stay in step with the mount alias
	 * "ablegacy".
	 */
	private static final SystemJsModule jsModule = new SystemJsModule(
		"com.garvozo.driver-allen-bradley",
		"/res/ablegacy/js/web-ui/driver-allen-bradley.js"
	);

	@Override
	public void setup(GatewayContext gatewayContext) {

		// Every nameKey and descriptionKey passed by the extension points starts with
		// "xopcdrivers.", so they resolve against this bundle; shutdown removes it under the same
		// key.
		BundleUtil.get().addBundle("xopcdrivers", getClass(), "xopcdrivers");

		// Looks up whichever module the gateway has registered under this id, to compare its hook
		// with this instance.
		GatewayModule module = gatewayContext.getModuleManager()
				.getModule("com.garvozo.opcua.drivers.ablegacy");

		if (module == null || module.getHook() != this) {
			// This hook is not the one registered for the module; terminate the process.
			System.exit(0);
		}

		// Makes jsModule known to the gateway's script registry before the base setup runs; every
		// ReactComponentInfo built in this file refers to it.
		gatewayContext.getWebResourceManager().getSystemJsModuleRegistry().add(jsModule);

		// Base setup runs only after the bundle and script module are in place.
		super.setup(gatewayContext);
	}

	@Override
	public void startup(LicenseState activationState) {
		// The base startup runs first; getContext() is read only afterwards.
		super.startup(activationState);

		// Seeds the flag from the state passed in, since the listener added below reacts only to
		// later changes.
		setLicenseState(activationState);

		GatewayContext context = getContext();
		// The assert is checked only when assertions are enabled; otherwise a null context fails
		// with a NullPointerException on the next call.
		assert (context != null);

		// The assignment inside the call stores the listener in the field at the moment it is
		// registered. Each event recomputes the flag from its own license state, so the last
		// update wins.
		context.getLicenseManager()
			.addLicenseStateUpdateListener(
				"com.garvozo.opcua.drivers.ablegacy",
				licenseListener = e -> setLicenseState(e.getLicenseState()));

	}

	@Override
	public void shutdown() {
		// Undoes the bundle added in setup, using the same "xopcdrivers" key.
		BundleUtil.get().removeBundle("xopcdrivers");

		GatewayContext context = getContext();
		assert (context != null);

		// Removal needs the instance stored in startup; a newly built lambda would not match the
		// registered one.
		context.getLicenseManager()
				.removeLicenseStateUpdateListener(
						"com.garvozo.opcua.drivers.ablegacy", licenseListener);

		// The base shutdown runs last, after this hook's own bundle and listener are gone.
		super.shutdown();
	}


	@Override
	public boolean isMakerEditionCompatible() {
		// Reports that the module may run on the gateway's maker edition.
		return true;
	}

	@Override
	public Optional<String> getMountedResourceFolder() {
		// With getMountPathAlias, files in the module's "mounted" folder are served under the
		// alias "ablegacy".
		return Optional.of("mounted");
	}

	@Override
	public Optional<String> getMountPathAlias() {
		return Optional.of("ablegacy");
	}

	@Override
	public void mountRouteHandlers(RouteGroup routes) {
		// All route definitions come from RouteHandler.mountRoutes; this hook adds none of its
		// own.
		RouteHandler.mountRoutes(routes);
	}

	/**
	 * Each entry's TYPE_ID ("ControlLogix", "CompactLogix", "MicroLogix", "PLC5", "SLC") equals
	 * the name given to the matching migration builder below, so renaming a type means changing
	 * both.
	 */
	protected List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
		return List.of(
				new ControlLogixDeviceExtensionPoint(),
				new CompactLogixDeviceExtensionPoint(),
				new MicroLogixDeviceExtensionPoint(),
				new PLC5DeviceExtensionPoint(),
				new SLCDeviceExtensionPoint()
		);
	}

	@Override
	public List<IdbMigrationStrategy> getRecordMigrationStrategies() {

		// Each strategy is keyed by the type id and shares the device resource type and profile
		// meta. The foreign key links a settings row to its profile row, and the encoder renames
		// each flat field to a grouped path: for example Hostname becomes "connectivity.hostname"
		// and SlotNumber becomes "advanced.slotNumber". This one maps nine fields.
		ExtensionPointRecordMigrationStrategy controlLogix = ExtensionPointRecordMigrationStrategy.newBuilder("ControlLogix")
			.resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
			.profileMeta(DeviceSettingsRecord.META)
			.settingsRecordForeignKey(ControlLogixDriverSettings.DeviceSettings)
			.settingsMeta(ControlLogixDriverSettings.META)
			.settingsEncoder(b -> b.withCustomFieldName(ControlLogixDriverSettings.Hostname, "connectivity.hostname")
				.withCustomFieldName(ControlLogixDriverSettings.LocalAddress, "connectivity.localAddress")
				.withCustomFieldName(ControlLogixDriverSettings.Timeout, "connectivity.timeout")
				.withCustomFieldName(ControlLogixDriverSettings.Path, "connectivity.path")
				.withCustomFieldName(ControlLogixDriverSettings.SlotNumber, "advanced.slotNumber")
				.withCustomFieldName(ControlLogixDriverSettings.ConcurrentRequests, "advanced.concurrentRequests")
				.withCustomFieldName(ControlLogixDriverSettings.DisableAutomaticBrowse, "advanced.disableAutomaticBrowse")
				.withCustomFieldName(ControlLogixDriverSettings.ShowStringArrays, "advanced.showStringArrays")
				.withCustomFieldName(ControlLogixDriverSettings.STATUS_POLL_RATE, "advanced.statusPollRate")
				.build())
			.build();

		// Same mapping as the first strategy without SlotNumber, so eight fields.
		ExtensionPointRecordMigrationStrategy compactLogix = ExtensionPointRecordMigrationStrategy.newBuilder("CompactLogix")
			.resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
			.profileMeta(DeviceSettingsRecord.META)
			.settingsRecordForeignKey(CompactLogixDriverSettings.DeviceSettings)
			.settingsMeta(CompactLogixDriverSettings.META)
			.settingsEncoder(b -> b.withCustomFieldName(CompactLogixDriverSettings.Hostname, "connectivity.hostname")
				.withCustomFieldName(CompactLogixDriverSettings.LocalAddress, "connectivity.localAddress")
				.withCustomFieldName(CompactLogixDriverSettings.Timeout, "connectivity.timeout")
				.withCustomFieldName(CompactLogixDriverSettings.Path, "connectivity.path")
				.withCustomFieldName(CompactLogixDriverSettings.ConcurrentRequests, "advanced.concurrentRequests")
				.withCustomFieldName(CompactLogixDriverSettings.DisableAutomaticBrowse, "advanced.disableAutomaticBrowse")
				.withCustomFieldName(CompactLogixDriverSettings.ShowStringArrays, "advanced.showStringArrays")
				.withCustomFieldName(CompactLogixDriverSettings.STATUS_POLL_RATE, "advanced.statusPollRate")
				.build())
			.build();

		// The three remaining strategies share a different advanced group: DisableProcessorBrowse,
		// UseZeroTNSConnections and BrowseCacheTimeout. The target name
		// "advanced.useZeroTnsConnections" is spelled with a lower-case "Tns" and must match the
		// config exactly.
		ExtensionPointRecordMigrationStrategy microLogix = ExtensionPointRecordMigrationStrategy.newBuilder("MicroLogix")
			.resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
			.profileMeta(DeviceSettingsRecord.META)
			.settingsRecordForeignKey(MicroLogixDriverSettings.DeviceSettings)
			.settingsMeta(MicroLogixDriverSettings.META)
			.settingsEncoder(b -> b.withCustomFieldName(MicroLogixDriverSettings.Hostname, "connectivity.hostname")
				.withCustomFieldName(MicroLogixDriverSettings.LocalAddress, "connectivity.localAddress")
				.withCustomFieldName(MicroLogixDriverSettings.Timeout, "connectivity.timeout")
				.withCustomFieldName(MicroLogixDriverSettings.Path, "connectivity.path")
				.withCustomFieldName(MicroLogixDriverSettings.DisableProcessorBrowse, "advanced.disableProcessorBrowse")
				.withCustomFieldName(MicroLogixDriverSettings.UseZeroTNSConnections, "advanced.useZeroTnsConnections")
				.withCustomFieldName(MicroLogixDriverSettings.BrowseCacheTimeout, "advanced.browseCacheTimeout")
				.build())
			.build();

		// Field for field the same mapping as the MicroLogix strategy, bound to the PLC5 settings
		// meta.
		ExtensionPointRecordMigrationStrategy plc5 = ExtensionPointRecordMigrationStrategy.newBuilder("PLC5")
			.resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
			.profileMeta(DeviceSettingsRecord.META)
			.settingsRecordForeignKey(PLC5DriverSettings.DeviceSettings)
			.settingsMeta(PLC5DriverSettings.META)
			.settingsEncoder(b -> b.withCustomFieldName(PLC5DriverSettings.Hostname, "connectivity.hostname")
				.withCustomFieldName(PLC5DriverSettings.LocalAddress, "connectivity.localAddress")
				.withCustomFieldName(PLC5DriverSettings.Timeout, "connectivity.timeout")
				.withCustomFieldName(PLC5DriverSettings.Path, "connectivity.path")
				.withCustomFieldName(PLC5DriverSettings.DisableProcessorBrowse, "advanced.disableProcessorBrowse")
				.withCustomFieldName(PLC5DriverSettings.UseZeroTNSConnections, "advanced.useZeroTnsConnections")
				.withCustomFieldName(PLC5DriverSettings.BrowseCacheTimeout, "advanced.browseCacheTimeout")
				.build())
			.build();

		// Again the same seven fields, bound to the SLC settings meta.
		ExtensionPointRecordMigrationStrategy slc = ExtensionPointRecordMigrationStrategy.newBuilder("SLC")
			.resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
			.profileMeta(DeviceSettingsRecord.META)
			.settingsRecordForeignKey(SLCDriverSettings.DeviceSettings)
			.settingsMeta(SLCDriverSettings.META)
			.settingsEncoder(b -> b.withCustomFieldName(SLCDriverSettings.Hostname, "connectivity.hostname")
				.withCustomFieldName(SLCDriverSettings.LocalAddress, "connectivity.localAddress")
				.withCustomFieldName(SLCDriverSettings.Timeout, "connectivity.timeout")
				.withCustomFieldName(SLCDriverSettings.Path, "connectivity.path")
				.withCustomFieldName(SLCDriverSettings.DisableProcessorBrowse, "advanced.disableProcessorBrowse")
				.withCustomFieldName(SLCDriverSettings.UseZeroTNSConnections, "advanced.useZeroTnsConnections")
				.withCustomFieldName(SLCDriverSettings.BrowseCacheTimeout, "advanced.browseCacheTimeout")
				.build())
			.build();

		// Listed in the same order as the extension points.
		return List.of(controlLogix, compactLogix, microLogix, plc5, slc);
	}

	/**
	 * Only trial expiry decides the flag: an expired trial gives false, and every other state
	 * gives true.
	 */
	private static void setLicenseState(LicenseState state) {
		licensed = !state.isTrialExpired();
	}

	/**
	 * A plain volatile read, so it returns the latest value written by startup or the listener.
	 */
	public static boolean isLicensed() {
		return licensed;
	}

	/**
	 * Binds stored ControlLogixConfig settings to ControlLogixDriver instances. The four sibling
	 * classes below follow the same shape, differing only in type id, bundle keys, config class,
	 * driver class and form name.
	 */
	static class ControlLogixDeviceExtensionPoint extends
			DriverExtensionPointAdapter<ControlLogixConfig> {


		static final String TYPE_ID = "ControlLogix";

		protected ControlLogixDeviceExtensionPoint() {
			// The two bundle keys are resolved through the "xopcdrivers" bundle, and the config
			// class tells the adapter which type stored settings are read into.
			super(TYPE_ID, "xopcdrivers.ControlLogix.nameKey", "xopcdrivers.ControlLogix.descriptionKey", ControlLogixConfig.class);
		}

		@Override
		protected Driver createDriver(DriverContext context, DeviceProfileConfig deviceProfileConfig,
				ControlLogixConfig settings) {
			// deviceProfileConfig is not used; the driver is built only from the context and the
			// typed settings.
			return new ControlLogixDriver(context, settings);
		}

		@Override
		public Optional<WebUiComponent> getWebUiComponent(ComponentType type) {
			// The same form is returned for every ComponentType value.
			return Optional.of(new ReactComponentInfo("ControlLogixForm", jsModule));
		}

		@Override
		public List<MenuAction> getMenuActions() {
			// Both actions are built per call. Refresh Browse loads its component from jsModule,
			// while View Details is given null in place of a module.
			return List.of(
					new MenuAction("Refresh Browse", "Refresh Browse",
							new ReactComponentInfo("RefreshBrowse", jsModule)),
					new MenuAction("View Details", "View device details.",
							new ReactComponentInfo("DeviceDetails", null))
			);
		}

		@Override
		public Optional<ControlLogixConfig> defaultSettings() {
			// Every new device starts from the shared DEFAULT constant.
			return Optional.of(ControlLogixConfig.DEFAULT);
		}

		@Override
		protected void validate(@Nullable ControlLogixConfig settings, @Nullable ValidationErrors.Builder errors) {
			// If either argument is null, validation is skipped and no errors are recorded.
			if (settings == null || errors == null) {
				return;
			}

			// The field rules live in the config class; this only forwards the builder.
			settings.validate(errors);
		}
	}

	static class CompactLogixDeviceExtensionPoint extends
		DriverExtensionPointAdapter<CompactLogixConfig> {

		static final String TYPE_ID = "CompactLogix";

		protected CompactLogixDeviceExtensionPoint() {
			super(TYPE_ID, "xopcdrivers.CompactLogix.nameKey", "xopcdrivers.CompactLogix.descriptionKey", CompactLogixConfig.class);
		}

		@Override
		protected Driver createDriver(DriverContext context, DeviceProfileConfig deviceProfileConfig,
																	CompactLogixConfig settings) {
			// As with ControlLogix, only the context and settings reach the driver.
			return new CompactLogixDriver(context, settings);
		}

		@Override
		public Optional<WebUiComponent> getWebUiComponent(ComponentType type) {
			// Form name "CompactLogixForm" must exist in the script module.
			return Optional.of(new ReactComponentInfo("CompactLogixForm", jsModule));
		}

		@Override
		public List<MenuAction> getMenuActions() {
			return List.of(
					new MenuAction("Refresh Browse", "Refresh Browse",
							new ReactComponentInfo("RefreshBrowse", jsModule)),
					new MenuAction("View Details", "View device details.",
							new ReactComponentInfo("DeviceDetails", null))
			);
		}

		@Override
		public Optional<CompactLogixConfig> defaultSettings() {
			return Optional.of(CompactLogixConfig.DEFAULT);
		}

		@Override
		protected void validate(@Nullable CompactLogixConfig settings, @Nullable ValidationErrors.Builder errors) {
			if (settings == null || errors == null) {
				return;
			}

			// Errors collected by the config are added to the same builder the caller passed in.
			settings.validate(errors);
		}
	}

	static class MicroLogixDeviceExtensionPoint extends
		DriverExtensionPointAdapter<MicroLogixDriverConfig> {

		static final String TYPE_ID = "MicroLogix";

		protected MicroLogixDeviceExtensionPoint() {
			super(TYPE_ID, "xopcdrivers.MicroLogix.nameKey", "xopcdrivers.MicroLogix.descriptionKey", MicroLogixDriverConfig.class);
		}

		@Override
		protected Driver createDriver(DriverContext context, DeviceProfileConfig deviceProfileConfig,
																	MicroLogixDriverConfig settings) {
			// Builds a MicroLogixDriver from the context and the typed settings.
			return new MicroLogixDriver(context, settings);
		}

		@Override
		public Optional<WebUiComponent> getWebUiComponent(ComponentType type) {
			return Optional.of(new ReactComponentInfo("MicroLogixForm", jsModule));
		}

		@Override
		public List<MenuAction> getMenuActions() {
			return List.of(
					new MenuAction("Refresh Browse", "Refresh Browse",
							new ReactComponentInfo("RefreshBrowse", jsModule)),
					new MenuAction("View Details", "View device details.",
							new ReactComponentInfo("DeviceDetails", null))
			);
		}

		@Override
		public Optional<MicroLogixDriverConfig> defaultSettings() {
			return Optional.of(MicroLogixDriverConfig.DEFAULT);
		}

		@Override
		protected void validate(@Nullable MicroLogixDriverConfig settings, @Nullable ValidationErrors.Builder errors) {
			if (settings == null || errors == null) {
				return;
			}
			// Same null guard as the other types before delegating.
			settings.validate(errors);
		}
	}

	static class PLC5DeviceExtensionPoint extends
		DriverExtensionPointAdapter<Plc5DriverConfig> {

		static final String TYPE_ID = "PLC5";

		protected PLC5DeviceExtensionPoint() {
			// Bundle keys follow the type id here, "xopcdrivers.PLC5.*".
			super(TYPE_ID, "xopcdrivers.PLC5.nameKey", "xopcdrivers.PLC5.descriptionKey", Plc5DriverConfig.class);
		}

		@Override
		protected Driver createDriver(DriverContext context, DeviceProfileConfig deviceProfileConfig,
																	Plc5DriverConfig settings) {
			// The PLC5 type creates a PLC5EthernetDriver.
			return new PLC5EthernetDriver(context, settings);
		}

		@Override
		public Optional<WebUiComponent> getWebUiComponent(ComponentType type) {
			// Form name "PLC5Form" must exist in the script module.
			return Optional.of(new ReactComponentInfo("PLC5Form", jsModule));
		}

		@Override
		public List<MenuAction> getMenuActions() {
			return List.of(
					new MenuAction("Refresh Browse", "Refresh Browse",
							new ReactComponentInfo("RefreshBrowse", jsModule)),
					new MenuAction("View Details", "View device details.",
							new ReactComponentInfo("DeviceDetails", null))
			);
		}

		@Override
		public Optional<Plc5DriverConfig> defaultSettings() {
			return Optional.of(Plc5DriverConfig.DEFAULT);
		}

		@Override
		protected void validate(@Nullable Plc5DriverConfig settings, @Nullable ValidationErrors.Builder errors) {
			if (settings == null || errors == null) {
				return;
			}
			// Same null guard as the other types before delegating.
			settings.validate(errors);
		}
	}

	static class SLCDeviceExtensionPoint extends
		DriverExtensionPointAdapter<SlcDriverConfig> {

		static final String TYPE_ID = "SLC";

		protected SLCDeviceExtensionPoint() {
			// Unlike the other four, the bundle keys use "SLCDriver" rather than the type id
			// "SLC", so they must match those entries in the bundle.
			super(TYPE_ID, "xopcdrivers.SLCDriver.nameKey", "xopcdrivers.SLCDriver.descriptionKey", SlcDriverConfig.class);
		}

		@Override
		protected Driver createDriver(DriverContext context, DeviceProfileConfig deviceProfileConfig,
																	SlcDriverConfig settings) {
			// The SLC type creates an SLCEthernetDriver.
			return new SLCEthernetDriver(context, settings);
		}

		@Override
		public Optional<WebUiComponent> getWebUiComponent(ComponentType type) {
			// Form name "SLCForm" must exist in the script module.
			return Optional.of(new ReactComponentInfo("SLCForm", jsModule));
		}

		@Override
		public List<MenuAction> getMenuActions() {
			return List.of(
					new MenuAction("Refresh Browse", "Refresh Browse",
							new ReactComponentInfo("RefreshBrowse", jsModule)),
					new MenuAction("View Details", "View device details.",
							new ReactComponentInfo("DeviceDetails", null))
			);
		}

		@Override
		public Optional<SlcDriverConfig> defaultSettings() {
			return Optional.of(SlcDriverConfig.DEFAULT);
		}

		@Override
		protected void validate(@Nullable SlcDriverConfig settings, @Nullable ValidationErrors.Builder errors) {
			if (settings == null || errors == null) {
				return;
			}
			// Same null guard as the other types before delegating.
			settings.validate(errors);
		}
	}
}
