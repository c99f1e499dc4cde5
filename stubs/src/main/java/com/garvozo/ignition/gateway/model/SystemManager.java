/* Stand-in for the Ignition gateway's SystemManager: the gateway's data folder and its settings. */
package com.garvozo.ignition.gateway.model;

import java.io.File;
import java.util.Properties;

public class SystemManager {

    private final File dataDir;
    private final Properties properties;

    public SystemManager(File dataDir, Properties properties) {
        this.dataDir = dataDir;
        this.properties = properties;
    }

    public File getDataDir() {
        return dataDir;
    }

    /**
     * The gateway setting {@code name}, or {@code defaultValue} when it is not set.
     */
    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }
}
