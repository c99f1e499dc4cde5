/*
 * Module service that keeps a registry of driver metadata, looked up by driver class name, and
 * adds, modifies and removes devices by configuration or by name; the device operations may throw.
 */
package com.garvozo.xopc.driver.configuration.meta;

import com.garvozo.ignition.gateway.services.ModuleService;

import java.util.List;

public interface LegacyDeviceManager extends ModuleService {
    void registerDriver(DriverMeta driverMeta);

    void unregisterDriver(DriverMeta driverMeta);

    DriverMeta getDriverMeta(String driverClassName);

    List<DriverMeta> getDriverMetas();

    void addDevice(DeviceConfiguration deviceConfig) throws Exception;

    void modifyDevice(DeviceReconfiguration deviceConfig) throws Exception;

    void removeDevice(String deviceName) throws Exception;

    List<String> getDeviceNames();
}
