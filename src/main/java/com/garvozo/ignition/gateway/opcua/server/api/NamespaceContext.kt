/*
 * Bundles the OPC UA server, a namespace index within it and the gateway context.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.gateway.model.GatewayContext
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort

interface NamespaceContext {
    val server: OpcUaServer
    val namespaceIndex: UShort
    val gatewayContext: GatewayContext
}
