/*
 * Base gateway module hook that collects the subclass's device types during setup, subscribes to
 * the ExtensionManager service at startup, and registers every collected type once that service
 * reports ready. At shutdown it unsubscribes and unregisters the types, but only if a manager is
 * still held.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer
import java.util.Collections

abstract class AbstractDeviceModuleHook : AbstractGatewayModuleHook(), ModuleServiceConsumer {

    /**
     * Assigned in setup. startup, shutdown and serviceReady all read it, so calling any of them
     * before setup throws UninitializedPropertyAccessException.
     */
    lateinit var context: GatewayContext
        private set

    var extensionManager: ExtensionManager? = null
        private set

    private val deviceTypes = Collections.synchronizedList(mutableListOf<DeviceType>())

    protected abstract fun getDeviceTypes(): List<DeviceType>

    override fun setup(context: GatewayContext) {
        this.context = context

        deviceTypes.addAll(getDeviceTypes())
    }

    override fun startup(activationState: LicenseState) {
        context.moduleServicesManager.subscribe(ExtensionManager::class.java, this)
    }

    override fun shutdown() {
        context.moduleServicesManager.unsubscribe(ExtensionManager::class.java, this)

        deviceTypes.forEach { deviceType ->
            extensionManager?.unregisterDeviceType(deviceType)
        }
    }

    override fun serviceReady(serviceClass: Class<*>) {
        when (serviceClass) {
            ExtensionManager::class.java -> {
                extensionManager = context.moduleServicesManager.getService(ExtensionManager::class.java)

                deviceTypes.forEach { deviceType ->
                    extensionManager?.registerDeviceType(deviceType)
                }
            }
        }
    }

    override fun serviceShutdown(serviceClass: Class<*>) {
        // Cleared whichever service class is shutting down, so a later shutdown skips
        // unregistering the device types.
        extensionManager = null
    }

}
