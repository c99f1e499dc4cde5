/*
 * Flat read-only view of driver settings, implemented by the CompactLogix and ControlLogix records
 * so callers can treat either alike.
 */
package com.garvozo.xopc.drivers.allenbradley.config;

public interface LogixDriverConfig {

    String getHostname();

    String getLocalAddress();

    int getTimeout();

    int getSlotNumber();

    String getPath();

    int getConcurrentRequests();

    boolean isDisableAutomaticBrowse();

    boolean isShowStringArrays();

    int getStatusPollRate();
}
