package com.garvozo.xopc.driver.api.configuration.links;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

/**
 * A link that opens a panel configuring a device's settings record.
 */
public interface ConfigurationUILink extends LinkEntry {

    /**
     * @param configPage  the page the panel is shown in.
     * @param returnPanel the panel to return to.
     * @param record      the driver-specific settings record of the device.
     * @param callback    the caller of the panel.
     * @return the panel to show.
     */
    ConfigPanel getConfigurationUI(IConfigPage configPage, ConfigPanel returnPanel, PersistentRecord record,
                                   Callback callback);

    /**
     * The caller of a configuration panel.
     */
    interface Callback {
    }

}
