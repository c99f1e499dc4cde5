/*
 * Read-only view of S7 connection settings, implemented by persisted records such as
 * S7400DriverSettings.
 */
package com.garvozo.xopc.drivers.siemens.configuration.settings;

public interface S7DriverSettings {

    String getHostname();

    String getLocalAddress();

    int getTimeout();

    int getPort();

    int getPDUSize();

    int getRackNumber();

    int getCPUSlotNumber();

    boolean isReconnectAfterConsecutiveTimeouts();
}
