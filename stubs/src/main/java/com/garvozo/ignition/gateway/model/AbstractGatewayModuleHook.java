/* Stand-in for the Ignition gateway's AbstractGatewayModuleHook: a hook that provides nothing beyond its life cycle. */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;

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

    /**
     * The name the module's routes are mounted under, if not its module id.
     */
    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        return List.of();
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
    }

    @Override
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        return Optional.empty();
    }
}
