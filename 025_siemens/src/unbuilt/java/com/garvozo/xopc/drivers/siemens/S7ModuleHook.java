/*
 * Module lifecycle hook that registers the four S7 driver types and keeps a static licensed flag
 * current. setup registers the resource bundle and checks that this hook is the one loaded for
 * MODULE_ID before delegating to the base class. startup sets the flag from the initial license
 * state and registers a listener that updates it; shutdown removes that listener and the bundle.
 */
package com.garvozo.xopc.drivers.siemens;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.xopc.driver.api.configuration.DriverType;
import com.garvozo.xopc.driver.common.AbstractDriverModuleHook;
import com.garvozo.xopc.drivers.siemens.configuration.S71200DriverType;
import com.garvozo.xopc.drivers.siemens.configuration.S71500DriverType;
import com.garvozo.xopc.drivers.siemens.configuration.S7300DriverType;
import com.garvozo.xopc.drivers.siemens.configuration.S7400DriverType;
import com.garvozo.xopc.drivers.siemens.configuration.settings.legacy.LegacyS71200Converter;
import com.garvozo.xopc.drivers.siemens.configuration.settings.legacy.LegacyS7300Converter;
import com.garvozo.xopc.drivers.siemens.configuration.settings.legacy.LegacyS7400Converter;

import java.util.List;

public class S7ModuleHook extends AbstractDriverModuleHook {

    public static final String MODULE_ID = "com.garvozo.opcua.drivers.siemens";

    /**
     * Static and volatile, so any driver code can read it through isLicensed without a hook
     * reference, seeing the latest value set by the listener thread.
     */
    private static volatile boolean licensed;
    /**
     * Kept so shutdown can deregister the exact listener instance added in startup.
     */
    private volatile LicenseStateUpdateListener licenseListener;

    @Override
    public void setup(GatewayContext context) {
        BundleUtil.get().addBundle(S7Driver.class);

        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);

        // If no module is found under MODULE_ID, or its hook is a different object, the process
        // exits before base setup runs.
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        super.setup(context);
    }

    @Override
    public void startup(LicenseState activationState) {
        super.startup(activationState);

        setLicenseState(activationState);

        getContext().getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, licenseListener = event -> {
            setLicenseState(event.getLicenseState());
        });
    }

    /**
     * For example, a Trial license with the trial still running is licensed, and any non-Trial
     * mode is licensed whether or not it is expired; only Trial plus expired gives false.
     */
    private void setLicenseState(LicenseState state) {
        // The module is licensed if it's not an expired trial.
        licensed = state.getLicenseMode() != LicenseMode.Trial || !state.isTrialExpired();
    }

    public static boolean isLicensed() {
        return licensed;
    }

    @Override
    public void shutdown() {
        BundleUtil.get().removeBundle(S7Driver.class);

        getContext().getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, licenseListener);

        super.shutdown();
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    /**
     * Static, so it is built once and shared by every hook instance; the static block fills it in
     * the order shown.
     */
    private final static List<DriverType> driverTypes = Lists.newArrayList();

    static {
        driverTypes.add(new S7300DriverType());
        driverTypes.add(new S7400DriverType());
        driverTypes.add(new S71200DriverType());
        driverTypes.add(new S71500DriverType());
    }

    @Override
    protected List<DriverType> getDriverTypes() {
        return driverTypes;
    }

    @Override
    protected int getExpectedAPIVersion() {
        return 4;
    }

    /**
     * Three legacy converters run here, covering the 300, 400 and 1200 types only.
     */
    @Override
    protected void runLegacyConversions(GatewayContext context) {
        new LegacyS7300Converter(context).convert();
        new LegacyS7400Converter(context).convert();
        new LegacyS71200Converter(context).convert();
    }
}
