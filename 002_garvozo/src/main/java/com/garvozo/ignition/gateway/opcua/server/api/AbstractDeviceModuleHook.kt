package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer
import java.util.Collections

/**
 * A convenient base gateway module hook that handles the registration and unregistration of a [DeviceType] extension
 * and subscribes to and unsubscribes from the [ExtensionManager] service.
 */
abstract class AbstractDeviceModuleHook : AbstractGatewayModuleHook(), ModuleServiceConsumer {

    lateinit var context: GatewayContext
        private set

    var extensionManager: ExtensionManager? = null
        private set

    private val deviceTypes: MutableList<DeviceType> = Collections.synchronizedList(mutableListOf())

    protected abstract fun getDeviceTypes(): List<DeviceType>

    override fun setup(context: GatewayContext) {
        this.context = context
        this.deviceTypes.addAll(this.getDeviceTypes())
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
        if (serviceClass != ExtensionManager::class.java) {
            return
        }

        extensionManager = context.moduleServicesManager.getService(ExtensionManager::class.java)

        deviceTypes.forEach { deviceType ->
            extensionManager?.registerDeviceType(deviceType)
        }
    }

    override fun serviceShutdown(serviceClass: Class<*>) {
        extensionManager = null
    }
}
