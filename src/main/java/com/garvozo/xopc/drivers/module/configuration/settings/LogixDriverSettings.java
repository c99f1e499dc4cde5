package com.garvozo.xopc.drivers.module.configuration.settings;

/**
 * not a record interface, just a common interface to compactlogix and controllogix
 * record entities
 */
public interface LogixDriverSettings {

    String getHostname();

    String getLocalAddress();

    int getTimeout();

    /**
     * CompactLogix records have no slot field and always report 0 here.
     */
    int getSlotNumber();

    String getPath();

    int getConcurrentRequests();

    boolean isDisableAutomaticBrowse();

    boolean isShowStringArrays();

    int getStatusPollRate();

}
