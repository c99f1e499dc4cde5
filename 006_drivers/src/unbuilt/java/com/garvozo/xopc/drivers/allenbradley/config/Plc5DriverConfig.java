/*
 * Pairs connectivity settings with browse-related advanced options and offers a DEFAULT instance.
 * It does not implement LogixDriverConfig, so values come from the nested records.
 */
package com.garvozo.xopc.drivers.allenbradley.config;

import com.garvozo.ignition.gateway.config.ValidationErrors;

public record Plc5DriverConfig(
    Connectivity connectivity,
    Advanced advanced
) {

    public static final Plc5DriverConfig DEFAULT = new Plc5DriverConfig(
        new Connectivity("", "", 2000, ""),
        new Advanced(false, false, 240000)
    );

    public void validate(ValidationErrors.Builder errors) {
        // Requires a hostname and nothing else, so advanced values pass unchecked.
        errors.requireNotBlank("connectivity.hostname", connectivity().hostname());
    }

    public record Connectivity(
        String hostname,
        String localAddress,
        int timeout,
        String path
    ) { }

    public record Advanced(
        boolean disableProcessorBrowse,
        boolean useZeroTnsConnections,
        int browseCacheTimeout
    ) { }
}
