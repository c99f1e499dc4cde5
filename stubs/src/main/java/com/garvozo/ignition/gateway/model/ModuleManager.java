/* Stand-in for the Ignition gateway's ModuleManager: only the members this project calls. */
package com.garvozo.ignition.gateway.model;

public interface ModuleManager {

    /**
     * The installed module with this id, or null.
     */
    GatewayModule getModule(String moduleId);
}
