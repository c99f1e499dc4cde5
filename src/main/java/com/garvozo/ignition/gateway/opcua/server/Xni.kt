package com.garvozo.ignition.gateway.opcua.server

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

/**
 * The parts of a device node id: identifiers are `"[<deviceName>]<address>"`.
 */
data class NodeDeviceAddress(val deviceName: String, val address: String)

/**
 * Split a device node id into its device name and address.
 *
 * @throws IllegalArgumentException if [nodeId] does not have a `"[<deviceName>]<address>"` identifier.
 */
fun parseNda(nodeId: NodeId): NodeDeviceAddress {
    val identifier = nodeId.identifier as? String
        ?: throw IllegalArgumentException("not a device node id: $nodeId")

    val end = identifier.indexOf(']')
    require(identifier.startsWith("[") && end > 0) { "not a device node id: $nodeId" }

    return NodeDeviceAddress(identifier.substring(1, end), identifier.substring(end + 1))
}
