/*
 * Connects to a MicroLogix controller by trying Allen-Bradley protocol stacks in turn, and
 * publishes the controller's data addresses as OPC UA nodes. connect() advances a trial protocol,
 * createConnectRequest() builds the matching protocol and transport, and notifyConnectDone() fixes
 * the protocol that answered. After a successful connect, a browse cache is loaded from a file, or
 * an initial browse is scheduled and its completion reports the connect result. Protocol and
 * transport are guarded by protocolLock and the browse cache by browseCacheLock; in this file the
 * two locks are taken one after the other, never nested. buildNode() creates UA nodes that
 * shutdown() later removes.
 */
package com.garvozo.xopc.drivers.allenbradley;

import com.google.common.collect.Lists;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.browsing.DataVariableNode;
import com.garvozo.xopc.driver.api.browsing.FolderNode;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.driver.util.BrowseNodeToAddressString;
import com.garvozo.xopc.drivers.allenbradley.address.ABBrowseCache;
import com.garvozo.xopc.drivers.allenbradley.address.ABMicroLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractAddress;
import com.garvozo.xopc.drivers.allenbradley.config.MicroLogixDriverConfig;
import com.garvozo.xopc.drivers.allenbradley.protocol.ABCIPEthernetProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.ABCIPPCCCProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.EIPProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.EIPProtocolAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;
import com.garvozo.xopc.drivers.allenbradley.requests.ABMicroLogixBrowseRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABMicroLogixConnectRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABMicroLogixReadRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABMicroLogixWriteRequest;
import com.garvozo.xopc.drivers.allenbradley.transport.ABMicroLogixTransport;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.nodes.Node;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;

/**
 * Driver for a MicroLogix processor that picks its wire protocol by trial and serves reads, writes
 * and browses through the transport bound to that protocol.
 */
public class MicroLogixDriver extends AbstractNodeDriver {

    /**
     * Passed to the base driver as the port in every case; no configured port is read.
     */
    public static final int DEFAULT_MICROLOGIX_PORT = 44818;
    // browse stuff
    protected ABBrowseCache browseCache;
    // protocol mgmt stuff.
    private Object browseCacheLock = new Object();
    /**
     * Lifetime handed to every ABBrowseCache this driver loads or creates, read once from the
     * advanced configuration.
     */
    private int browseCacheTimeout;
    /**
     * Guards protocol, transport and both protocol type fields, which createConnectRequest()
     * replaces while request, framing and key methods read them.
     */
    private Object protocolLock = new Object();
    /**
     * Framing and encoding layer for the current connection attempt; createConnectRequest()
     * replaces it and messageLength() delegates to it.
     */
    protected IABProtocol protocol = null;
    /**
     * Channel handed to every connect, browse, read and write request; in the PCCC case it is kept
     * and given a new protocol instead of being rebuilt.
     */
    protected ITransport transport = null;

    /**
     * Stays UNKNOWN until the first successful connect, then holds the protocol that worked;
     * nothing in this file resets it, so later reconnects reuse that protocol.
     */
    protected ProtocolTypes connectedProtocolType;
    /**
     * Protocol being tried while connectedProtocolType is UNKNOWN; connect() advances it before
     * each attempt.
     */
    protected ProtocolTypes trialProtocolType;

    /**
     * Created lazily; holds only the UA nodes made outside the browse tree, so unRegisterUANodes()
     * can remove them.
     */
    private Map<NodeId, UaNode> uaNodeMap = null;
    private final MicroLogixDriverConfig config;

    /**
     * Takes hostname, local address, timeout and path from the connectivity settings; both
     * protocol types start as UNKNOWN so the first connect() begins the trial sequence.
     */
    public MicroLogixDriver(DriverContext driverContext, MicroLogixDriverConfig config) {
        super(
                driverContext,
                config.connectivity().hostname(),
                DEFAULT_MICROLOGIX_PORT,
                config.connectivity().localAddress(),
                config.connectivity().timeout()
        );
        this.config = config;
        this.browseCacheTimeout = config.advanced().browseCacheTimeout();

        setPath(config.connectivity().path());

        connectedProtocolType = ProtocolTypes.UNKNOWN;
        trialProtocolType = ProtocolTypes.UNKNOWN;
    }

    public boolean isUseZeroTnsConnections() {
        return this.config.advanced().useZeroTnsConnections();
    }

    /**
     * Lazy creation is not synchronized; the ConcurrentHashMap only makes access to an existing
     * map thread-safe.
     */
    private Map<NodeId, UaNode> getUANodeMap() {
        if (uaNodeMap == null) {
            uaNodeMap = new ConcurrentHashMap<>();
        }
        return uaNodeMap;
    }

    /**
     * Identifies the processor as "host,path", so host plc1 and path 1,0 give plc1,1,0; the key is
     * given to ABBrowseCache when a cache is loaded or created.
     */
    private String getProcessorKey() {
        return String.format("%s,%s", getHostname(), getPath());
    }

    /**
     * Builds the browse cache file path in the driver home folder, adding a separator when needed;
     * the file is named after the name passed through validateName, or MLX.tags when the driver
     * name is empty.
     */
    public String getPersistentFilePath() {
        String persistencePath = getDriverContext().getHomeFolder().getPath();
        if (!persistencePath.endsWith(File.separator)) {
            persistencePath += File.separator;
        }
        if (getName().equals("")) {
            persistencePath += "MLX.tags";
        } else {
            String name = validateName(this.getName());
            persistencePath += String.format("%s.tags", name);
        }
        return persistencePath;
    }

    @Override
    protected void connect() {
        // The trial type is advanced under protocolLock so createConnectRequest(), which reads it
        // under the same lock, sees a settled value.
        synchronized (protocolLock) {
            // Without a path the trial alternates UNKNOWN to EIP, then PCCC, EIP, PCCC on each
            // further attempt, so a failed protocol gives way to the other one.
            if (getPath().equals("")) {
                switch (trialProtocolType) {
                    case UNKNOWN:
                        trialProtocolType = ProtocolTypes.EIP;
                        break;
                    case EIP:
                        trialProtocolType = ProtocolTypes.PCCC;
                        break;
                    // Once connectedProtocolType is set, the trial type still changes here but
                    // createConnectRequest() ignores it.
                    case PCCC:
                        trialProtocolType = ProtocolTypes.EIP;
                        break;
                    default:
                        log.trace("Unknown trial protocol type:" + trialProtocolType);
                        break;
                }
            } else {        // a path is configured, go right to bridged EIP
                // With a path only UNKNOWN moves, to Bridged_EIP; every later attempt keeps
                // Bridged_EIP and reaches the default branch, which only logs.
                switch (trialProtocolType) {
                    case UNKNOWN:
                        trialProtocolType = ProtocolTypes.Bridged_EIP;
                        break;

                    default:
                        log.trace("Unknown trial protocol type:" + trialProtocolType);
                        break;
                }
            }
        }

        // Called after the lock is released; the base connect is expected to call
        // createConnectRequest(), which takes protocolLock again.
        super.connect();
    }

    /**
     * Reports the protocol in use once connected, or the one being tried before that.
     */
    public ProtocolTypes getCurrentProtocol() {
        if (connectedProtocolType == ProtocolTypes.UNKNOWN) {
            return trialProtocolType;
        }
        return connectedProtocolType;
    }

    /**
     * Chooses the branch by the connected type, or by the trial type while still UNKNOWN, builds
     * the protocol and transport for it, and wraps the transport in a connect request.
     */
    protected Request<byte[]> createConnectRequest() {
        ABMicroLogixConnectRequest request;

        synchronized (protocolLock) {
            // EIP always gets a new EIPProtocolAddress on the hostname and a new transport.
            if ((connectedProtocolType == ProtocolTypes.EIP) || ((connectedProtocolType == ProtocolTypes.UNKNOWN) && (trialProtocolType == ProtocolTypes.EIP))) {
                // we know it's eip or we are trying it
                this.protocol = new EIPProtocolAddress(super.getHostname());

                transport = new ABMicroLogixTransport(this.protocol);

                if (log.isTraceEnabled()) {
                    log.trace(String.format("[%s] Attempting to connect using EIP protocol.", getName()));
                }
            } else if ((connectedProtocolType == ProtocolTypes.PCCC) || ((connectedProtocolType == ProtocolTypes.UNKNOWN) && (trialProtocolType == ProtocolTypes.PCCC))) {

                // PCCC runs over EIP; it reuses an existing transport, which after a failed EIP
                // trial keeps that TCP connection, and only swaps in the new protocol.
                this.protocol = new ABCIPPCCCProtocol(new EIPProtocol());
                // keep the tcp connection if it's there
                if (transport == null) {
                    // The cast in the else branch relies on every transport created in this class
                    // being an ABMicroLogixTransport.
                    transport = new ABMicroLogixTransport(this.protocol);
                } else {
                    ((ABMicroLogixTransport) transport).setProtocol(this.protocol);
                }

                if (log.isTraceEnabled()) {
                    log.trace(String.format("[%s] Attempting to connect using CIP PCCC protocol.", getName()));
                }
            } else if ((connectedProtocolType == ProtocolTypes.Bridged_EIP) || ((connectedProtocolType == ProtocolTypes.UNKNOWN) && (trialProtocolType == ProtocolTypes.Bridged_EIP))) {
                String path = getPath();
                // An empty or null path leaves protocol and transport as they were, so the request
                // below gets the previous transport.
                if ((path != null) && (path.isEmpty() == false)) {
                    try {
                        EIPProtocol protocol = new EIPProtocol();
                        this.protocol = new ABCIPEthernetProtocol(this, protocol, path);
                        transport = new ABMicroLogixTransport(this.protocol);

                    } catch (Exception e) {
                        // On failure both fields are cleared, so the connect request is built with
                        // a null transport.
                        log.warn(String.format("[%s] Unable to create Bridged Ethernet protocol for path: %s", getName(), path), e);
                        this.protocol = null;
                        transport = null;
                    }

                }

                if (log.isTraceEnabled()) {
                    log.trace(String.format("[%s] Attempting to connect using Bridged Ethernet protocol.", getName()));
                }
            } else {
                // Reached only when no branch matches, for example trial type UNKNOWN; the request
                // is still built with whatever transport is current.
                log.warn(String.format("[%s] Connect state inconsistancy in createConnectRequests(), connected protocol: %s, trial protocol: %s", getName(), connectedProtocolType, trialProtocolType));
            }

            // Built inside the lock so the request holds the transport chosen above and not one
            // replaced by a concurrent attempt.
            request = new ABMicroLogixConnectRequest(this, transport);
        }

        return request;
    }

    /**
     * Called from the connect request with its result; on success it latches the protocol and
     * decides whether a browse must run before the connect counts as succeeded.
     */
    public void notifyConnectDone(boolean success) {
        synchronized (protocolLock) {
            if (success) {
                // Only the first success copies the trial type; later successes leave the latched
                // protocol unchanged.
                if (connectedProtocolType == ProtocolTypes.UNKNOWN) {
                    connectedProtocolType = trialProtocolType;
                    if (log.isTraceEnabled()) {
                        log.trace(String.format("[%s] Connected using %s protocol.", getName(), connectedProtocolType.name()));
                    }
                }
            }
        }

        if (success) {
            synchronized (browseCacheLock) {
                if (this.browseCache == null) {
                    // A cache file saved by an earlier browse lets the driver skip browsing on
                    // connect; the processor key is passed along with the path and timeout.
                    this.browseCache = ABBrowseCache.loadBrowseCache(getPersistentFilePath(), this.browseCacheTimeout, getProcessorKey());
                }
                // With no cached data, connect success is deferred: InitialBrowse asks for a
                // browse, and notifyBrowseRequestComplete() reports success or failure while the
                // state is still Connecting.
                if (this.browseCache == null) {
                    executor.schedule(new InitialBrowse(), 500, TimeUnit.MICROSECONDS);
                } else {
                    super.notifyConnectSucceeded();
                }
            }
        } else {
            // A failure leaves connectedProtocolType untouched, so while it is UNKNOWN the next
            // connect() moves to the other trial protocol.
            super.notifyConnectFailed(null);
        }
    }

    /**
     * Clears a pending browse after starting a reconnect, since the lost channel cannot deliver
     * its result; without this createBrowseRequest() would keep answering from the cache and never
     * browse again.
     */
    public void channelConnectionLost(Exception ex) {
        super.reconnect();
        synchronized (browseCacheLock) {
            if ((this.browseCache != null) && (this.browseCache.getBrowsePending())) {
                this.browseCache.setBrowsePending(false);
            }
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        unRegisterUANodes();
    }

    /**
     * Delegates framing to the current protocol under protocolLock, because createConnectRequest()
     * may replace the protocol between messages.
     */
    protected int messageLength(ByteBuffer buffer) {

        int messageLength;

        synchronized (protocolLock) {
            messageLength = this.protocol.getMessageLength(buffer);
        }
        return messageLength;
    }

    protected boolean isBrowsingSupported() {
        return true;
    }

    protected boolean isOfflineBrowsingSupported() {
        return false;
    }

    public void invalidateBrowseCache() {
        synchronized (browseCacheLock) {
            if (this.browseCache != null) {
                this.browseCache.invalidateBrowseCache();
            }
        }
    }

    /**
     * Returns a request only when a fresh browse must be sent; otherwise it answers browseOp at
     * once from the cache and returns null.
     */
    protected Request<byte[]> createBrowseRequest(BrowseOperation browseOp) {

        // With processor browse disabled no browse is sent, and a driver still Connecting is told
        // its connect succeeded, completing the deferred connect from notifyConnectDone().
        if (config.advanced().disableProcessorBrowse()) {
            if (getDriverState() == DriverState.Connecting) {
                super.notifyConnectSucceeded();
            }
            return null;
        }

        // In any state other than Connecting or Connected no request is made and browseOp is not
        // answered.
        if (!(getDriverState() == DriverState.Connecting || getDriverState() == DriverState.Connected)) {
            return null;
        }

        boolean browseNeeded = true;
        boolean browsePending = false;

        // A cache is loaded from file or, failing that, created empty, so from here on browseCache
        // is not null.
        synchronized (browseCacheLock) {
            if (this.browseCache == null) {
                this.browseCache = ABBrowseCache.loadBrowseCache(getPersistentFilePath(), this.browseCacheTimeout, getProcessorKey());
            }

            if (this.browseCache == null) {
                this.browseCache = new ABBrowseCache(this.browseCacheTimeout, getProcessorKey());
            }

            // A browse is needed when the cache reports itself invalid.
            browseNeeded = (this.browseCache != null ? !this.browseCache.isBrowseCacheValid() : true);
            browsePending = browseCache.getBrowsePending();
        }

        // While another browse is pending, even an invalid cache is used to answer, so only one
        // browse request is in flight.
        if (browseNeeded && !browsePending) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Creating new browse request to handle request for browse nodes.", getName()));
            }

            // The pending flag is set before the request exists; channelConnectionLost() and a
            // failed browse clear it again.
            synchronized (browseCacheLock) {
                this.browseCache.setBrowsePending(true);
            }

            ABMicroLogixBrowseRequest request;

            // The request captures the current transport under protocolLock, after browseCacheLock
            // has been released.
            synchronized (protocolLock) {
                request = new ABMicroLogixBrowseRequest(this, browseOp, transport);
            }

            return request;
        } else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Using cached browse data to handle request for browse nodes.", getName()));
            }

            synchronized (browseCacheLock) {
                List<BrowseNode> nodes = this.browseCache.getBrowseNodes(browseOp.getStartingAddress());
                // Children under the starting address are turned into address strings; cached
                // answers use currentGuid(), while fresh browse results use nextGuid().
                browseOp.browseDone(StatusCode.GOOD, Lists.transform(nodes, new BrowseNodeToAddressString()), currentGuid());
            }

            if (log.isTraceEnabled()) {
                log.trace(String.format("[%s] Filtering browse results complete.", getName()));
            }

            return null;
        }
    }


    /**
     * Receives the browse result: on success it fills and saves the cache and answers the
     * operation; on failure it clears the pending flag and reports a communication error; in both
     * cases a Connecting driver gets its connect outcome.
     */
    public void notifyBrowseRequestComplete(boolean successful, BrowseOperation browseOperation,
                                            List<BrowseNode> browseNodes) {
        if (successful) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Browse successfully completed.", getName()));
            }

            synchronized (browseCacheLock) {
                // Stores the new nodes in the cache; saving right after means the next
                // notifyConnectDone() can load it instead of browsing.
                this.browseCache.setBrowseComplete(browseNodes);
                ABBrowseCache.saveBrowseCache(this.browseCache, getPersistentFilePath());
                List<BrowseNode> nodes = this.browseCache.getBrowseNodes(browseOperation.getStartingAddress());
                // nextGuid() marks that these results come from a new browse, unlike cached
                // answers in createBrowseRequest().
                browseOperation.browseDone(StatusCode.GOOD, Lists.transform(nodes, new BrowseNodeToAddressString()), nextGuid());
            }

            // Completes a connect deferred by notifyConnectDone() when no cache file could be
            // loaded.
            if (getDriverState() == DriverState.Connecting) {
                super.notifyConnectSucceeded();
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Browse unsuccessfully.", getName()));
            }

            // Clearing the flag lets the next createBrowseRequest() try again.
            if (browseCache != null) {
                synchronized (browseCacheLock) {
                    this.browseCache.setBrowsePending(false);
                }
            }
            // Children are null and the status is Bad_CommunicationError, so callers must check
            // the status before using the list.
            browseOperation.browseDone(new StatusCode(StatusCodes.Bad_CommunicationError), null, nextGuid());
            if (getDriverState() == DriverState.Connecting) {
                super.notifyConnectFailed(null);
            }
        }
    }

    /**
     * Removes UA nodes in two groups: those attached to the cached browse tree, found by walking
     * down from ROOT, and those made directly by buildNode() and kept in the node map.
     */
    private void unRegisterUANodes() {
        synchronized (browseCacheLock) {
            if (this.browseCache != null) {
                // The ROOT node's own UA node is not removed here; unRegisterUANode() handles only
                // its descendants.
                unRegisterUANode(browseCache.getBrowseNode("ROOT"));
            }
        }

        // Map entries are cleared after removal so a later call does not remove the same nodes
        // twice.
        for (UaNode uaNode : getUANodeMap().values()) {
            nodeManager.removeNode(uaNode);
        }

        getUANodeMap().clear();
    }

    /**
     * Depth-first walk: each child's UA node is removed from the node manager before its subtree
     * is walked; a null node ends the recursion.
     */
    private void unRegisterUANode(BrowseNode browseNode) {
        if (browseNode != null) {
            Iterator<BrowseNode> iter = browseNode.getChildren();
            while (iter.hasNext()) {
                BrowseNode childNode = iter.next();
                // Children never given a UA node by buildNode() are skipped, but their subtrees
                // are still walked.
                if (childNode.getUANode() != null) {
                    nodeManager.removeNode(childNode.getUANode());
                }
                unRegisterUANode(childNode);
            }
        }
    }

    /**
     * Returns null unless connected, so no read is sent on a transport still being negotiated.
     */
    protected Request<byte[]> createReadRequest(List<? extends ReadItem> items) {
        synchronized (protocolLock) {
            if (getDriverState() == DriverState.Connected) {
                return new ABMicroLogixReadRequest(items, this, transport);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns null unless connected, same as reads, to keep writes off a transport that is still
     * being negotiated.
     */
    protected Request<byte[]> createWriteRequest(List<? extends WriteItem> items) {
        synchronized (protocolLock) {
            if (getDriverState() == DriverState.Connected) {
                return new ABMicroLogixWriteRequest(items, this, transport);
            } else {
                return null;
            }
        }
    }


    /**
     * Extracts the key that pairs a reply with its request, using the transport's transaction
     * number.
     */
    @Override
    protected Integer getRequestKey(byte[] message) {
        // In zero-TNS mode every message during Connecting maps to key 0, so the connect reply
        // matches the connect request whatever its transaction field holds.
        if (getDriverState().equals(DriverState.Connecting) && isUseZeroTnsConnections()) {
            return 0;
        }

        Integer integer;

        synchronized (protocolLock) {
            // The transport is read under protocolLock because createConnectRequest() may replace
            // it.
            integer = this.transport.getTransaction(message);
        }

        return integer;
    }

    /**
     * Lets the transport group read items into requests; before the Connected state it returns an
     * empty list, so no read requests are formed.
     */
    protected List<List<? extends ReadItem>> optimizeRead(List<? extends ReadItem> items) {
        synchronized (protocolLock) {
            if (getDriverState() == DriverState.Connected) {
                return this.transport.optimizeReads(items, null);
            } else {
                // An empty list rather than null, so callers can iterate without a check.
                return new ArrayList<List<? extends ReadItem>>();
            }
        }
    }

    /**
     * Same rule as optimizeRead() for writes: groups come from the transport only when connected.
     */
    protected List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items) {
        synchronized (protocolLock) {
            if (getDriverState() == DriverState.Connected) {
                return this.transport.optimizeWrite(items, null);
            } else {
                return new ArrayList<List<? extends WriteItem>>();
            }
        }
    }


    /**
     * Creates the UA node for an address, either directly from the parsed address when processor
     * browse is disabled or from the cached browse tree, and throws AddressNotFoundException when
     * it cannot.
     */
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {
        // With browse disabled every address is parsed directly; any parse or build error becomes
        // AddressNotFoundException.
        if (config.advanced().disableProcessorBrowse()) {
            try {
                ABMicroLogixAddress microAddress = new ABMicroLogixAddress(address);
                OpcUaDataType dataType = microAddress.getDataType();

                // Underscores become dots in the shown name, so N7_0 appears as N7.0; the node id
                // is the one passed in.
                String displayName = address.replace('_', '.');

                UaNode uaNode = UaVariableNode.builder(nodeContext)
                        .setNodeId(nodeId)
                        .setBrowseName(new QualifiedName(1, displayName))
                        .setDisplayName(new LocalizedText(displayName))
                        .setDataType(dataType.getNodeId())
                        .setTypeDefinition(NodeIds.BaseDataVariableType)
                        .setAccessLevel(getAccessLevel(microAddress))
                        .setUserAccessLevel(getAccessLevel(microAddress))
                        .build();

                nodeManager.addNode(uaNode);
                // Tracked in the map because no browse node owns it, so unRegisterUANodes() can
                // still remove it.
                getUANodeMap().put(uaNode.getNodeId(), uaNode);
            } catch (Exception ex) {
                throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
            }
        } else {

            synchronized (browseCacheLock) {

                // With browsing enabled, a missing cache means no addresses are known yet, so
                // every address is reported as not found.
                if (this.browseCache == null) {
                    throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
                }

                BrowseNode browseNode = this.browseCache.getBrowseNode(address);
                if (browseNode == null) {
                    // address not in the browse cache, create the node on the fly.
                    try {
                        ABMicroLogixAddress microAddress = new ABMicroLogixAddress(address);
                        OpcUaDataType dataType = microAddress.getDataType();

                        String displayName = address.replace('_', '.');

                        UaNode uaNode = UaVariableNode.builder(nodeContext)
                                .setNodeId(nodeId)
                                .setBrowseName(new QualifiedName(1, displayName))
                                .setDisplayName(new LocalizedText(displayName))
                                .setDataType(dataType.getNodeId())
                                .setTypeDefinition(NodeIds.BaseDataVariableType)
                                .setAccessLevel(getAccessLevel(microAddress))
                                .setUserAccessLevel(getAccessLevel(microAddress))
                                .build();

                        nodeManager.addNode(uaNode);
                        getUANodeMap().put(uaNode.getNodeId(), uaNode);
                    } catch (Exception ex) {
                        throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
                    }
                } else {
                    // A browse node that already has a UA node is left as is, so calling
                    // buildNode() twice for one address adds no second node.
                    UaNode uaNode = browseNode.getUANode();
                    if (uaNode == null) {
                        String displayName = address.replace('_', '.');
                        // Folder browse nodes become either a string element variable or a UA
                        // folder.
                        if (browseNode instanceof FolderNode) {
                            UaNode node;
                            String path = address.toUpperCase();

                            // sub element here, must be in the form of ST10:0.len or ST10:0.str or ST10:0
                            if (address.startsWith("ST") && address.contains(":")) {
                                // The prefix test uses the address as given, while the suffix test
                                // uses the uppercase copy, so ST10:0.len also matches; ST10:0
                                // becomes ST10:0.STR and is typed as a string value.
                                if (!path.endsWith(".STR") && !path.endsWith(".LEN")) {
                                    path = path + ".STR";    // assume we're getting a string, add the str
                                }

                                // Parse errors in this branch are not turned into
                                // AddressNotFoundException.
                                ABMicroLogixAddress microAddress = new ABMicroLogixAddress(path);
                                OpcUaDataType dataType = microAddress.getDataType();

                                node = UaVariableNode.builder(nodeContext)
                                        .setNodeId(nodeId)
                                        .setBrowseName(new QualifiedName(1, displayName))
                                        .setDisplayName(new LocalizedText(browseNode.getDisplayName()))
                                        .setDataType(dataType.getNodeId())
                                        .setTypeDefinition(NodeIds.BaseDataVariableType)
                                        .setAccessLevel(getAccessLevel(microAddress))
                                        .setUserAccessLevel(getAccessLevel(microAddress))
                                        .build();

                                nodeManager.addNode(node);

                            } else {    // this is a folder

                                // Folder nodes get no data type or access level, only names; the
                                // display name comes from the browse node.
                                node = new UaFolderNode(
                                        nodeContext,
                                        nodeId,
                                        new QualifiedName(1, displayName),
                                        LocalizedText.english(browseNode.getDisplayName())
                                );

                                nodeManager.addNode(node);
                            }
                            // Attaching the node to the browse tree lets unRegisterUANode() find
                            // and remove it later.
                            browseNode.setUANode((UaNode) node);

                        } else if (browseNode instanceof DataVariableNode) {
                            try {
                                // Leaf variables are typed from the parsed address; only this
                                // branch and the two direct paths wrap errors as
                                // AddressNotFoundException.
                                ABMicroLogixAddress microAddress = new ABMicroLogixAddress(address);
                                OpcUaDataType dataType = microAddress.getDataType();

                                uaNode = UaVariableNode.builder(nodeContext)
                                        .setNodeId(nodeId)
                                        .setBrowseName(new QualifiedName(1, displayName))
                                        .setDisplayName(new LocalizedText(browseNode.getDisplayName()))
                                        .setDataType(dataType.getNodeId())
                                        .setTypeDefinition(NodeIds.BaseDataVariableType)
                                        .setAccessLevel(getAccessLevel(microAddress))
                                        .setUserAccessLevel(getAccessLevel(microAddress))
                                        .build();

                                nodeManager.addNode(uaNode);
                                // Stored on the browse node instead of the map, since
                                // unRegisterUANode() walks the tree for these.
                                browseNode.setUANode(uaNode);

                            } catch (Exception ex) {
                                throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every node is readable; CurrentWrite is added only for addresses not marked read-only, and
     * the set is encoded as the UByte UA expects.
     */
    private UByte getAccessLevel(AbstractAddress address) {
        EnumSet<AccessLevel> accessLevel = EnumSet.of(AccessLevel.CurrentRead);

        if (!address.isReadOnly()) {
            accessLevel.add(AccessLevel.CurrentWrite);
        }

        return AccessLevel.toValue(accessLevel);
    }

    /**
     * Shows the localized driver state, followed by ": " and the detail from getStatus() when that
     * detail is not empty.
     */
    @Override
    public String getDriverStatus() {
        final StringBuilder sb = new StringBuilder();

        sb.append(getDriverState().toString(Locale.getDefault()));
        if (StringUtils.isNotEmpty(getStatus())) {
            sb.append(": ").append(getStatus());
        }

        return sb.toString();
    }

    /**
     * Picks one detail in priority order: an unknown protocol, then a pending browse, then the
     * connected protocol name.
     */
    private String getStatus() {
        synchronized (protocolLock) {
            if (connectedProtocolType == ProtocolTypes.UNKNOWN) {
                return "Determining Protocol";
            }
        }

        synchronized (browseCacheLock) {
            if ((browseCache != null) && (browseCache.getBrowsePending())) {
                return "Browse pending...";
            }
        }

        synchronized (protocolLock) {
            return String.format("Protocol: %s", connectedProtocolType);
        }
    }

    /**
     * Runs the first browse after a connect that found no cache file; its BrowseOperation uses an
     * empty starting address and ignores the result, since the cache and connect state are updated
     * by notifyBrowseRequestComplete().
     */
    protected class InitialBrowse implements Runnable {
        @Override
        public void run() {
            Request<byte[]> request = createBrowseRequest(new BrowseOperation() {
                @Override
                public String getStartingAddress() {
                    return "";
                }

                @Override
                public void browseDone(StatusCode status, List<String> children, UUID guid) {
                }
            });
            if (request != null) {
                // A null request means the browse was answered from the cache or was not needed,
                // so nothing is posted.
                postRequest(request, 100);
            }
        }
    }

    /**
     * Transport stacks this driver can try: plain EIP and CIP PCCC without a path, bridged EIP
     * when a path is configured, and UNKNOWN before any attempt.
     */
    private enum ProtocolTypes {UNKNOWN, EIP, PCCC, Bridged_EIP}
}
