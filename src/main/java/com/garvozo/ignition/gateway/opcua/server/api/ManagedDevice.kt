/*
 * Provides a Device base whose startup and shutdown go through a LifecycleManager. The constructor
 * adds a lifecycle that registers the node manager with the server's address space manager on
 * startup and unregisters it on shutdown. Name and type id come from the context and the device
 * type.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import org.eclipse.milo.opcua.sdk.server.Lifecycle
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpace

/**
 * An implementation of [Device] that registers its node manager with the server's address space manager on startup
 * and unregisters it on shutdown.
 */
abstract class ManagedDevice(
    protected val deviceType: DeviceType,
    protected val deviceContext: DeviceContext
) : ManagedAddressSpace(deviceContext.server), Device {

    /**
     * Subclasses can add their own lifecycles here. They run alongside the node manager
     * registration added in init.
     */
    protected val lifecycleManager: LifecycleManager = LifecycleManager()

    init {
        lifecycleManager.addLifecycle(object : Lifecycle {
            override fun startup() {
                server.addressSpaceManager.register(nodeManager)
            }

            override fun shutdown() {
                server.addressSpaceManager.unregister(nodeManager)
            }
        })
    }

    /**
     * Final, so subclasses cannot bypass the lifecycle manager and skip node manager registration.
     */
    final override fun startup() {
        lifecycleManager.startup()
    }

    final override fun shutdown() {
        lifecycleManager.shutdown()
    }

    override fun getName(): String = deviceContext.name

    override fun getTypeId(): String = deviceType.typeId
}
