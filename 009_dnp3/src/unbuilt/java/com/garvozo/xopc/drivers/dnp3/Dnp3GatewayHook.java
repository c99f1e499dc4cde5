package com.garvozo.xopc.drivers.dnp3;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.xopc.driver.api.configuration.DriverType;
import com.garvozo.xopc.driver.common.AbstractDriverModuleHook;
import com.garvozo.xopc.drivers.dnp3.scripting.Dnp3RpcHandler;
import com.garvozo.xopc.drivers.dnp3.scripting.GatewayScriptModule;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dnp3GatewayHook extends AbstractDriverModuleHook {

    /** The id of this module. **/
    public static final String MODULE_ID = "com.garvozo.opcua.drivers.dnp3";

    /** The base of where each driver's loggers go in the log matrix. **/
    public static final String LOGGER_BASE = "drivers.dnp3";

    /** Metrics for the Dnp3 Driver. **/
    public static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();

    /** Shared Executor Service object **/
    static final ScheduledExecutorService SCHEDULER = OpcUa.SHARED_SCHEDULED_EXECUTOR;

    // Static instance of this hook
    private static Dnp3GatewayHook INSTANCE = null;

    // Mounted driver instances by device name
    private Map<String, Dnp3Driver> drivers = Maps.newConcurrentMap();

    /**
     * Returns null until setup has assigned INSTANCE.
     */
    public static Dnp3GatewayHook get() {
        return INSTANCE;
    }

    @SuppressWarnings("WeakerAccess")
    public static volatile boolean licensed;

    @SuppressWarnings("WeakerAccess")
    public static boolean isLicensed() {
        return licensed;
    }

    private final Logger logger = LoggerFactory.getLogger(LOGGER_BASE + ".GatewayHook");
    /**
     * Set in setup and read later by startup, shutdown and handlers, so it is volatile for
     * cross-thread visibility.
     */
    private volatile GatewayContext context;
    private volatile LicenseStateUpdateListener licenseListener;

    @Override
    public void setup(GatewayContext context) {
        this.context = context;

        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);
        // quit if this hook is not the one registered for the module
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }
        /*
         * INSTANCE can still be used to reference this object, since this
         * should really be only one instance per VM
         */
        INSTANCE = this;

        super.setup(context);

        // add the resource bundle
        BundleUtil.get().addBundle(Dnp3Driver.class);

        // Update the settings record schema.
        try {
            // A failed schema update is only logged; setup still finishes.
            context.getSchemaUpdater().updatePersistentRecords(Dnp3DriverSettings.META);
        } catch (Exception e) {
            logger.error("Error updating DNP3 driver settings record: ", e);
        }
    }

    @Override
    public void startup(LicenseState activationState) {
        super.startup(activationState);

        setLicenseState(activationState);
        // The state is set once before listening so isLicensed() is right right away. The listener
        // is kept in a field so shutdown can remove this same instance.
        context.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, licenseListener = event ->
                setLicenseState(event.getLicenseState())
        );
    }

    public void initializeScriptManager(ScriptManager manager) {
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();
        manager.addScriptModule("system.dnp3", new GatewayScriptModule(getContext()), docProvider);
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // Remove the license listener registered at startup.
        context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, licenseListener);

        BundleUtil.get().removeBundle(Dnp3Driver.class);
    }

    @Override
    protected List<DriverType> getDriverTypes() {
        return Lists.newArrayList(
                new Dnp3DriverType()
        );
    }

    @Override
    protected int getExpectedAPIVersion() {
        return 4;
    }

    @Override
    public Object getRPCHandler(ClientReqSession session, String projectName) {
        // A new handler is made per request; the session and project name are not used.
        return new Dnp3RpcHandler(context);
    }

    /**
     * Only a Trial license whose trial has expired yields false. Every other mode counts as
     * licensed, even when isTrialExpired() is true.
     */
    private void setLicenseState(LicenseState state) {
        // only an expired trial counts as unlicensed
        licensed = state.getLicenseMode() != LicenseMode.Trial || !state.isTrialExpired();
    }

    /**
     * Add a driver instance to the list of active drivers.
     *
     * @param driver The driver instance to add.
     */
    public void addDriverInstance(Dnp3Driver driver) {
        // Keyed by device name, so a second driver with the same name replaces the first one.
        drivers.put(driver.getDeviceName(), driver);
    }

    /**
     * Remove the driver instance from the list of active drivers when it is no longer in use.
     *
     * @param driver The driver instance to remove.
     */
    public void removeDriverInstance(Dnp3Driver driver) {
        // Removal is by device name, so it drops whatever instance is mapped to that name, even if
        // it is not this driver object.
        drivers.remove(driver.getDeviceName());
    }

    /**
     * Get an existing, mounted driver instance for a dnp3 device with the provided
     * device name.
     *
     * @param deviceName The name of the driver instance.
     *
     * @return An instance of Dnp3Driver if one exists with the provided name.  Null otherwise.
     */
    public Dnp3Driver getDriverInstance(String deviceName) {
        // Returns null when no driver is mounted under that name.
        return drivers.get(deviceName);
    }

    /**
     * Get the mounted resource folder of this module.
     *
     * @return The mounted resource folder.
     */
    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    /**
     * Mount the module's data routes.
     *
     * @param routes The route group to which routes will be mounted.
     */
    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        new Dnp3DataRoutes(context, routes).mountRoutes();
    }
}
