package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.server.GatewayOpcUaServer
import com.garvozo.ignition.gateway.opcua.server.api.ExtensionManager
import java.io.File

/**
 * The OPC UA module: runs the gateway's OPC UA server and hosts the devices that the other modules' device extension
 * points create, one per device resource in the data folder's `devices` folder.
 */
object OpcUaModule : AbstractGatewayModuleHook() {

    private const val DEFAULT_PORT = "62541"

    lateinit var server: GatewayOpcUaServer

    private lateinit var context: GatewayContext

    override fun setup(context: GatewayContext) {
        this.context = context
    }

    override fun startup(activationState: LicenseState) {
        val systemManager = context.systemManager
        server = GatewayOpcUaServer(
            context,
            systemManager.getProperty("opcua.port", DEFAULT_PORT).toInt(),
            File(systemManager.dataDir, "devices").toPath()
        )
        server.startup()

        context.moduleServicesManager.registerService(ExtensionManager::class.java, server.deviceManager)
    }

    override fun shutdown() {
        context.moduleServicesManager.unregisterService(ExtensionManager::class.java)
        server.shutdown()
    }
}
