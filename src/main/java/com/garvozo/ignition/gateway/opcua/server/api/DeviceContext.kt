package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.gateway.config.DecodedResource
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.model.GatewayContext
import java.nio.file.Path
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort

/**
 * Context given to a [Device] that provides access to the gateway context, the OPC UA server, and node ids and
 * qualified names in the device's namespace.
 */
interface DeviceContext {

    val gatewayContext: GatewayContext
    val name: String
    val namespaceIndex: UShort
    val namespaceUri: String

    /**
     * The device's root folder's node id.
     */
    val rootNodeId: NodeId

    /**
     * The device's own node id, i.e. [nodeId] with an empty id.
     */
    val deviceNodeId: NodeId
        get() = nodeId("")

    val server: OpcUaServer
    val subscriptionModel: DeviceSubscriptionModel

    /**
     * Filesystem path to the device-specific folder.
     */
    val deviceFolderPath: Path

    /**
     * The device's resource: its configuration and its data files.
     */
    val decodedResource: DecodedResource<ExtensionPointConfig<DeviceProfileConfig, *>>

    /**
     * Construct a NodeId in this device's namespace.
     */
    fun nodeId(id: Any): NodeId {
        return NodeId(namespaceIndex, "[$name]$id")
    }

    /**
     * Construct a QualifiedName in this device's namespace.
     */
    fun qualifiedName(name: String): QualifiedName {
        return QualifiedName(namespaceIndex, name)
    }
}
