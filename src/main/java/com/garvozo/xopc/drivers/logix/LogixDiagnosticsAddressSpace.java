/*
 * Publishes a read-only diagnostics subtree for one Logix device in the OPC UA address space,
 * covering the configured hostname, connection state and identity attributes read from the device.
 * The constructor only registers a startup task, and when the lifecycle manager runs it,
 * addDiagnosticNodes builds every node under the "[Diagnostics]" node id and adds it to this
 * fragment's node manager. No values are stored on the nodes. Each variable carries a value
 * attribute filter that pulls from the LogixDriver on every read, so clients see the driver's
 * current config, status and cached identity object. The fragment's filter answers for the nodes
 * its own node manager holds.
 */
package com.garvozo.xopc.drivers.logix;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SampledAddressSpaceFragment;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.xopc.drivers.logix.util.CipIdentityObject;

import java.util.function.Function;

import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilter;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

public class LogixDiagnosticsAddressSpace extends SampledAddressSpaceFragment {

    /**
     * Claims only node ids that this fragment's node manager contains, so requests for other ids
     * are not answered here. The bound method reference evaluates getNodeManager() once, when this
     * field initializer runs right after the superclass constructor, and keeps that manager.
     */
    private final AddressSpaceFilter filter =
        SimpleAddressSpaceFilter.create(getNodeManager()::containsNode);

    private final LogixDriver driver;
    private final DeviceContext deviceContext;

    public LogixDiagnosticsAddressSpace(
        @NonNull OpcUaServer server,
        @NonNull AddressSpaceComposite composite,
        LogixDriver driver,
        DeviceContext deviceContext
    ) {
        super(server, composite);
        this.driver = driver;
        this.deviceContext = deviceContext;
        // Node creation is deferred to startup. The constructor only stores the driver and device
        // context that the startup task and the value filters read later.
        getLifecycleManager().addStartupTask(() -> {
            NodeId diagnosticsRootNodeId =
                deviceContext.nodeId("[Diagnostics]");
            addDiagnosticNodes(diagnosticsRootNodeId);
        });
    }

    @Override
    public AddressSpaceFilter getFilter() {
        return filter;
    }

    /**
     * Builds every node in one pass, and each builder call adds its node to the node manager
     * through buildAndAdd. Parent links are declared from the child side as INVERSE references, so
     * the parent ends up with a forward HasComponent or Organizes reference to the child.
     */
    private void addDiagnosticNodes(NodeId diagnosticsRootNodeId) {

        // Hostname
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Hostname"));
            b.setBrowseName(deviceContext.qualifiedName("Hostname"));
            b.setDisplayName(LocalizedText.english("Hostname"));
            b.setDataType(NodeIds.String);

            // An INVERSE HasComponent to the root id makes Hostname a component of the
            // "[Diagnostics]" node.
            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                diagnosticsRootNodeId.expanded(),
                Reference.Direction.INVERSE
            ));
            // The value is looked up from the driver's config on each read, so a changed hostname
            // shows up without rebuilding the node.
            b.addAttributeFilter(AttributeFilters.getValue(ctx -> new DataValue(
                new Variant(driver.config().connectivity().hostname())
            )));
            return b.buildAndAdd();
        });

        // Connected
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Connected"));
            b.setBrowseName(deviceContext.qualifiedName("Connected"));
            b.setDisplayName(LocalizedText.english("Connected"));
            b.setDataType(NodeIds.Boolean);

            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                diagnosticsRootNodeId.expanded(),
                Reference.Direction.INVERSE
            ));
            // The match ignores case, so "connected" or "CONNECTED" reads true, while
            // "Disconnected" or any other text reads false.
            b.addAttributeFilter(AttributeFilters.getValue(ctx -> new DataValue(
                new Variant("Connected".equalsIgnoreCase(driver.getDriverStatus()))
            )));
            return b.buildAndAdd();
        });

        // Device Object
        UaObjectNode deviceFolder = UaObjectNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device"));
            b.setBrowseName(deviceContext.qualifiedName("Device"));
            b.setDisplayName(LocalizedText.english("Device"));
            b.setTypeDefinition(NodeIds.FolderType);
            // The folder hangs off the root through Organizes rather than HasComponent, which fits
            // its FolderType type definition.
            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.Organizes,
                diagnosticsRootNodeId.expanded(),
                Reference.Direction.INVERSE
            ));
            return b.buildAndAdd();
        });

        // Vendor ID Node
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/VendorId"));
            b.setBrowseName(deviceContext.qualifiedName("VendorId"));
            b.setDisplayName(LocalizedText.english("VendorId"));
            b.setDataType(NodeIds.Int32);

            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                deviceFolder.getNodeId().expanded(),
                Reference.Direction.INVERSE
            ));
            // This goes through identityObjectAttributeFilter, so until the driver holds an
            // identity object a read returns a null value with a status and never calls
            // getVendorId.
            b.addAttributeFilter(identityObjectAttributeFilter(deviceInfo -> new DataValue(
                new Variant(deviceInfo.getVendorId())
            )));
            return b.buildAndAdd();
        });

        // Device Type
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/DeviceType"));
            b.setBrowseName(deviceContext.qualifiedName("DeviceType"));
            b.setDisplayName(LocalizedText.english("DeviceType"));
            b.setDataType(NodeIds.Int32);

            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                deviceFolder.getNodeId().expanded(),
                Reference.Direction.INVERSE
            ));
            b.addAttributeFilter(identityObjectAttributeFilter(deviceInfo -> new DataValue(
                new Variant(deviceInfo.getDeviceType())
            )));
            return b.buildAndAdd();
        });

        // Product Code
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/ProductCode"));
            b.setBrowseName(deviceContext.qualifiedName("ProductCode"));
            b.setDisplayName(LocalizedText.english("ProductCode"));
            b.setDataType(NodeIds.Int32);

            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                deviceFolder.getNodeId().expanded(),
                Reference.Direction.INVERSE
            ));
            b.addAttributeFilter(identityObjectAttributeFilter(deviceInfo -> new DataValue(
                new Variant(deviceInfo.getProductCode())
            )));
            return b.buildAndAdd();
        });

        // Major Revision
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/MajorRevision"));
            b.setBrowseName(deviceContext.qualifiedName("MajorRevision"));
            b.setDisplayName(LocalizedText.english("MajorRevision"));
            b.setDataType(NodeIds.Int32);

            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                deviceFolder.getNodeId().expanded(),
                Reference.Direction.INVERSE
            ));
            b.addAttributeFilter(identityObjectAttributeFilter(deviceInfo -> new DataValue(
                new Variant(deviceInfo.getMajorRevision())
            )));
            return b.buildAndAdd();
        });

        // Minor Revision
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/MinorRevision"));
            b.setBrowseName(deviceContext.qualifiedName("MinorRevision"));
            b.setDisplayName(LocalizedText.english("MinorRevision"));
            b.setDataType(NodeIds.Int32);

            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                deviceFolder.getNodeId().expanded(),
                Reference.Direction.INVERSE
            ));
            b.addAttributeFilter(identityObjectAttributeFilter(deviceInfo -> new DataValue(
                new Variant(deviceInfo.getMinorRevision())
            )));
            return b.buildAndAdd();
        });

        // Status
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/Status"));
            b.setBrowseName(deviceContext.qualifiedName("Status"));
            b.setDisplayName(LocalizedText.english("Status"));
            b.setDataType(NodeIds.Int32);

            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                deviceFolder.getNodeId().expanded(),
                Reference.Direction.INVERSE
            ));
            b.addAttributeFilter(identityObjectAttributeFilter(deviceInfo -> new DataValue(
                new Variant(deviceInfo.getStatus())
            )));
            return b.buildAndAdd();
        });

        // Serial Number
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/SerialNumber"));
            b.setBrowseName(deviceContext.qualifiedName("SerialNumber"));
            b.setDisplayName(LocalizedText.english("SerialNumber"));
            // Unlike the Int32 identity fields above, this node declares Int64.
            b.setDataType(NodeIds.Int64);

            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                deviceFolder.getNodeId().expanded(),
                Reference.Direction.INVERSE
            ));
            b.addAttributeFilter(identityObjectAttributeFilter(deviceInfo -> new DataValue(
                new Variant(deviceInfo.getSerialNumber())
            )));
            return b.buildAndAdd();
        });

        // Product Name
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/ProductName"));
            b.setBrowseName(deviceContext.qualifiedName("ProductName"));
            b.setDisplayName(LocalizedText.english("ProductName"));
            b.setDataType(NodeIds.String);

            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                deviceFolder.getNodeId().expanded(),
                Reference.Direction.INVERSE
            ));
            b.addAttributeFilter(identityObjectAttributeFilter(deviceInfo -> new DataValue(
                new Variant(deviceInfo.getProductName())
            )));
            return b.buildAndAdd();
        });

        // Nodes added without a reference to a parent node
        UaVariableNode.build(getNodeContext(), b -> {
            // Exposes the same case-insensitive status comparison as the Connected node, under a
            // separate id that contains a space.
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Is Connected"));
            b.setBrowseName(deviceContext.qualifiedName("Is Connected"));
            b.setDisplayName(LocalizedText.english("Is Connected"));
            b.setDataType(NodeIds.Boolean);
            b.addAttributeFilter(
                AttributeFilters.getValue(ctx -> new DataValue(
                    new Variant("Connected".equalsIgnoreCase(driver.getDriverStatus()))
                ))
            );
            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            // Reads the same identity attribute as the VendorId node. The two ids differ only in
            // letter case, so they are distinct nodes.
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/VendorID"));
            b.setBrowseName(deviceContext.qualifiedName("VendorID"));
            b.setDisplayName(LocalizedText.english("VendorID"));
            b.setDataType(NodeIds.Int32);

            b.addAttributeFilter(identityObjectAttributeFilter(deviceInfo -> new DataValue(
                new Variant(deviceInfo.getVendorId())
            )));
            return b.buildAndAdd();
        });
    }

    /**
     * Wraps an extractor so that it only runs against a present identity object, which means the
     * extractor never receives null. Each read takes a fresh snapshot of driver.identityRef, so an
     * identity the driver stores between reads is picked up without rebuilding any node.
     */
    private AttributeFilter identityObjectAttributeFilter(Function<CipIdentityObject, DataValue> getValue) {
        return AttributeFilters.getValue(ctx -> {
            CipIdentityObject identityObject = this.driver.identityRef.get();
            // With no identity object yet, the read yields Variant.NULL_VALUE paired with the
            // fixed status code literal below, instead of invoking the extractor.
            return identityObject != null
                ? getValue.apply(identityObject)
                : new DataValue(Variant.NULL_VALUE, new StatusCode(1083310080L));
        });
    }
}
