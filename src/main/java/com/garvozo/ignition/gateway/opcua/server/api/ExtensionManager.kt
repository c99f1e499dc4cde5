/*
 * Declares paired register and unregister calls for device types, device extension points and
 * deprecated driver types, adding these to the extension-point management and module-service
 * contracts it inherits.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.gateway.model.ExtensionPointManager
import com.garvozo.ignition.gateway.services.ModuleService
import com.garvozo.xopc.driver.api.configuration.DriverType

interface ExtensionManager : ExtensionPointManager, ModuleService {
    fun registerDeviceType(deviceType: DeviceType)
    fun unregisterDeviceType(deviceType: DeviceType)
    fun registerDeviceExtensionPoint(extensionPoint: DeviceExtensionPoint<*>)
    fun unregisterDeviceExtensionPoint(extensionPoint: DeviceExtensionPoint<*>)
    /**
     * Kotlin's Deprecated annotation makes call sites of both DriverType methods raise compiler
     * warnings.
     */
    @Deprecated("DriverType extension is deprecated")
    fun registerDriverType(driverType: DriverType)
    @Deprecated("DriverType extension is deprecated")
    fun unregisterDriverType(driverType: DriverType)
}
