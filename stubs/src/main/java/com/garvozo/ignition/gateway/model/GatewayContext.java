/* Stand-in for the Ignition gateway's GatewayContext: only the members this project calls. */
package com.garvozo.ignition.gateway.model;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;

public interface GatewayContext {

    ModuleManager getModuleManager();

    ModuleServicesManager getModuleServicesManager();

    RedundancyManager getRedundancyManager();

    ExecutionManager getExecutionManager();

    MetricRegistry getMetricRegistry();

    PersistenceInterface getPersistenceInterface();

    SchemaUpdater getSchemaUpdater();
}
