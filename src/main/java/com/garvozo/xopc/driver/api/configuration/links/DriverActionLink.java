package com.garvozo.xopc.driver.api.configuration.links;

import com.garvozo.xopc.driver.api.Driver;

/**
 * A link that runs an action on a running driver.
 */
public interface DriverActionLink extends LinkEntry {

    /**
     * @param driver the running driver of the device the link belongs to.
     */
    void executeAction(Driver driver);

}
