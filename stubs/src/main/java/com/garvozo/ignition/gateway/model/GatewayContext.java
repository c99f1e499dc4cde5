/* Stand-in for the Ignition gateway's GatewayContext: only the members this project calls. */
package com.garvozo.ignition.gateway.model;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.web.WebResourceManager;

public interface GatewayContext {

    ModuleManager getModuleManager();

    ModuleServicesManager getModuleServicesManager();

    RedundancyManager getRedundancyManager();

    ExecutionManager getExecutionManager();

    MetricRegistry getMetricRegistry();

    PersistenceInterface getPersistenceInterface();

    SchemaUpdater getSchemaUpdater();

    LicenseManager getLicenseManager();

    WebResourceManager getWebResourceManager();

    /**
     * The persistence of the gateway's local (not redundancy-synchronised) records.
     */
    PersistenceInterface getLocalPersistenceInterface();

    SystemManager getSystemManager();
}
