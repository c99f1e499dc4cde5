/*
 * Publishes a read-only diagnostics view of a ControlLogix driver into an OPC UA server. At
 * lifecycle startup it builds a Device folder under the device's [Diagnostics] node, with
 * variables for the processor edit number and the identity fields of the driver's device info. It
 * also builds a parallel set of unlinked _Meta: nodes that serve the same values. No node stores a
 * value: each read runs a value filter that fetches the current figure from the driver. The
 * address-space filter routes to this fragment only those node ids its node manager holds.
 */
package com.garvozo.xopc.drivers.allenbradley;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SampledAddressSpaceFragment;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.xopc.drivers.allenbradley.requests.ABDeviceInfo;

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
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jetbrains.annotations.NotNull;

public class ControlLogixDiagnosticsAddressSpace extends SampledAddressSpaceFragment {
    /**
     * Claims a node id for this fragment only when the node manager holds it. Nodes are added by
     * the startup task, so nothing matches before startup runs. The initializer runs after
     * super(...) returns, so getNodeManager() is already usable here.
     */
    private final AddressSpaceFilter filter = SimpleAddressSpaceFilter.create(getNodeManager()::containsNode);

    /**
     * Source of every served value; the filters read it at request time, so the nodes follow the
     * driver's current state.
     */
    private final ControlLogixDriver driver;
    /**
     * Supplies every node id and browse name built here, from path strings such as
     * "[Diagnostics]/Device".
     */
    private final DeviceContext deviceContext;

    public ControlLogixDiagnosticsAddressSpace(
        @NotNull OpcUaServer server,
        @NotNull AddressSpaceComposite composite,
        @NotNull ControlLogixDriver driver,
        @NotNull DeviceContext deviceContext
    ) {
        super(server, composite);

        this.driver = driver;
        this.deviceContext = deviceContext;

        // Node creation waits for lifecycle startup instead of running in the constructor; the
        // [Diagnostics] id passed in is the parent the Device folder links to.
        getLifecycleManager().addStartupTask(() -> addDiagnosticNodes(deviceContext.nodeId("[Diagnostics]")));
    }

    @Override
    public AddressSpaceFilter getFilter() {
        return filter;
    }

    /**
     * Adds one folder, then nine visible variables beneath it, then nine _Meta: variables carrying
     * the same values. The folder must be built first because each visible variable's reference
     * points at its node id.
     */
    private void addDiagnosticNodes(NodeId diagnosticsRootNodeId) {
        UaObjectNode deviceFolder = UaObjectNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device"));
            b.setBrowseName(deviceContext.qualifiedName("Device"));
            b.setDisplayName(LocalizedText.english("Device"));
            b.setTypeDefinition(NodeIds.FolderType);
            // The inverse Organizes reference, stated from the folder's side, records that the
            // [Diagnostics] root organizes this folder, which ties it into the browse tree.
            b.addReference(new Reference(b.getNodeId(), NodeIds.Organizes, diagnosticsRootNodeId.expanded(), Reference.Direction.INVERSE));

            return b.buildAndAdd();
        });

        // EditNumber is the one value not taken from device info. Its filter reads
        // driver.processorEditNumber directly on every read, so it needs no null guard and reports
        // whatever the field holds, even while device info is null.
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/EditNumber"));
            b.setBrowseName(deviceContext.qualifiedName("EditNumber"));
            b.setDisplayName(LocalizedText.english("EditNumber"));
            b.setDataType(NodeIds.Int32);
            // The inverse HasComponent reference makes the variable a component of the Device
            // folder; each of the visible variables that follow repeats this link.
            b.addReference(new Reference(b.getNodeId(), NodeIds.HasComponent, deviceFolder.getNodeId().expanded(), Reference.Direction.INVERSE));
            b.addAttributeFilter(
                AttributeFilters.getValue(ctx -> new DataValue(new Variant(driver.processorEditNumber)))
            );

            return b.buildAndAdd();
        });

        // This and each later device-info variable go through deviceInfoAttributeFilter, so they
        // read as a null Variant while the driver returns no device info.
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/VendorId"));
            b.setBrowseName(deviceContext.qualifiedName("VendorId"));
            b.setDisplayName(LocalizedText.english("VendorId"));
            b.setDataType(NodeIds.Int32);
            b.addReference(new Reference(b.getNodeId(), NodeIds.HasComponent, deviceFolder.getNodeId().expanded(), Reference.Direction.INVERSE));
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getVendorID())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/ProductType"));
            b.setBrowseName(deviceContext.qualifiedName("ProductType"));
            b.setDisplayName(LocalizedText.english("ProductType"));
            b.setDataType(NodeIds.Int32);
            b.addReference(new Reference(b.getNodeId(), NodeIds.HasComponent, deviceFolder.getNodeId().expanded(), Reference.Direction.INVERSE));
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getProductType())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/ProductCode"));
            b.setBrowseName(deviceContext.qualifiedName("ProductCode"));
            b.setDisplayName(LocalizedText.english("ProductCode"));
            b.setDataType(NodeIds.Int32);
            b.addReference(new Reference(b.getNodeId(), NodeIds.HasComponent, deviceFolder.getNodeId().expanded(), Reference.Direction.INVERSE));
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getProductCode())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/MajorRevision"));
            b.setBrowseName(deviceContext.qualifiedName("MajorRevision"));
            b.setDisplayName(LocalizedText.english("MajorRevision"));
            b.setDataType(NodeIds.Int32);
            b.addReference(new Reference(b.getNodeId(), NodeIds.HasComponent, deviceFolder.getNodeId().expanded(), Reference.Direction.INVERSE));
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getMajorRevision())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/MinorRevision"));
            b.setBrowseName(deviceContext.qualifiedName("MinorRevision"));
            b.setDisplayName(LocalizedText.english("MinorRevision"));
            b.setDataType(NodeIds.Int32);
            b.addReference(new Reference(b.getNodeId(), NodeIds.HasComponent, deviceFolder.getNodeId().expanded(), Reference.Direction.INVERSE));
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getMinorRevision())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/SerialNumber"));
            b.setBrowseName(deviceContext.qualifiedName("SerialNumber"));
            b.setDisplayName(LocalizedText.english("SerialNumber"));
            // SerialNumber is the only node declared Int64; the other numeric nodes are Int32 and
            // ProductName is a String.
            b.setDataType(NodeIds.Int64);
            b.addReference(new Reference(b.getNodeId(), NodeIds.HasComponent, deviceFolder.getNodeId().expanded(), Reference.Direction.INVERSE));
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getSerialNumber())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/Status"));
            b.setBrowseName(deviceContext.qualifiedName("Status"));
            b.setDisplayName(LocalizedText.english("Status"));
            b.setDataType(NodeIds.Int32);
            b.addReference(new Reference(b.getNodeId(), NodeIds.HasComponent, deviceFolder.getNodeId().expanded(), Reference.Direction.INVERSE));
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getStatus())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("[Diagnostics]/Device/ProductName"));
            b.setBrowseName(deviceContext.qualifiedName("ProductName"));
            b.setDisplayName(LocalizedText.english("ProductName"));
            b.setDataType(NodeIds.String);
            b.addReference(new Reference(b.getNodeId(), NodeIds.HasComponent, deviceFolder.getNodeId().expanded(), Reference.Direction.INVERSE));
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getProductName())))
            );

            return b.buildAndAdd();
        });

        // The _Meta: copies repeat the values above but add no references, so they hang off no
        // folder and are reached only by their exact node id. Their browse names match the visible
        // nodes, so only the node id tells a pair apart.
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device/EditNumber"));
            b.setBrowseName(deviceContext.qualifiedName("EditNumber"));
            b.setDisplayName(LocalizedText.english("EditNumber"));
            b.setDataType(NodeIds.Int32);
            b.addAttributeFilter(
                AttributeFilters.getValue(ctx -> new DataValue(new Variant(driver.processorEditNumber)))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            // This node's path and browse name spell VendorID, while the visible node uses
            // VendorId, so a lookup of either id must use that exact casing.
            b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device/VendorID"));
            b.setBrowseName(deviceContext.qualifiedName("VendorID"));
            b.setDisplayName(LocalizedText.english("VendorID"));
            b.setDataType(NodeIds.Int32);
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getVendorID())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device/ProductType"));
            b.setBrowseName(deviceContext.qualifiedName("ProductType"));
            b.setDisplayName(LocalizedText.english("ProductType"));
            b.setDataType(NodeIds.Int32);
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getProductType())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device/ProductCode"));
            b.setBrowseName(deviceContext.qualifiedName("ProductCode"));
            b.setDisplayName(LocalizedText.english("ProductCode"));
            b.setDataType(NodeIds.Int32);
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getProductCode())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device/MajorRevision"));
            b.setBrowseName(deviceContext.qualifiedName("MajorRevision"));
            b.setDisplayName(LocalizedText.english("MajorRevision"));
            b.setDataType(NodeIds.Int32);
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getMajorRevision())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device/MinorRevision"));
            b.setBrowseName(deviceContext.qualifiedName("MinorRevision"));
            b.setDisplayName(LocalizedText.english("MinorRevision"));
            b.setDataType(NodeIds.Int32);
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getMinorRevision())))
            );

            return b.buildAndAdd();
        });

        // Declared Int64 like its visible twin, so both serial-number nodes advertise the same
        // type.
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device/SerialNumber"));
            b.setBrowseName(deviceContext.qualifiedName("SerialNumber"));
            b.setDisplayName(LocalizedText.english("SerialNumber"));
            b.setDataType(NodeIds.Int64);
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getSerialNumber())))
            );

            return b.buildAndAdd();
        });

        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device/Status"));
            b.setBrowseName(deviceContext.qualifiedName("Status"));
            b.setDisplayName(LocalizedText.english("Status"));
            b.setDataType(NodeIds.Int32);
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getStatus())))
            );

            return b.buildAndAdd();
        });

        // Last node built; each visible node above has a _Meta: twin, so a new diagnostic value
        // needs both a linked node and an unlinked one to keep the two sets matching.
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId("_Meta:[Diagnostics]/Device/ProductName"));
            b.setBrowseName(deviceContext.qualifiedName("ProductName"));
            b.setDisplayName(LocalizedText.english("ProductName"));
            b.setDataType(NodeIds.String);
            b.addAttributeFilter(
                deviceInfoAttributeFilter(deviceInfo -> new DataValue(new Variant(deviceInfo.getProductName())))
            );

            return b.buildAndAdd();
        });
    }

    /**
     * Wraps a device-info getter in a Value filter, so each read calls driver.getDeviceInfo()
     * afresh. When the driver replaces its device info, the next read sees the new figures without
     * any node being rebuilt.
     */
    private AttributeFilter deviceInfoAttributeFilter(Function<ABDeviceInfo, DataValue> getValue) {
        return AttributeFilters.getValue(ctx -> {
            ABDeviceInfo deviceInfo = driver.getDeviceInfo();

            // A null device info yields a DataValue holding Variant.NULL_VALUE without calling the
            // getter, so getValue is never applied to null.
            return deviceInfo != null ? getValue.apply(deviceInfo) : new DataValue(Variant.NULL_VALUE);
        });
    }

}
