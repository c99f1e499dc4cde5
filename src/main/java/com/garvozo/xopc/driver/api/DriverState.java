package com.garvozo.xopc.driver.api;

import java.util.Locale;

/**
 * The connection state of a driver.
 */
public enum DriverState {
    Disconnected("Disconnected"),
    Connecting("Connecting"),
    Connected("Connected"),
    Terminated("Terminated");

    private final String displayName;

    DriverState(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @param locale the locale to describe the state in.
     * @return a description of the state for a person.
     */
    public String toString(Locale locale) {
        return displayName;
    }
}
