/*
 * Registers a module's device types and extension points with the ExtensionManager service
 * whenever that service becomes available. setup() copies what the overridable getters return into
 * synchronized lists. startup() subscribes to the service, serviceReady() looks up the manager and
 * registers each entry, and shutdown() unsubscribes and unregisters them. setup() must run before
 * startup(), because the lateinit context is read there.
 */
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

    /**
     * Reading this before setup() assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var context: GatewayContext
        private set

    /**
     * Null until serviceReady() sees ExtensionManager, and null again after serviceShutdown(). The
     * safe calls below skip all work while it is null.
     */
    var extensionManager: ExtensionManager? = null
        private set

    /**
     * Only setup() fills this list, once, from getDeviceTypes(). The list is synchronized because
     * service callbacks may come from threads other than setup's.
     */
    private val deviceTypes: MutableList<DeviceType> = Collections.synchronizedList(mutableListOf())

    private val deviceExtensionPoints: MutableList<DeviceExtensionPoint<*>> =
        Collections.synchronizedList(mutableListOf())

    /**
     * Subclasses override this to supply their device types. It is read only once, in setup().
     */
    protected open fun getDeviceTypes(): List<DeviceType> = emptyList()

    /**
     * The [DeviceExtensionPoint]s this module provides; handed to the [ExtensionManager] once it is ready.
     */
    protected open fun getDeviceExtensionPoints(): List<DeviceExtensionPoint<*>> = emptyList()

    override fun setup(context: GatewayContext) {
        this.context = context
        this.deviceTypes.addAll(this.getDeviceTypes())
        this.deviceExtensionPoints.addAll(this.getDeviceExtensionPoints())
    }

    override fun startup(activationState: LicenseState) {
        // Readiness is reported later through serviceReady(), which does the actual registration.
        context.moduleServicesManager.subscribe(ExtensionManager::class.java, this)
    }

    override fun shutdown() {
        context.moduleServicesManager.unsubscribe(ExtensionManager::class.java, this)

        // If the manager has already gone away, these calls do nothing and nothing is
        // unregistered.
        deviceTypes.forEach { deviceType ->
            extensionManager?.unregisterDeviceType(deviceType)
        }
        deviceExtensionPoints.forEach { extensionPoint ->
            extensionManager?.unregisterDeviceExtensionPoint(extensionPoint)
        }
    }

    override fun serviceReady(serviceClass: Class<*>) {
        // Ignores notices about any other service this consumer may receive.
        if (serviceClass != ExtensionManager::class.java) {
            return
        }

        extensionManager = context.moduleServicesManager.getService(ExtensionManager::class.java)

        deviceTypes.forEach { deviceType ->
            extensionManager?.registerDeviceType(deviceType)
        }
        deviceExtensionPoints.forEach { extensionPoint ->
            extensionManager?.registerDeviceExtensionPoint(extensionPoint)
        }
    }

    override fun serviceShutdown(serviceClass: Class<*>) {
        // Clears the reference for any service class, not only ExtensionManager.
        extensionManager = null
    }
}
