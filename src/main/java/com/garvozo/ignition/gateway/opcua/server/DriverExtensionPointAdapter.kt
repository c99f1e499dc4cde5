package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.garvozo.xopc.driver.api.Driver
import com.garvozo.xopc.driver.api.DriverContext

/**
 * A [DeviceExtensionPoint] for the drivers of the [Driver] API: each device is a [LegacyDriverAdapter] around the
 * driver that [createDriver] makes.
 */
abstract class DriverExtensionPointAdapter<C : Any>(
    typeId: String,
    nameKey: String,
    descriptionKey: String,
    settingsClass: Class<C>
) : DeviceExtensionPoint<C>(typeId, nameKey, descriptionKey, settingsClass) {

    protected abstract fun createDriver(context: DriverContext, profile: DeviceProfileConfig, settings: C): Driver

    override fun createDevice(context: DeviceContext, profile: DeviceProfileConfig, settings: C): Device {
        val adapter = LegacyDriverAdapter<Driver>(context, typeId)

        // drivers look their adapter up while they are constructed
        LegacyDriverAdapter.INSTANCES[context.name] = adapter
        try {
            adapter.driver = createDriver(adapter.driverContext, profile, settings)
        } catch (t: Throwable) {
            LegacyDriverAdapter.INSTANCES.remove(context.name, adapter)
            throw t
        }

        return adapter
    }
}
