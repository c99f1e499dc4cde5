/* Stand-in for the Ignition gateway's AbstractGatewayModuleHook: a hook that provides nothing beyond its life cycle. */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import java.util.List;
import java.util.Optional;

public abstract class AbstractGatewayModuleHook implements GatewayModuleHook {

    @Override
    public boolean isMakerEditionCompatible() {
        return false;
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return List.of();
    }
}
