package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.model.GatewayContext
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.EndpointConfig
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransport
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransportConfig

/**
 * The gateway's OPC UA server, on this machine only, without security, for anonymous clients. Its devices are
 * in the namespace [DEVICES_NAMESPACE_URI], each under the Objects/Devices folder.
 */
class GatewayOpcUaServer(gatewayContext: GatewayContext, port: Int, devicesPath: Path) {

    companion object {
        const val DEVICES_NAMESPACE_URI = "urn:garvozo:opcua:devices"
        private const val BIND_ADDRESS = "127.0.0.1"
    }

    val server: OpcUaServer = OpcUaServer(
        OpcUaServerConfig.builder()
            .setApplicationUri("urn:garvozo:opcua:gateway")
            .setProductUri("urn:garvozo:opcua")
            .setApplicationName(LocalizedText.english("Gateway OPC UA Server"))
            .setIdentityValidator(AnonymousIdentityValidator())
            .setEndpoints(
                setOf(
                    EndpointConfig.newBuilder()
                        .setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                        .setBindAddress(BIND_ADDRESS)
                        .setBindPort(port)
                        .setHostname(BIND_ADDRESS)
                        .setSecurityPolicy(SecurityPolicy.None)
                        .setSecurityMode(MessageSecurityMode.None)
                        .addTokenPolicy(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
                        .build()
                )
            )
            .build()
    ) { OpcTcpServerTransport(OpcTcpServerTransportConfig.newBuilder().build()) }

    val namespaceIndex: UShort = server.namespaceTable.add(DEVICES_NAMESPACE_URI)

    /**
     * The Objects/Devices folder that holds every device's root folder.
     */
    val devicesFolderId = NodeId(namespaceIndex, "Devices")

    private val devicesAddressSpace = object : ManagedAddressSpaceFragment(server) {
        private val filter = SimpleAddressSpaceFilter.create { nodeManager.containsNode(it) }
        override fun getFilter(): AddressSpaceFilter = filter
        override fun onDataItemsCreated(dataItems: List<DataItem>) {}
        override fun onDataItemsModified(dataItems: List<DataItem>) {}
        override fun onDataItemsDeleted(dataItems: List<DataItem>) {}
        override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {}
    }

    val deviceManager = DeviceManager(this, gatewayContext, devicesPath)

    fun startup() {
        val devicesFolder = UaFolderNode(
            devicesAddressSpace.nodeContext,
            devicesFolderId,
            QualifiedName(namespaceIndex, "Devices"),
            LocalizedText.english("Devices")
        )
        devicesAddressSpace.nodeManager.addNode(devicesFolder)
        devicesFolder.addReference(Reference(devicesFolderId, NodeIds.Organizes, NodeIds.ObjectsFolder.expanded(), false))
        server.addressSpaceManager.register(devicesAddressSpace)

        server.startup().get(10, TimeUnit.SECONDS)
    }

    fun shutdown() {
        deviceManager.shutdown()
        server.shutdown().get(10, TimeUnit.SECONDS)
    }

    /**
     * Show a device's root folder under Objects/Devices, or no longer.
     */
    internal fun setDeviceFolder(deviceNodeId: NodeId, present: Boolean) {
        val reference = Reference(devicesFolderId, NodeIds.Organizes, deviceNodeId.expanded(), true)
        if (present) {
            devicesAddressSpace.nodeManager.addReferences(reference, server.namespaceTable)
        } else {
            devicesAddressSpace.nodeManager.removeReferences(reference, server.namespaceTable)
        }
    }
}
