/*
 * Describes the server namespace a device lives in, and builds node ids and qualified names inside
 * that namespace.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.gateway.model.GatewayContext
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort

/**
 * holder and factory for a [Device]'s current context
 */
interface DeviceContext {

    val gatewayContext: GatewayContext
    val server: OpcUaServer
    val namespaceIndex: UShort
    val namespaceUri: String
    val name: String
    val deviceNodeId: NodeId get() = nodeId("")
    val rootNodeId: NodeId
    val subscriptionModel: DeviceSubscriptionModel

    /**
     * The id is prefixed with the bracketed device name, so nodeId("Tag1") for a device named
     * "Pump" gives "[Pump]Tag1". deviceNodeId passes an empty id and gets "[Pump]".
     */
    fun nodeId(id: Any) = NodeId(namespaceIndex, "[$name]$id")

    fun qualifiedName(name: String) = QualifiedName(namespaceIndex, name)

}
