package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.tags.DriverTag;
import com.garvozo.xopc.driver.api.tags.DriverTagManager;
import com.garvozo.xopc.driver.api.tags.WritableDriverTag;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.driver.util.TagTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.server.NodeManager;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * A driver whose whole address space is made of {@link DriverTag}s, kept by address in a tree (address elements
 * separated by "/"). Browsing walks the tree, reads and writes go to the tags, and subscribed items are sampled
 * from their tags at their sampling rate. Subclasses add their tags with {@link #addDriverTag(DriverTag)}.
 */
public abstract class AbstractTagDriver implements Driver, DriverTagManager {

    /**
     * The fastest rate, in milliseconds, at which subscribed items are sampled.
     */
    private static final int MINIMUM_SAMPLING_RATE = 100;

    private static final DataValue UNKNOWN_ADDRESS_VALUE = new DataValue(new StatusCode(StatusCodes.Bad_NodeIdUnknown));

    protected final DriverContext driverContext;
    protected final LoggerEx log;
    protected final UaNodeContext nodeContext;
    protected final NodeManager<UaNode> nodeManager;

    private final TagTree<DriverTag> tagTree = new TagTree<>();
    private final Object tagLock = new Object();
    private volatile UUID browseGuid = UUID.randomUUID();

    private final Map<String, UaNode> builtNodes = new ConcurrentHashMap<>();

    private final ScheduledExecutorService executor;
    private final Map<Integer, Set<SubscriptionItem>> itemsByRate = new HashMap<>();
    private final Map<Integer, ScheduledFuture<?>> samplersByRate = new HashMap<>();
    private final DriverSubscriptionModel.ModelChangeListener modelChangeListener = new SubscriptionListener();

    private volatile boolean shutdown = false;

    /**
     * @param driverContext the driver's context.
     */
    public AbstractTagDriver(DriverContext driverContext) {
        this.driverContext = driverContext;
        this.nodeContext = driverContext.getNodeContext();
        this.nodeManager = nodeContext.getNodeManager();

        String deviceName = driverContext.getDeviceName();

        log = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build(String.format("drivers.%s", getClass().getSimpleName()));

        String threadName = String.format("drivers-%s-%s", getClass().getSimpleName().toLowerCase(), deviceName);
        executor = Executors.newSingleThreadScheduledExecutor(TPC.newThreadFactory(threadName, "OPC"));

        DriverSubscriptionModel subscriptionModel = driverContext.getSubscriptionModel();
        subscriptionModel.addModelChangeListener(modelChangeListener);
        modelChangeListener.itemsAdded(new ArrayList<>(subscriptionModel.getSubscriptionItems()));
    }

    //region Driver tags

    @Override
    public void addDriverTag(DriverTag tag) {
        synchronized (tagLock) {
            if (tagTree.findTag(tag.getAddress()) != null) {
                removeDriverTag(tag.getAddress());
            }

            tagTree.addTag(tag.getAddress(), tag);
        }

        browseGuid = UUID.randomUUID();
    }

    @Override
    public void removeDriverTag(String address) {
        TagTree.TagTreeNode<DriverTag> node;

        synchronized (tagLock) {
            node = tagTree.removeTag(address);
        }

        if (node != null) {
            removeBuiltNodes(node);
        }

        browseGuid = UUID.randomUUID();
    }

    @Override
    public DriverTag findTag(String address) {
        synchronized (tagLock) {
            TagTree.TagTreeNode<DriverTag> node = tagTree.findTag(address);

            return node != null ? node.getTag() : null;
        }
    }

    private void removeBuiltNodes(TagTree.TagTreeNode<DriverTag> node) {
        UaNode uaNode = builtNodes.remove(node.getAddress());
        if (uaNode != null) {
            nodeManager.removeNode(uaNode.getNodeId());
        }

        for (TagTree.TagTreeNode<DriverTag> child : new ArrayList<>(node.getChildren())) {
            removeBuiltNodes(child);
        }
    }
    //endregion

    //region Driver

    @Override
    public void readItems(List<? extends ReadItem> items) {
        for (ReadItem item : items) {
            item.setValue(valueOf(item.getAddress()));
        }
    }

    @Override
    public void writeItems(List<? extends WriteItem> items) {
        for (WriteItem item : items) {
            DriverTag tag = findTag(item.getAddress());

            StatusCode status;
            if (tag instanceof WritableDriverTag writableTag) {
                try {
                    status = writableTag.setValue(new DataValue(item.getWriteValue()));
                } catch (Throwable t) {
                    log.warn(String.format("Error writing '%s'.", item.getAddress()), t);
                    status = StatusCode.BAD;
                }
            } else if (tag != null) {
                status = new StatusCode(StatusCodes.Bad_NotWritable);
            } else {
                status = new StatusCode(StatusCodes.Bad_NodeIdUnknown);
            }

            item.setWriteStatus(status);
        }
    }

    @Override
    public void browse(BrowseOperation browseOperation) {
        String startingAddress = browseOperation.getStartingAddress();

        List<String> children = new ArrayList<>();
        StatusCode status = StatusCode.GOOD;

        synchronized (tagLock) {
            TagTree.TagTreeNode<DriverTag> node = startingAddress == null || startingAddress.isEmpty()
                ? tagTree.getRoot()
                : tagTree.findTag(startingAddress);

            if (node != null) {
                for (TagTree.TagTreeNode<DriverTag> child : node.getChildren()) {
                    children.add(child.getAddress());
                }
            } else {
                status = new StatusCode(StatusCodes.Bad_NodeIdUnknown);
            }
        }

        browseOperation.browseDone(status, children, browseGuid);
    }

    @Override
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {
        DriverTag tag;
        String addressElement;

        synchronized (tagLock) {
            TagTree.TagTreeNode<DriverTag> node = tagTree.findTag(address);

            if (node == null) {
                throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
            }

            tag = node.getTag();
            addressElement = node.getAddressElement();
        }

        QualifiedName browseName = new QualifiedName(nodeId.getNamespaceIndex(), addressElement);
        LocalizedText displayName = LocalizedText.english(addressElement);

        UaNode uaNode;
        if (tag != null) {
            Set<AccessLevel> accessLevels = tag instanceof WritableDriverTag
                ? AccessLevel.READ_WRITE
                : AccessLevel.READ_ONLY;

            uaNode = UaVariableNode.builder(nodeContext)
                .setNodeId(nodeId)
                .setBrowseName(browseName)
                .setDisplayName(displayName)
                .setDataType(tag.getDataType().getNodeId())
                .setTypeDefinition(Identifiers.BaseDataVariableType)
                .setAccessLevel(AccessLevel.toValue(accessLevels))
                .setUserAccessLevel(AccessLevel.toValue(accessLevels))
                .setValue(tag.getValue())
                .build();
        } else {
            uaNode = new UaFolderNode(nodeContext, nodeId, browseName, displayName);
        }

        nodeManager.addNode(uaNode);
        builtNodes.put(address, uaNode);
    }

    @Override
    public String getDriverStatus() {
        return shutdown ? DriverState.Terminated.toString(Locale.getDefault()) : "Running";
    }

    @Override
    public void shutdown() {
        shutdown = true;

        driverContext.getSubscriptionModel().removeModelChangeListener(modelChangeListener);

        synchronized (itemsByRate) {
            samplersByRate.values().forEach(f -> f.cancel(false));
            samplersByRate.clear();
            itemsByRate.clear();
        }

        executor.shutdownNow();

        for (UaNode node : builtNodes.values()) {
            nodeManager.removeNode(node.getNodeId());
        }
        builtNodes.clear();
    }
    //endregion

    private DataValue valueOf(String address) {
        DriverTag tag = findTag(address);

        if (tag == null) {
            return UNKNOWN_ADDRESS_VALUE;
        }

        try {
            return tag.getValue();
        } catch (Throwable t) {
            log.warn(String.format("Error reading '%s'.", address), t);
            return new DataValue(StatusCode.BAD);
        }
    }

    //region Subscriptions

    private class SubscriptionListener implements DriverSubscriptionModel.ModelChangeListener {

        @Override
        public void itemsAdded(List<? extends SubscriptionItem> items) {
            synchronized (itemsByRate) {
                if (shutdown) {
                    return;
                }

                for (SubscriptionItem item : items) {
                    int rate = Math.max(MINIMUM_SAMPLING_RATE, item.getSamplingRate());

                    itemsByRate.computeIfAbsent(rate, r -> ConcurrentHashMap.newKeySet()).add(item);

                    samplersByRate.computeIfAbsent(rate, r ->
                        executor.scheduleAtFixedRate(() -> sample(r), 0, r, TimeUnit.MILLISECONDS));
                }
            }
        }

        @Override
        public void itemsRemoved(List<? extends SubscriptionItem> items) {
            synchronized (itemsByRate) {
                for (SubscriptionItem item : items) {
                    // The item's rate may have changed since it was added; look in every rate.
                    for (Set<SubscriptionItem> set : itemsByRate.values()) {
                        set.remove(item);
                    }
                }

                for (Integer rate : new ArrayList<>(itemsByRate.keySet())) {
                    if (itemsByRate.get(rate).isEmpty()) {
                        itemsByRate.remove(rate);

                        ScheduledFuture<?> sampler = samplersByRate.remove(rate);
                        if (sampler != null) {
                            sampler.cancel(false);
                        }
                    }
                }
            }
        }

    }

    private void sample(int rate) {
        Set<SubscriptionItem> items;

        synchronized (itemsByRate) {
            items = itemsByRate.getOrDefault(rate, Collections.emptySet());
        }

        for (SubscriptionItem item : items) {
            try {
                item.setValue(valueOf(item.getAddress()));
            } catch (Throwable t) {
                log.warn(String.format("Error sampling '%s'.", item.getAddress()), t);
            }
        }
    }
    //endregion

}
