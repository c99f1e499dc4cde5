package com.garvozo.ignition.gateway.opcua.server

import com.codahale.metrics.health.HealthCheck
import com.codahale.metrics.health.HealthCheckRegistry
import com.garvozo.ignition.common.ImmutableBytes
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSubscriptionModel
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType
import com.garvozo.ignition.gateway.opcua.server.api.ExtensionManager
import com.garvozo.xopc.driver.api.configuration.DriverType
import com.google.common.collect.ImmutableList
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.function.Consumer
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.slf4j.LoggerFactory

/**
 * Creates, starts and stops the configured devices. Each device is a folder in the devices folder: its `config.json`
 * (type, profile and settings) and its data files. A device starts once the extension point of its type is
 * registered, if it is enabled.
 */
class DeviceManager(
    private val opcUaServer: GatewayOpcUaServer,
    private val gatewayContext: GatewayContext,
    private val devicesPath: Path
) : ExtensionManager {

    companion object {
        const val CONFIG_FILE = "config.json"
        private val logger = LoggerFactory.getLogger(DeviceManager::class.java)
    }

    private val gson = Gson()

    private val extensionPoints = ConcurrentHashMap<String, DeviceExtensionPoint<*>>()
    private val deviceTypes = CopyOnWriteArraySet<DeviceType>()
    private val driverTypes = CopyOnWriteArraySet<DriverType>()

    private val resources = ConcurrentHashMap<String, DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>>()
    private val devices = ConcurrentHashMap<String, Device>()

    /**
     * A health check per running device, as its extension point checks it.
     */
    val healthChecks = HealthCheckRegistry()

    init {
        if (Files.isDirectory(devicesPath)) {
            Files.list(devicesPath).use { folders ->
                folders.filter { Files.isRegularFile(it.resolve(CONFIG_FILE)) }.forEach { folder ->
                    val name = folder.fileName.toString()
                    try {
                        resources[name] = readResource(name)
                    } catch (e: Exception) {
                        logger.error("Device '{}': unreadable resource", name, e)
                    }
                }
            }
        }
    }

    fun getDevice(name: String): Device? = devices[name]

    fun getDeviceResource(name: String): DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>? = resources[name]

    fun getDeviceConfigResourceHandler(): ResourceHandler = ResourceHandler()

    /**
     * Changes device resources: the changed device is restarted with its new resource.
     */
    inner class ResourceHandler {

        fun modify(
            name: String,
            config: ExtensionPointConfig<DeviceProfileConfig, *>,
            signature: String?,
            change: Consumer<Resource.Builder>
        ): CompletableFuture<Resource> = CompletableFuture.supplyAsync {
            val current = resources[name] ?: throw IllegalArgumentException("Device '$name' not found.")
            val builder = current.resource().toBuilder()
            change.accept(builder)
            val resource = builder.build()

            val folder = devicesPath.resolve(name)
            resource.data.forEach { (key, bytes) -> Files.write(folder.resolve(key), bytes.bytes) }

            stopDevice(name)
            resources[name] = DecodedResource(resource, config)
            startDevice(name)
            resource
        }
    }

    override fun registerDeviceExtensionPoint(extensionPoint: DeviceExtensionPoint<*>) {
        extensionPoints[extensionPoint.typeId] = extensionPoint
        resources.filterValues { it.config().type() == extensionPoint.typeId }.keys.forEach { startDevice(it) }
    }

    override fun unregisterDeviceExtensionPoint(extensionPoint: DeviceExtensionPoint<*>) {
        extensionPoints.remove(extensionPoint.typeId, extensionPoint)
        resources.filterValues { it.config().type() == extensionPoint.typeId }.keys.forEach { stopDevice(it) }
    }

    override fun registerDeviceType(deviceType: DeviceType) {
        deviceTypes += deviceType
    }

    override fun unregisterDeviceType(deviceType: DeviceType) {
        deviceTypes -= deviceType
    }

    @Deprecated("DriverType extension is deprecated")
    override fun registerDriverType(driverType: DriverType) {
        driverTypes += driverType
    }

    @Deprecated("DriverType extension is deprecated")
    override fun unregisterDriverType(driverType: DriverType) {
        driverTypes -= driverType
    }

    fun shutdown() {
        devices.keys.toList().forEach { stopDevice(it) }
    }

    @Synchronized
    private fun startDevice(name: String) {
        val resource = resources[name] ?: return
        val config = resource.config()
        val extensionPoint = extensionPoints[config.type()] ?: return
        if (!config.profile().enabled || devices.containsKey(name)) return

        try {
            val device = createDevice(extensionPoint, name, resource)
            devices[name] = device
            device.startup()
            healthChecks.register(name, object : HealthCheck() {
                override fun check(): Result = extensionPoint.healthCheck(device, name)
            })
            opcUaServer.setDeviceFolder(DeviceContextImpl(name, resource).deviceNodeId, true)
            logger.info("Device '{}' ({}) started", name, config.type())
        } catch (e: Exception) {
            healthChecks.unregister(name)
            runCatching { devices.remove(name)?.shutdown() }
                .onFailure { logger.error("Device '{}': failed to stop", name, it) }
            logger.error("Device '{}': failed to start", name, e)
        }
    }

    @Synchronized
    private fun stopDevice(name: String) {
        val device = devices.remove(name) ?: return
        healthChecks.unregister(name)
        opcUaServer.setDeviceFolder(DeviceContextImpl(name, resources.getValue(name)).deviceNodeId, false)
        try {
            device.shutdown()
        } catch (e: Exception) {
            logger.error("Device '{}': failed to stop", name, e)
        }
    }

    private fun <C : Any> createDevice(
        extensionPoint: DeviceExtensionPoint<C>,
        name: String,
        resource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>
    ): Device {
        val settings = extensionPoint.decodeSettings(resource.config().settings() as JsonObject)
        return extensionPoint.createDevice(DeviceContextImpl(name, resource), resource.config().profile(), settings)
    }

    /**
     * Read a device's folder: the profile of its `config.json` decoded, its settings left as JSON for its extension
     * point to decode.
     */
    private fun readResource(name: String): DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>> {
        val folder = devicesPath.resolve(name)
        val data = Files.list(folder).use { files ->
            files.filter { Files.isRegularFile(it) }
                .toList()
                .associate { it.fileName.toString() to ImmutableBytes(Files.readAllBytes(it)) }
        }
        val json = gson.fromJson(data.getValue(CONFIG_FILE).bytesAsString, JsonObject::class.java)
        val profile = json.getAsJsonObject("profile")
        val config = ExtensionPointConfig<DeviceProfileConfig, Any>(
            json.get("type").asString,
            DeviceProfileConfig(
                profile?.get("description")?.asString ?: "",
                profile?.get("enabled")?.asBoolean ?: true
            ),
            json.getAsJsonObject("settings") ?: JsonObject()
        )
        return DecodedResource(Resource(name, data), config)
    }

    private inner class DeviceContextImpl(
        override val name: String,
        override val decodedResource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>
    ) : DeviceContext {
        override val gatewayContext: GatewayContext get() = this@DeviceManager.gatewayContext
        override val namespaceIndex: UShort get() = opcUaServer.namespaceIndex
        override val namespaceUri: String get() = GatewayOpcUaServer.DEVICES_NAMESPACE_URI
        override val rootNodeId: NodeId get() = deviceNodeId
        override val server: OpcUaServer get() = opcUaServer.server
        override val deviceFolderPath: Path get() = devicesPath.resolve(name)
        override val subscriptionModel: DeviceSubscriptionModel = object : DeviceSubscriptionModel {
            // the devices keep the data items of their own nodes
            override fun getDataItems(deviceName: String): ImmutableList<DataItem> = ImmutableList.of()
        }
    }
}
