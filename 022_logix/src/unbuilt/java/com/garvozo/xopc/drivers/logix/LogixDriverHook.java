/*
 * Serves as the gateway module hook for the Logix driver. It offers the driver type through
 * getDriverTypes and registers the driver's resource bundle in setup. It keeps a static licensed
 * flag in step with license-state changes by applying the state at startup and then through a
 * listener. On shutdown it removes the listener and the bundle, then releases the shared
 * EtherNet/IP resources before the base class shuts down.
 */
package com.garvozo.xopc.drivers.logix;

import com.digitalpetri.enip.EtherNetIpShared;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.xopc.driver.api.configuration.DriverType;
import com.garvozo.xopc.driver.common.AbstractDriverModuleHook;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class LogixDriverHook extends AbstractDriverModuleHook {

    public static final String MODULE_ID = "com.garvozo.opcua.drivers.logix";

    /**
     * Static and volatile, so any thread can read it through isLicensed() without locking, and
     * each update from the license listener is visible to all of them.
     */
    public static volatile boolean licensed = false;
    private volatile LicenseStateUpdateListener licenseListener;

    static final ScheduledExecutorService SCHEDULER = OpcUa.SHARED_SCHEDULED_EXECUTOR;

    public static boolean isLicensed() {
        return licensed;
    }


    @Override
    public void setup(GatewayContext context) {
        super.setup(context);

        // Exit if this hook is not the one registered for the module
        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);

        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        BundleUtil.get().addBundle(LogixDriver.class);
    }

    @Override
    public void startup(LicenseState activationState) {
        super.startup(activationState);

        // Applies the current state before adding the listener, so the flag is correct from
        // startup rather than only after the first change event.
        setLicenseState(activationState);

        // The lambda is kept in a field so that shutdown can remove the same listener instance it
        // registered.
        getContext().getLicenseManager()
            .addLicenseStateUpdateListener(MODULE_ID, licenseListener = (e) -> setLicenseState(e.getLicenseState()));
    }

    @Override
    public void shutdown() {
        getContext().getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, licenseListener);

        BundleUtil.get().removeBundle(LogixDriver.class);

        // Runs after the listener and bundle are removed and before super.shutdown().
        EtherNetIpShared.releaseSharedResources();

        super.shutdown();
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    protected List<DriverType> getDriverTypes() {
        return Lists.newArrayList(new LogixDriverType());
    }

    @Override
    protected int getExpectedAPIVersion() {
        return 4;
    }

    private void setLicenseState(LicenseState state) {
        // The flag is false only for an expired trial. A trial that has not expired gives true,
        // and any non-trial mode gives true whatever the expiry flag says.
        licensed = !(state.getLicenseMode() == LicenseMode.Trial && state.isTrialExpired());
    }

}
