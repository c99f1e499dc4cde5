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
import com.garvozo.xopc.drivers.allenbradley.address.ABPLC5Address;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractAddress;
import com.garvozo.xopc.drivers.allenbradley.config.Plc5DriverConfig;
import com.garvozo.xopc.drivers.allenbradley.protocol.ABCIPCNBProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.ABCIPDHRIOProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.ABCSPProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.EIPProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.EIPProtocolAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;
import com.garvozo.xopc.drivers.allenbradley.requests.ABPLC5BrowseRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABPLC5ConnectRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABPLC5ReadRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABPLC5WriteRequest;
import com.garvozo.xopc.drivers.allenbradley.transport.ABPLC5Transport;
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
 * This class implements support for PLC5 processors over Ethernet.
 *
 * The Ethernet connection can be done straight to the processor using TCP and the CSP
 * protocol.  It can also be done through an EtherNet/IP connection.
 */
public class PLC5EthernetDriver extends AbstractNodeDriver {
    public static final int DEFAULT_PLC5_PORT = 2222;
    public static enum ProtocolTypes {UNKNOWN, Direct, EIP, DHRIO, ControlNET}

    protected ABBrowseCache browseCache;
    private Object browseCacheLock = new Object();
    private int browseCacheTimeout;

    private Object protocolLock = new Object();
    protected IABProtocol protocol = null;
    protected ITransport transport = null;
    protected ProtocolTypes connectedProtocolType;
    protected ProtocolTypes trialProtocolType;
    protected int dHRioChannel = -1;
    protected int dHPlusStation = -1;

    private Map<NodeId, UaNode> uaNodeMap = null;

    private final Plc5DriverConfig config;

    public PLC5EthernetDriver(DriverContext driverContext, Plc5DriverConfig config) {
        super(driverContext, config.connectivity().hostname(), DEFAULT_PLC5_PORT, config.connectivity().localAddress(), config.connectivity().timeout());
        this.config = config;

        setPath(config.connectivity().path());
        connectedProtocolType = ProtocolTypes.UNKNOWN;
        trialProtocolType = ProtocolTypes.UNKNOWN;
        browseCache = null;
    }

    public boolean isUseZeroTnsConnections() {
        return config.advanced().useZeroTnsConnections();
    }

    /**
     * Lazily instantiate the map of NodeIds to UaNodes defined by this driver.
     *
     * @return The uaNodeMap
     */
    private Map<NodeId, UaNode> getUANodeMap() {
        if (uaNodeMap == null) {
            uaNodeMap = new ConcurrentHashMap<>();
        }
        return uaNodeMap;
    }

    public int getDHRioChannel() {
        return dHRioChannel;
    }

    public int getDHPlusStation() {
        return dHPlusStation;
    }

    private String getProcessorKey() {
        return String.format("%s,%s", getHostname(), getPath());
    }

    public String getPersistentFilePath() {
        String persistencePath = getDriverContext().getHomeFolder().getPath();
        if (!persistencePath.endsWith(File.separator)) {
            persistencePath += File.separator;
        }

        if (getName().equals("")) {
            persistencePath += "PLC5.tags";
        } else {
            String name = validateName(getName());
            persistencePath += String.format("%s.tags", name);
        }

        return persistencePath;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        unRegisterUANodes();
    }

    @Override
    protected void connect() {
        // Parse the input hostname
        parseHostName();

        // Before connect - determine if the processor path has been specified in the configuration entry
        // (i.e., has the user entered a path field in the configuration)
        synchronized (protocolLock) {
            // First make sure we don't have already have a defined protocol type
            if (connectedProtocolType == ProtocolTypes.UNKNOWN) {
                if (getPath().equals("")) {
                    // Alternate so that the driver will try both Direct and then EIP, then back to Direct, next EIP etc.
                    switch (trialProtocolType) {
                        case UNKNOWN:    trialProtocolType = ProtocolTypes.Direct; break;
                        case Direct:     trialProtocolType = ProtocolTypes.EIP; break;
                        case EIP:        trialProtocolType = ProtocolTypes.Direct; break;
                        default:
                        {
                            log.trace("Unknown trial protocol type: " + trialProtocolType);
                            break;
                        }
                    }
                } else {
                    // If the path field has been specified in the configuration of this driver, then we know
                    // we need to try to communicate over Ethernet through either DH+ or ControlNET and not
                    // via Direct.  In this case, we want to try both DHRIO and ControlNET protocols.
                    switch (trialProtocolType) {
                        case UNKNOWN:    trialProtocolType = ProtocolTypes.DHRIO; break;
                        case DHRIO:      trialProtocolType = ProtocolTypes.ControlNET; break;
                        case ControlNET: trialProtocolType = ProtocolTypes.DHRIO; break;
                        default:
                        {
                            log.trace("Unknown trial protocol type: " + trialProtocolType);
                            break;
                        }
                    }
                }

                if (log.isDebugEnabled()) {
                    log.debug(String.format("[%s] Attempting to connect using %s protocol.", getName(), trialProtocolType));
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("[%s] Reconnecting using %s protocol.", getName(), connectedProtocolType));
                }
            }

            // Figure out what port to use when connecting
            if (connectedProtocolType == ProtocolTypes.Direct ||
                    (connectedProtocolType == ProtocolTypes.UNKNOWN && trialProtocolType == ProtocolTypes.Direct))
            {
                super.setPort(DEFAULT_PLC5_PORT);
            } else if (connectedProtocolType == ProtocolTypes.EIP ||
                    (connectedProtocolType == ProtocolTypes.UNKNOWN && trialProtocolType == ProtocolTypes.EIP))
            {
                super.setPort(44818);
            } else if (connectedProtocolType == ProtocolTypes.DHRIO ||
                    (connectedProtocolType == ProtocolTypes.UNKNOWN && trialProtocolType == ProtocolTypes.DHRIO))
            {
                super.setPort(44818);
            } else if (connectedProtocolType == ProtocolTypes.ControlNET ||
                    (connectedProtocolType == ProtocolTypes.UNKNOWN && trialProtocolType == ProtocolTypes.ControlNET))
            {
                super.setPort(44818);
            }
        }

        super.connect();
    }


    public ProtocolTypes getCurrentProtocol() {
        if (connectedProtocolType == ProtocolTypes.UNKNOWN) {
            return trialProtocolType;
        } else {
            return connectedProtocolType;
        }
    }

    protected Request<byte[]> createConnectRequest() {
        synchronized (protocolLock) {
            if (getDriverState() == DriverState.Connecting) {
                transport = null;

                if (connectedProtocolType == ProtocolTypes.Direct ||
                        (connectedProtocolType == ProtocolTypes.UNKNOWN && trialProtocolType == ProtocolTypes.Direct))
                {
                    protocol = new ABCSPProtocol(this);
                    transport = new ABPLC5Transport(protocol, true);
                }
                else if (connectedProtocolType == ProtocolTypes.EIP ||
                        (connectedProtocolType == ProtocolTypes.UNKNOWN && trialProtocolType == ProtocolTypes.EIP))
                {
                    protocol = new EIPProtocolAddress(super.getHostname());
                    transport = new ABPLC5Transport(protocol, true);
                }
                else if (connectedProtocolType == ProtocolTypes.DHRIO ||
                        (connectedProtocolType == ProtocolTypes.UNKNOWN && trialProtocolType == ProtocolTypes.DHRIO))
                {
                    // Parse the path and create the appropriate Ethernet protocol stack
                    if (parsePath()) {
                        EIPProtocol enetProtocol = new EIPProtocol();
                        protocol = new ABCIPDHRIOProtocol(this, enetProtocol, getChannel(), getSlotNumber(), getDHRioChannel(), getDHPlusStation());
                        transport = new ABPLC5Transport(protocol, true);
                    } else {
                        protocol = null;
                        transport = null;
                    }
                }
                else if (connectedProtocolType == ProtocolTypes.ControlNET ||
                        (connectedProtocolType == ProtocolTypes.UNKNOWN && trialProtocolType == ProtocolTypes.ControlNET))
                {
                    String path = getPath();
                    if (path != null && !path.isEmpty()) {
                        EIPProtocol enetProtocol = new EIPProtocol();
                        try {
                            protocol = new ABCIPCNBProtocol(this, enetProtocol, path);
                            transport = new ABPLC5Transport(protocol, true);
                        }
                        catch (Exception e) {
                            log.error("Error.", e);
                        }
                    }
                    else {
                        protocol = null;
                        transport = null;
                    }
                }

                ABPLC5ConnectRequest req = new ABPLC5ConnectRequest(this, transport);
                return req;
            }
            return null;
        }
    }

    private boolean parsePath() {
        boolean successful = true;
        int channel = -1;
        int slot = -1;
        int dHRioChannel = -1;
        int dHPlusStation = -1;
        String[] parts = getPath().split(",");

        try {
            channel = Integer.parseInt(parts[0]);
            slot = Integer.parseInt(parts[1]);
            dHRioChannel = Integer.parseInt(parts[2]) - 1;
            // The DH+ station number is given in octal
            dHPlusStation = Integer.parseInt(parts[3], 8);
        } catch (Exception ex) {
            log.error(String.format("[%s] Invalid path - %s.", getName(), getPath()));
            successful = false;
        }

        if (channel != 1) {
            log.error(String.format("[%s] Invalid channel number in path - %s.", getName(), getPath()));
            successful = false;
        }
        if (slot < 0) {
            log.error(String.format("[%s] Invalid slot number in path - %s.", getName(), getPath()));
            successful = false;
        }
        if (dHRioChannel != 1 && dHRioChannel != 2) {
            log.error(String.format("[%s] Invalid DHRIO module channel number in path - %s.", getName(), getPath()));
            successful = false;
        }
        if (dHPlusStation < 0 || dHPlusStation > 63) {
            log.error(String.format("[%s] Invalid DH+ station number in path - %s.", getName(), getPath()));
            successful = false;
        }

        if (successful) {
            setChannel(channel);
            setSlotNumber(slot);
            this.dHRioChannel = dHRioChannel;
            this.dHPlusStation = dHPlusStation;
        }

        return successful;
    }

    public void notifyConnectDone(boolean success) {
        // Now make sure that the current protocol used to communicate with the processor is known
        synchronized (protocolLock) {
            // Next check the protocol type - if it is still unknown - then this connect has defined the current
            // protocol used to talk to the processor - save this for future connects.
            if (success) {
                if (connectedProtocolType == ProtocolTypes.UNKNOWN) {
                    connectedProtocolType = trialProtocolType;
                    if (log.isTraceEnabled()) {
                        log.trace(String.format("[%s] Connected using %s protocol.", getName(), connectedProtocolType.name()));
                    }
                }
            }
        }

        // If a saved browse cache can be loaded, we do not need to do a browse to load the cache.
        // If not, then we need to do an initial browse.
        if (success) {
            // Do not allow any other threads to access the browseCache.
            synchronized (browseCacheLock) {
                if (browseCache == null) {
                    browseCache = ABBrowseCache.loadBrowseCache(getPersistentFilePath(), config.advanced().browseCacheTimeout(),
                            getProcessorKey());
                }
                if (browseCache == null) {
                    // create an initial browse request - this does not need to be done if the browse request fails - this will
                    // be tried again the first time a request comes in for browse data.
                    executor.schedule(new InitialBrowse(), 500L, TimeUnit.MICROSECONDS);
                } else {
                    super.notifyConnectSucceeded();
                }
            }
        } else {
            super.notifyConnectFailed(null);
        }
    }

    public void channelConnectionLost(Exception ex) {
        synchronized (protocolLock) {
            // The connection has been lost - force a reconnect.
            super.reconnect();

            synchronized (browseCacheLock) {
                if (browseCache != null) {
                    if (browseCache.getBrowsePending()) {
                        browseCache.setBrowsePending(false);
                    }
                }
            }
        }
    }

    protected int messageLength(ByteBuffer buffer) {
        // Access to sync on protocolLock any time transport or protocol could possibly
        // change.  Basically any time making a message or unpacking a message, we
        // need these variables to be a consistent state.
        synchronized (protocolLock) {
            return protocol.getMessageLength(buffer);
        }
    }

    @Override
    protected Integer getRequestKey(byte[] message) {
        if (getDriverState().equals(DriverState.Connecting) && isUseZeroTnsConnections()) {
            return 0;
        }

        // Access to sync on protocolLock any time transport or protocol could possibly
        // change.  Basically any time making a message or unpacking a message, we
        // need these variables to be a consistent state.
        synchronized (protocolLock) {
            return transport.getTransaction(message);
        }
    }

    protected boolean isBrowsingSupported() {
        return true;
    }

    protected boolean isOfflineBrowsingSupported() {
        return false;
    }

    public void invalidateBrowseCache() {
        synchronized (browseCacheLock) {
            if (browseCache != null) {
                browseCache.invalidateBrowseCache();
            }
        }
    }

    protected Request<byte[]> createBrowseRequest(BrowseOperation browseOp) {
        // Determine whether a new browse request is needed or not.
        if (config.advanced().disableProcessorBrowse()) {
            if (getDriverState() == DriverState.Connecting) {
                super.notifyConnectSucceeded();
            }

            // Instruct the driver to not create any browse requests.
            return null;
        } else {
            if (getDriverState() == DriverState.Connecting || getDriverState() == DriverState.Connected) {
                boolean browseNeeded = true;
                boolean browsePending = false;

                synchronized (browseCacheLock) {
                    // If browse cache is null, check if there is a saved browse cache can be loaded.
                    if (browseCache == null) {
                        browseCache = ABBrowseCache.loadBrowseCache(getPersistentFilePath(), config.advanced().browseCacheTimeout(),
                                getProcessorKey());
                    }
                    // if the browse cache is still null, then we have to do an initial browse
                    if (browseCache == null) {
                        browseCache = new ABBrowseCache(config.advanced().browseCacheTimeout(), getProcessorKey());
                    }
                    // Next check if the cached browse data is still valid or not
                    browseNeeded = (browseCache != null) ? !browseCache.isBrowseCacheValid() : true;
                    browsePending = browseCache.getBrowsePending();
                }

                if (browseNeeded && (!browsePending)) {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("[%s] Creating new browse request to handle request for browse nodes.", getName()));
                    }

                    // Do not allow any other threads to access the browseCache.
                    // Now that a new browse request is going to be created - set browse pending to true.
                    synchronized (browseCacheLock) {
                        browseCache.setBrowsePending(true);
                    }
                    return new ABPLC5BrowseRequest(browseOp, this, transport);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("[%s] Using cached browse data to handle request for browse nodes.", getName()));
                    }

                    synchronized (browseCacheLock) {
                        List<BrowseNode> nodes = browseCache.getBrowseNodes(browseOp.getStartingAddress());
                        browseOp.browseDone(StatusCode.GOOD, Lists.transform(nodes, new BrowseNodeToAddressString()),
                                currentGuid());
                    }

                    if (log.isTraceEnabled()) {
                        log.trace(String.format("[%s] Filtering browse results complete.", getName()));
                    }
                }
            }
        }
        return null;
    }

    public void notifyBrowseRequestComplete(boolean successful, BrowseOperation browseOperation, List<BrowseNode> browseNodes) {
        if (successful) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Browse successfully completed.", getName()));
            }

            synchronized (browseCacheLock) {
                // Set the browse nodes and save the reference.
                browseCache.setBrowseComplete(browseNodes);

                // The browse has been successful.  Save the cache and send the results for the original
                // browse operation.
                ABBrowseCache.saveBrowseCache(browseCache, getPersistentFilePath());

                List<BrowseNode> nodes = browseCache.getBrowseNodes(browseOperation.getStartingAddress());
                browseOperation.browseDone(StatusCode.GOOD, Lists.transform(nodes, new BrowseNodeToAddressString()),
                        nextGuid());
            }

            if (getDriverState() == DriverState.Connecting) {
                super.notifyConnectSucceeded();
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Browse unsuccessfully.", getName()));
            }

            // If the browse request failed - the browse cache may still have older data in it.  In this
            // case, it should still be able to be used to browse.  If the browse cache is null, this is a
            // first time browse failure, so there is no browse data to look at.  In this case, the browse
            // fails.
            if (browseCache != null) {
                // Do not allow any other threads to access the browseCache.
                // Indicate that the browse request has completed - allow other browse requests to be created.
                // Note that the browse cache may not be valid, but there may be valid browse data in there.
                synchronized (browseCacheLock) {
                    browseCache.setBrowsePending(false);
                }
            }
            // Either way the browse request failed: fail the browse with a bad status.
            browseOperation.browseDone(new StatusCode(StatusCodes.Bad_CommunicationError), null, nextGuid());
            if (getDriverState() == DriverState.Connecting) {
                super.notifyConnectFailed(null);
            }
        }
    }

    private void unRegisterUANodes() {
        synchronized (browseCacheLock) {
            if (browseCache != null) {
                BrowseNode rootNode = browseCache.getBrowseNode("ROOT");
                unRegisterUANode(rootNode);
            }
        }
        for (UaNode uaNode : getUANodeMap().values()) {
            nodeManager.removeNode(uaNode);
        }
        getUANodeMap().clear();
    }

    private void unRegisterUANode(BrowseNode browseNode) {
        if (browseNode != null) {
            Iterator<BrowseNode> iter = browseNode.getChildren();
            while (iter.hasNext()) {
                BrowseNode childNode = iter.next();
                if (childNode.getUANode() != null) {
                    nodeManager.removeNode(childNode.getUANode());
                }
                unRegisterUANode(childNode);
            }
        }
    }

    protected Request<byte[]> createReadRequest(List<? extends ReadItem> items) {
        // Access to sync on protocolLock any time transport or protocol could possibly
        // change.  Basically any time making a message or unpacking a message, we
        // need these variables to be a consistent state.
        synchronized (protocolLock) {
            if (getDriverState() == DriverState.Connected) {
                return new ABPLC5ReadRequest(items, this, transport);
            }
        }
        return null;
    }

    protected Request<byte[]> createWriteRequest(List<? extends WriteItem> items) {
        // Access to sync on protocolLock any time transport or protocol could possibly
        // change.  Basically any time making a message or unpacking a message, we
        // need these variables to be a consistent state.
        synchronized (protocolLock) {
            if (getDriverState() == DriverState.Connected) {
                return new ABPLC5WriteRequest(items, this, transport);
            }
        }
        return null;
    }

    protected List<List<? extends ReadItem>> optimizeRead(List<? extends ReadItem> items) {
        // Access to sync on protocolLock any time transport or protocol could possibly
        // change.  Basically any time making a message or unpacking a message, we
        // need these variables to be a consistent state.
        synchronized (protocolLock) {
            if (getDriverState() == DriverState.Connected) {
                return transport.optimizeReads(items, null);
            }
        }
        return new ArrayList<>();
    }

    protected List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items) {
        // Access to sync on protocolLock any time transport or protocol could possibly
        // change.  Basically any time making a message or unpacking a message, we
        // need these variables to be a consistent state.
        synchronized (protocolLock) {
            if (getDriverState() == DriverState.Connected) {
                return transport.optimizeWrite(items, null);
            }
        }
        return new ArrayList<>();
    }

    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {
        if (config.advanced().disableProcessorBrowse()) {
            // Allows the driver to build any address without a browse cache.  This is only used when
            // we have configured this driver to "disable processor browse".
            try {
                ABPLC5Address plc5Address = new ABPLC5Address(address);
                OpcUaDataType dataType = plc5Address.getDataType();
                String displayName = address.replace('_', '.');

                UaNode uaNode = UaVariableNode.builder(nodeContext)
                    .setNodeId(nodeId)
                    .setBrowseName(new QualifiedName(1, displayName))
                    .setDisplayName(new LocalizedText(displayName))
                    .setDataType(dataType.getNodeId())
                    .setTypeDefinition(NodeIds.BaseDataVariableType)
                    .setAccessLevel(getAccessLevel(plc5Address))
                    .setUserAccessLevel(getAccessLevel(plc5Address))
                    .build();

                nodeManager.addNode(uaNode);
                getUANodeMap().put(uaNode.getNodeId(), uaNode);
            } catch (Exception ex) {
                throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
            }
        } else {
            // The expected behavior is that the driver has already been browsed and it will just return
            // the nodes contained within the browse cache.
            synchronized (browseCacheLock) {
                if (browseCache == null) {
                    throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
                }

                BrowseNode browseNode = browseCache.getBrowseNode(address);
                if (browseNode == null) {
                    // The browse node has never been seen before in the get browse node call.  Verify the address, build the node and
                    // add it to the server's current address space.
                    try {
                        ABPLC5Address plc5Address = new ABPLC5Address(address);
                        OpcUaDataType dataType = plc5Address.getDataType();
                        String displayName = address.replace('_', '.');

                        UaNode uaNode = UaVariableNode.builder(nodeContext)
                                .setNodeId(nodeId)
                                .setBrowseName(new QualifiedName(1, displayName))
                                .setDisplayName(new LocalizedText(displayName))
                                .setDataType(dataType.getNodeId())
                                .setTypeDefinition(NodeIds.BaseDataVariableType)
                                .setAccessLevel(getAccessLevel(plc5Address))
                                .setUserAccessLevel(getAccessLevel(plc5Address))
                                .build();

                        nodeManager.addNode(uaNode);
                        getUANodeMap().put(uaNode.getNodeId(), uaNode);
                    } catch (Exception ex) {
                        throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
                    }
                } else {
                    UaNode uaNode = browseNode.getUANode();
                    if (uaNode == null) {
                        String displayName = address.replace('_', '.');
                        if (browseNode instanceof FolderNode) {
                            UaNode node;
                            String path = address.toUpperCase();
                            if (address.startsWith("ST") && address.contains(":")) {
                                if (!path.endsWith(".STR") && !path.endsWith(".LEN")) {
                                    path += ".STR";
                                }

                                ABPLC5Address plc5Address = new ABPLC5Address(address);
                                OpcUaDataType dataType = plc5Address.getDataType();
                                node = UaVariableNode.builder(nodeContext)
                                        .setNodeId(nodeId)
                                        .setBrowseName(new QualifiedName(1, displayName))
                                        .setDisplayName(new LocalizedText(browseNode.getDisplayName()))
                                        .setDataType(dataType.getNodeId())
                                        .setTypeDefinition(NodeIds.BaseDataVariableType)
                                        .setAccessLevel(getAccessLevel(plc5Address))
                                        .setUserAccessLevel(getAccessLevel(plc5Address))
                                        .build();
                                nodeManager.addNode(node);

                            } else {
                                node = new UaFolderNode(
                                    nodeContext,
                                    nodeId,
                                    new QualifiedName(1, displayName),
                                    LocalizedText.english(browseNode.getDisplayName())
                                );
                                nodeManager.addNode(node);
                            }
                            // Register this new node with the browse cache
                            browseNode.setUANode((UaNode) node);
                        } else if (browseNode instanceof DataVariableNode) {
                            try {
                                ABPLC5Address plc5Address = new ABPLC5Address(address);
                                OpcUaDataType dataType = plc5Address.getDataType();

                                uaNode = UaVariableNode.builder(nodeContext)
                                    .setNodeId(nodeId)
                                    .setBrowseName(new QualifiedName(1, displayName))
                                    .setDisplayName(new LocalizedText(browseNode.getDisplayName()))
                                    .setDataType(dataType.getNodeId())
                                    .setTypeDefinition(NodeIds.BaseDataVariableType)
                                    .setAccessLevel(getAccessLevel(plc5Address))
                                    .setUserAccessLevel(getAccessLevel(plc5Address))
                                    .build();

                                nodeManager.addNode(uaNode);
                                // Register this new node with the browse cache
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

    private UByte getAccessLevel(AbstractAddress address) {
        EnumSet<AccessLevel> accessLevel = EnumSet.of(AccessLevel.CurrentRead);
        if (!address.isReadOnly()) {
            accessLevel.add(AccessLevel.CurrentWrite);
        }
        return AccessLevel.toValue(accessLevel);
    }

    @Override
    public String getDriverStatus() {
        StringBuilder sb = new StringBuilder();
        sb.append(getDriverState().toString(Locale.getDefault()));
        if (StringUtils.isNotEmpty(getStatus())) {
            sb.append(": ").append(getStatus());
        }
        return sb.toString();
    }

    private String getStatus() {
        synchronized (protocolLock) {
            if (connectedProtocolType == ProtocolTypes.UNKNOWN) {
                return "Determining Protocol";
            }
        }
        synchronized (browseCacheLock) {
            if (browseCache != null) {
                if (browseCache.getBrowsePending()) {
                    return "Browse pending...";
                }
            }
        }
        synchronized (protocolLock) {
            return String.format("Protocol: %s", connectedProtocolType);
        }
    }

    protected class InitialBrowse implements Runnable {
        @Override
        public void run() {
            // create an initial browse request - this does not need to be done if the browse request fails - this will
            // be tried again the first time a request comes in for browse data.
            Request<byte[]> request = createBrowseRequest(new BrowseOperation() {
                @Override
                public void browseDone(StatusCode statusCode, List<String> addresses, UUID guid) {
                }

                @Override
                public String getStartingAddress() {
                    return "";
                }
            });

            if (request != null) {
                postRequest(request, 100);
            }
        }
    }
}
