/* Stand-in for the Ignition gateway's GatewayModule: an installed module. */
package com.garvozo.ignition.gateway.model;

public interface GatewayModule {

    /**
     * The hook the gateway created for this module.
     */
    GatewayModuleHook getHook();
}
