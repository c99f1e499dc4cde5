/*
 * Registers the TCP and UDP driver types with the driver module base class and connects this
 * module to the gateway. Setup checks that the gateway holds this very hook for the TCP/UDP
 * module, adds the TCPUDP resource bundle, and only then hands off to the base setup. Shutdown
 * removes the bundle before the base shutdown runs, so the two calls mirror each other. The module
 * also runs conversions for legacy TCP and UDP settings, serves a mounted resource folder and adds
 * a status route.
 */
package com.garvozo.xopc.drivers.common;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.xopc.driver.api.configuration.DriverType;
import com.garvozo.xopc.driver.common.AbstractDriverModuleHook;
import com.garvozo.xopc.drivers.common.configuration.TcpDriverType;
import com.garvozo.xopc.drivers.common.configuration.UdpDriverType;
import com.garvozo.xopc.drivers.common.configuration.settings.legacy.LegacyTcpConverter;
import com.garvozo.xopc.drivers.common.configuration.settings.legacy.LegacyUdpConverter;

import java.util.List;
import java.util.Optional;

public class ModuleHook extends AbstractDriverModuleHook {

    /**
     * Built once by the static block below and returned as the same list instance on every
     * getDriverTypes call, so all callers share it.
     */
    private static final List<DriverType> driverTypes = Lists.newArrayList();

    static {
        driverTypes.add(new TcpDriverType());
        driverTypes.add(new UdpDriverType());
    }

    @Override
    protected List<DriverType> getDriverTypes() {
        return driverTypes;
    }

    @Override
    public void setup(GatewayContext context) {
        // exit unless this hook is the one registered for the TCP/UDP module
        GatewayModule module = context.getModuleManager().getModule("com.garvozo.opcua.drivers.tcpudp");
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        // The bundle name matches the TCPUDP prefix of the name and description keys that
        // TcpDriverType and UdpDriverType pass to their base constructor.
        BundleUtil.get().addBundle("TCPUDP", ModuleHook.class, "TCPUDP");

        super.setup(context);
    }

    @Override
    public void shutdown() {
        // Removes the bundle added in setup before the base class shuts down, reversing the order
        // used in setup.
        BundleUtil.get().removeBundle("TCPUDP");

        super.shutdown();
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    protected int getExpectedAPIVersion() {
        return 4;
    }

    @Override
    protected void runLegacyConversions(GatewayContext context) {
        // The TCP settings are converted before the UDP settings, and both converters use the same
        // gateway context.
        new LegacyTcpConverter(context).convert();
        new LegacyUdpConverter(context).convert();
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // A new TcpUdpStatusRoutes instance is made for each mount call and is not kept after it.
        new TcpUdpStatusRoutes().mount(routes);
    }

}
