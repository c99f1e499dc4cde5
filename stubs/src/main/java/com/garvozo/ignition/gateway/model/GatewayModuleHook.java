/* Stand-in for the Ignition gateway's GatewayModuleHook: what the gateway calls on a module's hook. */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;

import java.util.List;
import java.util.Optional;

public interface GatewayModuleHook {

    void setup(GatewayContext context);

    void startup(LicenseState activationState);

    void shutdown();

    boolean isMakerEditionCompatible();

    /**
     * The folder of the module's resources that the gateway serves under the module's path.
     */
    Optional<String> getMountedResourceFolder();

    void mountRouteHandlers(RouteGroup routes);

    List<IdbMigrationStrategy> getRecordMigrationStrategies();

    /**
     * Lets the module add its script modules to the gateway's script manager.
     */
    void initializeScriptManager(ScriptManager manager);

    /**
     * The module's handlers of the RPC calls of its client and designer scopes, if it has any.
     */
    Optional<GatewayRpcImplementation> getRpcImplementation();
}
