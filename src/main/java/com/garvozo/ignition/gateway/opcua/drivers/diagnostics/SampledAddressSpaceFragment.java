package com.garvozo.ignition.gateway.opcua.drivers.diagnostics;

import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * An address space fragment of a device whose nodes are served from its own node manager; monitored items on its
 * variables are sampled: the value of the node is read at the item's sampling interval.
 * <p>
 * On {@link #startup()} the fragment registers itself first in the device's composite, so that it answers for its
 * own nodes before the device's driver does (the subclass's {@link #getFilter()} must accept only its own nodes), and
 * runs the startup tasks added with {@link #getLifecycleManager()}; {@link #shutdown()} unregisters it.
 * <p>
 * When the composite is a device's {@link LegacyDriverAdapter}, the device's {@code [Diagnostics]} folder (under the
 * device's folder) that the diagnostics nodes hang under is added to this fragment, unless another fragment of the
 * device has it already.
 */
public abstract class SampledAddressSpaceFragment extends ManagedAddressSpaceFragmentWithLifecycle {

    /**
     * The address of the device's diagnostics folder.
     */
    public static final String DIAGNOSTICS_FOLDER = "[Diagnostics]";

    private final SubscriptionModel subscriptionModel;

    /**
     * @param server    the server.
     * @param composite the composite of the device the fragment belongs to.
     */
    public SampledAddressSpaceFragment(OpcUaServer server, AddressSpaceComposite composite) {
        super(server, composite);

        subscriptionModel = new SubscriptionModel(server, this);
        getLifecycleManager().addLifecycle(subscriptionModel);

        // registered once monitored items can be sampled
        getLifecycleManager().addStartupTask(() -> composite.registerFirst(this));

        if (composite instanceof LegacyDriverAdapter<?> adapter) {
            getLifecycleManager().addStartupTask(() -> addDiagnosticsFolder(adapter.getDeviceContext()));
        }
    }

    @Override
    protected void registerWithComposite(AddressSpaceComposite composite) {
        // registered first, by the startup task added in the constructor
    }

    private void addDiagnosticsFolder(DeviceContext deviceContext) {
        NodeId folderNodeId = deviceContext.nodeId(DIAGNOSTICS_FOLDER);

        if (getServer().getAddressSpaceManager().getManagedNode(folderNodeId).isPresent()) {
            return;
        }

        UaFolderNode folder = new UaFolderNode(
            getNodeContext(),
            folderNodeId,
            deviceContext.qualifiedName(DIAGNOSTICS_FOLDER),
            LocalizedText.english(DIAGNOSTICS_FOLDER)
        );

        getNodeManager().addNode(folder);

        folder.addReference(new Reference(
            folderNodeId,
            NodeIds.Organizes,
            deviceContext.getDeviceNodeId().expanded(),
            Reference.Direction.INVERSE
        ));
    }

    /**
     * Add a variable {@code name} in the device's folder at {@code folderAddress}; each read of it asks {@code value}.
     */
    protected void addVariable(DeviceContext deviceContext,
                               String folderAddress,
                               String name,
                               NodeId dataType,
                               Supplier<Object> value) {
        UaVariableNode.build(getNodeContext(), b -> {
            b.setNodeId(deviceContext.nodeId(folderAddress + "/" + name));
            b.setBrowseName(deviceContext.qualifiedName(name));
            b.setDisplayName(LocalizedText.english(name));
            b.setDataType(dataType);

            b.addReference(new Reference(
                b.getNodeId(),
                NodeIds.HasComponent,
                deviceContext.nodeId(folderAddress).expanded(),
                Reference.Direction.INVERSE
            ));

            b.addAttributeFilter(AttributeFilters.getValue(ctx -> new DataValue(new Variant(value.get()))));

            return b.buildAndAdd();
        });
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsCreated(dataItems);
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsModified(dataItems);
    }

    @Override
    public void onDataItemsDeleted(List<DataItem> dataItems) {
        subscriptionModel.onDataItemsDeleted(dataItems);
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        subscriptionModel.onMonitoringModeChanged(monitoredItems);
    }

}
