/* Stand-in for the Ignition gateway's GatewayModuleHook: what the gateway calls on a module's hook. */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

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
}
