/*
 * A base driver that serves values from an in-memory map of address strings to browse nodes, which
 * subclasses fill in initialize() during construction. Browse, read and write calls become
 * BrowseRequest, ReadRequest and WriteRequest objects keyed by an integer sequence number, and
 * each request reports completion through messageDone. buildNode looks up an address under the
 * map's read lock, wraps the entry in a Milo folder, object or variable node, adds it to the node
 * manager and links it back to the entry. shutdown later removes those linked nodes. Connecting
 * and disconnecting do no I/O and report success at once.
 */
package com.garvozo.xopc.driver.common.nodemap;

import com.garvozo.xopc.driver.api.AbstractDriver;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.browsing.DataVariableNode;
import com.garvozo.xopc.driver.api.browsing.FolderNode;
import com.garvozo.xopc.driver.api.browsing.ObjectNode;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.common.nodemap.requests.BrowseRequest;
import com.garvozo.xopc.driver.common.nodemap.requests.ReadRequest;
import com.garvozo.xopc.driver.common.nodemap.requests.WriteRequest;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.driver.util.Sequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.ValueRank;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;

public abstract class NodeMapDriver extends AbstractDriver<Integer>
{
    private final FolderNode rootNode = new FolderNode("root");
    /**
     * One counter per driver instance, shared by any code that calls getTransactionSequence.
     */
    private final Sequence transactionSequence = new Sequence();
    /**
     * Keyed by address and guarded by nodeMapLock; getNodeMap hands out this live map, so callers
     * must take the lock themselves.
     */
    private Map<String, BrowseNode> nodes;
    /**
     * A fair lock grants waiting threads in arrival order, so a writer adding nodes is not starved
     * by a steady stream of readers.
     */
    private final ReadWriteLock nodeMapLock = new ReentrantReadWriteLock(true);

    protected NodeMapDriver(DriverContext driverContext)
    {
        super(driverContext);
        // The map must exist before initialize() runs, because subclasses populate it there.
        nodes = new HashMap<>();

        // Runs inside the constructor, so subclass fields set by the subclass's own initializers
        // or constructor body are not assigned yet.
        initialize();
    }

    /**
     * This method needs to be implemented by the actual Driver.  All the rootNode's children ideally should
     * already be added in an overridden version of this method.
     */
    protected abstract void initialize();

    public Sequence getTransactionSequence()
    {
        return transactionSequence;
    }

    /**
     * Call this method to indicate that the request with sequenceNumber is done.
     *
     * @param sequenceNumber the sequence number.
     */
    public void messageDone(Integer sequenceNumber)
    {
        // Forwards to the base class's messageArrived; getRequestKey maps the sequence number to
        // itself, so number n completes the request keyed n.
        super.messageArrived(sequenceNumber);
    }

    public ReadWriteLock getNodeMapLock()
    {
        return nodeMapLock;
    }

    public Map<String, BrowseNode> getNodeMap()
    {
        return nodes;
    }

    public FolderNode getRootNode()
    {
        return rootNode;
    }

    @Override
    protected void connect()
    {
        // There is no transport to open, so success is reported immediately.
        notifyConnectSucceeded();
    }

    @Override
    protected void disconnect()
    {
        notifyDisconnectDone();
    }

    @Override
    protected Request<Integer> createBrowseRequest(BrowseOperation browseOp)
    {
        return new BrowseRequest(this, browseOp);
    }

    @Override
    protected Request<Integer> createReadRequest(List<? extends ReadItem> items)
    {
        return new ReadRequest(this, items);
    }

    @Override
    protected Request<Integer> createWriteRequest(List<? extends WriteItem> items)
    {
        return new WriteRequest(this, items);
    }

    @Override
    protected Integer getRequestKey(Integer sequenceNumber)
    {
        // Identity mapping: the sequence number is the request key.
        return sequenceNumber;
    }

    @Override
    protected boolean isBrowsingSupported()
    {
        return true;
    }

    @Override
    protected boolean isOfflineBrowsingSupported()
    {
        return false;
    }

    @Override
    protected List<List<? extends ReadItem>> optimizeRead(List<? extends ReadItem> readItems)
    {
        // No batching: all items form a single group, so five items give one list of five, and an
        // empty input gives one empty list.
        List<List<? extends ReadItem>> optimized = new ArrayList<>();

        optimized.add(readItems);

        return optimized;
    }

    /**
     * Build UA node.  Implementers may override this method for custom parent/child nodes.
     *
     * @param address the address being added.
     * @param nodeId  the NodeId for the new node.
     *
     * @throws AddressNotFoundException if the driver isn't connected or the address can't be found.
     */
    @Override
    public void buildNode(String address, NodeId nodeId)
        throws AddressNotFoundException
    {
        // Fails unless the driver is Connected, putting the current state into the exception
        // message.
        checkConnectionState();

        BrowseNode browseNode = checkAddress(address);

        UaNode uaNode;

        // The browse node's type picks the UA class: folder, object with BaseObjectType, and
        // otherwise it must be a DataVariableNode for the cast below.
        if (browseNode instanceof FolderNode) {
            // Browse names are placed in namespace index 1.
            uaNode = new UaFolderNode(nodeContext,
                nodeId,
                new QualifiedName(1, browseNode.getBrowseName()),
                new LocalizedText(browseNode.getDisplayName()));
        }
        else if (browseNode instanceof ObjectNode) {
            uaNode = UaObjectNode.builder(nodeContext)
                .setNodeId(nodeId)
                .setBrowseName(new QualifiedName(1, browseNode.getBrowseName()))
                .setDisplayName(new LocalizedText(browseNode.getDisplayName()))
                .setTypeDefinition(Identifiers.BaseObjectType)
                .build();
        }
        else {
            DataVariableNode vNode = (DataVariableNode) browseNode;
            // An array length above zero gives a one-dimensional value rank (for example 10 gives
            // OneDimension), while zero or less gives Scalar. Both access levels are read-write.
            uaNode = UaVariableNode.builder(nodeContext)
                .setNodeId(nodeId)
                .setBrowseName(new QualifiedName(1, browseNode.getBrowseName()))
                .setDisplayName(new LocalizedText(browseNode.getDisplayName()))
                .setDataType(vNode.getDataType().getNodeId())
                .setTypeDefinition(Identifiers.BaseDataVariableType)
                .setValue(vNode.getValue())
                .setValueRank(vNode.getArrayLength() > 0 ? ValueRank.OneDimension.getValue()
                    : ValueRank.Scalar.getValue())
                .setAccessLevel(AccessLevel.toValue(AccessLevel.READ_WRITE))
                .setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_WRITE))
                .build();
        }

        // The node is registered and then stored on the browse entry, which is how shutdown finds
        // it for removal.
        nodeManager.addNode(uaNode);
        browseNode.setUANode(uaNode);
    }

    private void checkConnectionState()
        throws AddressNotFoundException
    {
        if (getDriverState() != DriverState.Connected) {
            throw new AddressNotFoundException(String.format("DriverState: %s", getDriverState()));
        }
    }

    private BrowseNode checkAddress(String address)
        throws AddressNotFoundException
    {
        BrowseNode node = null;

        // The lock is held only for the lookup; the returned node is used afterwards without it.
        nodeMapLock.readLock().lock();
        try {
            node = nodes.get(address);
        }
        finally {
            nodeMapLock.readLock().unlock();
        }

        // A missing address, including a null one, ends in AddressNotFoundException rather than a
        // null result.
        if (node == null) {
            throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
        }

        return node;
    }

    public ScheduledExecutorService getScheduledExecutor()
    {
        return executor;
    }

    /**
     * Override so we can remove our nodes from the NodeManager.
     */
    @Override
    public void shutdown()
    {
        // Base shutdown runs first; the UA nodes are removed afterwards.
        super.shutdown();

        // A read lock is enough because only the node manager changes here, not the map.
        nodeMapLock.readLock().lock();

        try {
            for (BrowseNode node : getNodeMap().values()) {
                // Entries that were never built have no UA node and are skipped.
                if (node.getUANode() != null) {
                    nodeManager.removeNode(node.getUANode().getNodeId());
                }
            }
        }
        finally {
            nodeMapLock.readLock().unlock();
        }
    }
}
