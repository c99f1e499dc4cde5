package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics
import com.garvozo.xopc.driver.api.BrowseOperation
import com.garvozo.xopc.driver.api.Driver
import com.garvozo.xopc.driver.api.DriverContext
import com.garvozo.xopc.driver.api.DriverSubscriptionModel
import com.garvozo.xopc.driver.api.PollingMetrics
import com.garvozo.xopc.driver.api.items.ReadItem
import com.garvozo.xopc.driver.api.items.SubscriptionItem
import com.garvozo.xopc.driver.api.items.WriteItem
import com.garvozo.xopc.driver.util.AddressNotFoundException
import io.netty.channel.EventLoopGroup
import io.netty.util.HashedWheelTimer
import java.util.Optional
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.LoggerFactory

/**
 * Hosts a [Driver] of the driver API as a [Device]: OPC UA browse, read, write and monitored items on the device's
 * nodes are mapped onto the driver's browse, buildNode, readItems, writeItems and its subscription model.
 *
 * Other address spaces of the device (e.g. diagnostics) are registered in this composite beside the driver's own.
 */
class LegacyDriverAdapter<D : Driver>(
    val deviceContext: DeviceContext,
    private val typeId: String
) : AddressSpaceComposite(deviceContext.server), Device {

    companion object {
        /**
         * The adapters of the configured devices, by device name. An adapter is put here before its driver is
         * constructed, so the driver can find it.
         */
        @JvmField
        val INSTANCES: MutableMap<String, LegacyDriverAdapter<*>> = ConcurrentHashMap()

        private const val TIMEOUT_SECONDS = 10L

        private val logger = LoggerFactory.getLogger(LegacyDriverAdapter::class.java)
    }

    lateinit var driver: D

    @Volatile
    var lastConnectError: Exception? = null
        private set

    private val driverAddressSpace = DriverAddressSpace()

    private val subscriptionModel = SubscriptionModel()

    val driverContext: DriverContext = object : DriverContext {
        override fun getDeviceName(): String = this@LegacyDriverAdapter.deviceContext.name
        override fun getGatewayContext(): GatewayContext = this@LegacyDriverAdapter.deviceContext.gatewayContext
        override fun getNodeContext(): UaNodeContext = driverAddressSpace.nodeContext
        override fun getSubscriptionModel(): DriverSubscriptionModel = this@LegacyDriverAdapter.subscriptionModel
        override fun setLastConnectError(error: Exception?) {
            lastConnectError = error
        }

        override fun getDeviceContext(): DeviceContext = this@LegacyDriverAdapter.deviceContext
        override fun getEventLoop(): EventLoopGroup = OpcUa.SHARED_EVENT_LOOP
        override fun getWheelTimer(): HashedWheelTimer = OpcUa.SHARED_WHEEL_TIMER
    }

    init {
        register(driverAddressSpace)
    }

    override fun getName(): String = deviceContext.name

    override fun getTypeId(): String = typeId

    override fun getStatus(): String = driver.driverStatus

    @Deprecated("use getSamplingMetrics() instead", replaceWith = ReplaceWith("getSamplingMetrics()"))
    override fun getPollingMetrics(): Optional<PollingMetrics> = driver.driverMetrics

    override fun getSamplingMetrics(): Optional<SamplingMetrics> = driver.samplingMetrics

    override fun startup() {
        driverAddressSpace.nodeManager.addNode(
            UaFolderNode(
                driverAddressSpace.nodeContext,
                deviceContext.deviceNodeId,
                deviceContext.qualifiedName(deviceContext.name),
                LocalizedText.english(deviceContext.name)
            )
        )
        server.addressSpaceManager.register(this)
        driver.startup()
    }

    override fun shutdown() {
        try {
            driver.shutdown()
        } finally {
            server.addressSpaceManager.unregister(this)
            INSTANCES.remove(deviceContext.name, this)
        }
    }

    private fun isDeviceNode(nodeId: NodeId): Boolean =
        nodeId.namespaceIndex == deviceContext.namespaceIndex &&
            (nodeId.identifier as? String)?.startsWith("[${deviceContext.name}]") == true

    private fun address(nodeId: NodeId): String = (nodeId.identifier as String).removePrefix("[${deviceContext.name}]")

    /**
     * The driver's nodes: built by the driver in this fragment's node manager as they are browsed, read or subscribed.
     */
    private inner class DriverAddressSpace : ManagedAddressSpaceFragment(deviceContext.server) {

        private val filter = SimpleAddressSpaceFilter.create { isDeviceNode(it) }

        override fun getFilter(): AddressSpaceFilter = filter

        override fun browse(
            context: AddressSpace.BrowseContext,
            view: ViewDescription,
            nodeIds: List<NodeId>
        ): List<AddressSpace.ReferenceResult> {
            nodeIds.forEach { addChildren(it) }
            return super.browse(context, view, nodeIds)
        }

        override fun gather(
            context: AddressSpace.BrowseContext,
            view: ViewDescription,
            nodeId: NodeId
        ): AddressSpace.ReferenceResult.ReferenceList {
            addChildren(nodeId)
            return super.gather(context, view, nodeId)
        }

        override fun read(
            context: AddressSpace.ReadContext,
            maxAge: Double,
            timestamps: TimestampsToReturn,
            readValueIds: List<ReadValueId>
        ): List<DataValue> {
            val values = arrayOfNulls<DataValue>(readValueIds.size)
            val items = mutableListOf<Pair<Int, AdapterReadItem>>()

            readValueIds.forEachIndexed { i, readValueId ->
                if (!buildNode(readValueId.nodeId)) {
                    values[i] = DataValue(StatusCodes.Bad_NodeIdUnknown)
                } else if (readValueId.attributeId == AttributeId.Value.uid() &&
                    nodeManager.get(readValueId.nodeId) is UaVariableNode
                ) {
                    items += i to AdapterReadItem(address(readValueId.nodeId), readValueId.nodeId)
                } else {
                    values[i] = super.read(context, maxAge, timestamps, listOf(readValueId))[0]
                }
            }

            if (items.isNotEmpty()) {
                driver.readItems(items.map { it.second })
                await(CompletableFuture.allOf(*items.map { it.second.value }.toTypedArray())) { null }
                items.forEach { (i, item) -> values[i] = item.value.getNow(DataValue(StatusCodes.Bad_Timeout)) }
            }

            return values.map { it!! }
        }

        override fun write(context: AddressSpace.WriteContext, writeValues: List<WriteValue>): List<StatusCode> {
            val results = arrayOfNulls<StatusCode>(writeValues.size)
            val items = mutableListOf<Pair<Int, AdapterWriteItem>>()

            writeValues.forEachIndexed { i, writeValue ->
                if (!buildNode(writeValue.nodeId)) {
                    results[i] = StatusCode(StatusCodes.Bad_NodeIdUnknown)
                } else if (writeValue.attributeId == AttributeId.Value.uid() &&
                    nodeManager.get(writeValue.nodeId) is UaVariableNode
                ) {
                    items += i to AdapterWriteItem(address(writeValue.nodeId), writeValue.nodeId, writeValue.value.value)
                } else {
                    results[i] = StatusCode(StatusCodes.Bad_NotWritable)
                }
            }

            if (items.isNotEmpty()) {
                driver.writeItems(items.map { it.second })
                await(CompletableFuture.allOf(*items.map { it.second.status }.toTypedArray())) { null }
                items.forEach { (i, item) -> results[i] = item.status.getNow(StatusCode(StatusCodes.Bad_Timeout)) }
            }

            return results.map { it!! }
        }

        override fun onDataItemsCreated(dataItems: List<DataItem>) {
            dataItems.forEach { buildNode(it.readValueId.nodeId) }
            subscriptionModel.add(dataItems)
        }

        override fun onDataItemsModified(dataItems: List<DataItem>) {
            subscriptionModel.remove(dataItems)
            subscriptionModel.add(dataItems)
        }

        override fun onDataItemsDeleted(dataItems: List<DataItem>) {
            subscriptionModel.remove(dataItems)
        }

        override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {}

        /**
         * Make sure the node of [nodeId] is in the node manager, having the driver build it if not.
         */
        fun buildNode(nodeId: NodeId): Boolean {
            if (nodeManager.containsNode(nodeId)) return true
            return try {
                driver.buildNode(address(nodeId), nodeId)
                nodeManager.containsNode(nodeId)
            } catch (e: AddressNotFoundException) {
                logger.debug("[{}] node not built: {}", deviceContext.name, e.message)
                false
            }
        }

        /**
         * Browse the driver below the address of [nodeId] (a folder, or a variable with members such as bits) and
         * reference each child node from it.
         */
        private fun addChildren(nodeId: NodeId) {
            if (!isDeviceNode(nodeId) || !nodeManager.containsNode(nodeId)) return

            val children = CompletableFuture<List<String>>()
            driver.browse(object : BrowseOperation {
                override fun getStartingAddress(): String = address(nodeId)

                override fun browseDone(status: StatusCode, nodeAddresses: List<String>?, requestXid: UUID?) {
                    children.complete(if (status.isGood) nodeAddresses.orEmpty() else emptyList())
                }
            })

            val referenced = nodeManager.getReferences(nodeId).map { it.targetNodeId }.toSet()
            for (child in await(children) { emptyList() }) {
                val childId = deviceContext.nodeId(child)
                if (childId.expanded() !in referenced && buildNode(childId)) {
                    nodeManager.addReferences(
                        Reference(nodeId, NodeIds.Organizes, childId.expanded(), true),
                        server.namespaceTable
                    )
                }
            }
        }

        private fun <T> await(future: CompletableFuture<T>, onTimeout: () -> T): T =
            try {
                future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            } catch (e: Exception) {
                logger.debug("[{}] no answer from the driver: {}", deviceContext.name, e.toString())
                onTimeout()
            }
    }

    private class AdapterReadItem(private val address: String, private val nodeId: NodeId) : ReadItem {
        val value = CompletableFuture<DataValue>()
        @Volatile private var addressObject: Any? = null
        override fun getAddressObject(): Any? = addressObject
        override fun setAddressObject(addressObject: Any?) {
            this.addressObject = addressObject
        }
        override fun getAddress(): String = address
        override fun getNodeId(): NodeId = nodeId
        override fun setValue(value: DataValue) {
            this.value.complete(value)
        }
    }

    private class AdapterWriteItem(
        private val address: String,
        private val nodeId: NodeId,
        private val writeValue: Variant
    ) : WriteItem {
        val status = CompletableFuture<StatusCode>()
        @Volatile private var addressObject: Any? = null
        override fun getAddressObject(): Any? = addressObject
        override fun setAddressObject(addressObject: Any?) {
            this.addressObject = addressObject
        }
        override fun getAddress(): String = address
        override fun getNodeId(): NodeId = nodeId
        override fun getWriteValue(): Variant = writeValue
        override fun setWriteStatus(status: StatusCode) {
            this.status.complete(status)
        }
    }

    /**
     * A monitored item on one of the driver's nodes: the values the driver samples go to the [DataItem].
     */
    private inner class AdapterSubscriptionItem(val dataItem: DataItem) : SubscriptionItem {
        @Volatile private var addressObject: Any? = null
        override fun getAddressObject(): Any? = addressObject
        override fun setAddressObject(addressObject: Any?) {
            this.addressObject = addressObject
        }
        override fun getAddress(): String = address(dataItem.readValueId.nodeId)
        override fun getNodeId(): NodeId = dataItem.readValueId.nodeId
        override fun getSamplingRate(): Int = dataItem.samplingInterval.toInt()
        override fun setValue(value: DataValue) = dataItem.setValue(value)
    }

    private inner class SubscriptionModel : DriverSubscriptionModel {
        private val listeners = CopyOnWriteArrayList<DriverSubscriptionModel.ModelChangeListener>()
        private val items = ConcurrentHashMap<DataItem, AdapterSubscriptionItem>()

        override fun addModelChangeListener(listener: DriverSubscriptionModel.ModelChangeListener) {
            listeners += listener
        }

        override fun removeModelChangeListener(listener: DriverSubscriptionModel.ModelChangeListener) {
            listeners -= listener
        }

        override fun getSubscriptionItems(): List<SubscriptionItem> = items.values.toList()

        fun add(dataItems: List<DataItem>) {
            val added = dataItems.map { AdapterSubscriptionItem(it).also { item -> items[it] = item } }
            if (added.isNotEmpty()) listeners.forEach { it.itemsAdded(added) }
        }

        fun remove(dataItems: List<DataItem>) {
            val removed = dataItems.mapNotNull { items.remove(it) }
            if (removed.isNotEmpty()) listeners.forEach { it.itemsRemoved(removed) }
        }
    }
}
