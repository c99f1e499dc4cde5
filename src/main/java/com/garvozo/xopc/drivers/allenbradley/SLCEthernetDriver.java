/*
 * Connects to SLC-family processors over TCP and exposes their data addresses as OPC UA nodes.
 * Until one connect succeeds, each connect attempt tries the next protocol type, and the connect
 * request is built to match that type. connect() advances trialProtocolType and picks the port,
 * createConnectRequest() builds the matching protocol and transport, and notifyConnectDone() fixes
 * the type on success before loading or starting a browse. protocolLock guards the protocol,
 * transport and protocol-type fields, which read, write and request-key handling share.
 * browseCacheLock guards the browse cache, which is loaded from and saved to a per-driver .tags
 * file and serves both browse requests and buildNode().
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
import com.garvozo.xopc.drivers.allenbradley.address.ABSLCAddress;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractAddress;
import com.garvozo.xopc.drivers.allenbradley.config.SlcDriverConfig;
import com.garvozo.xopc.drivers.allenbradley.protocol.ABCIPCNBProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.ABCIPDHRIOProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.ABCIPEthernetProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.ABCSPProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.EIPProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.EIPProtocolAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;
import com.garvozo.xopc.drivers.allenbradley.requests.ABSLCBrowseRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABSLCConnectRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABSLCReadRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABSLCWriteRequest;
import com.garvozo.xopc.drivers.allenbradley.transport.ABSLCTransport;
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
 * Inherits from AbstractNodeDriver the log, executor, nodeManager, nodeContext and path fields
 * used below, and reports connect and browse outcomes back through its notifyConnectSucceeded and
 * notifyConnectFailed calls.
 */
public class SLCEthernetDriver extends AbstractNodeDriver {

	/**
	 * UNKNOWN means no type has been chosen yet. Direct and EIP are tried when the connection path
	 * is empty, and DHRIO, ControlNET and Bridged_EIP when it is not. connect() gives Direct port
	 * 2222 and every other type port 44818.
	 */
	public static enum ProtocolTypes { UNKNOWN, Direct, EIP, DHRIO, ControlNET, Bridged_EIP };
	/**
	 * Stays null until it is loaded from the .tags file or created empty in createBrowseRequest;
	 * every access below holds browseCacheLock.
	 */
	protected ABBrowseCache browseCache;
	private Object browseCacheLock = new Object();
	private int browseCacheTimeout;
	/**
	 * Guards protocol, transport and both protocol-type fields, because createConnectRequest
	 * replaces protocol and transport while reads, writes and response matching use them.
	 */
	private Object protocolLock = new Object();
	protected IABProtocol protocol = null;
	protected ITransport transport = null;
    /**
     * Stays UNKNOWN until notifyConnectDone reports a success; after that connect() stops cycling
     * and every reconnect reuses this type.
     */
    protected ProtocolTypes connectedProtocolType;
    /**
     * Moves one step through its path's cycle on each connect() call made while
     * connectedProtocolType is UNKNOWN.
     */
    protected ProtocolTypes trialProtocolType;
    /**
     * Both start at -1 and are only read through the getters in this class.
     */
    protected int dHRioChannel = -1;  //DH+
    protected int dHPlusStation = -1;  //DH+
    /**
     * Holds nodes built straight from an address rather than attached to a cached browse node, so
     * unRegisterUANodes can still remove them; it is created on first use.
     */
    private Map<NodeId, UaNode> uaNodeMap = null;
    private final SlcDriverConfig config;


    public SLCEthernetDriver(final DriverContext driverContext, final SlcDriverConfig config)  {
		// Port 0 is only a placeholder here, since connect() sets the real port before each
		// attempt.
		super(driverContext, config.connectivity().hostname(), 0, config.connectivity().localAddress(), config.connectivity().timeout());

        this.config = config;
        setPath(config.connectivity().path());

        connectedProtocolType = ProtocolTypes.UNKNOWN;
        trialProtocolType = ProtocolTypes.UNKNOWN;
    }

    /**
     * When true, getRequestKey keys every message as 0 while the driver is Connecting.
     */
    public boolean isUseZeroTnsConnections() {
        return config.advanced().useZeroTnsConnections();
    }

    private Map<NodeId, UaNode> getUANodeMap() {
    	if (uaNodeMap == null) {
    		uaNodeMap = new ConcurrentHashMap<>();
    	}
    	return uaNodeMap;
    }
    
    public int getDHRioChannel() { return dHRioChannel; }
    public int getDHPlusStation() { return dHPlusStation; }

    /**
     * Ties the browse cache to one processor. For example, hostname "plc1" with an empty path
     * gives "plc1,".
     */
    private String getProcessorKey() {
        //Return driver hostname plus the connection path
    	return String.format("%s,%s", getHostname(), getPath());
    }

    // used to return persisted file path in string
    public String getPersistentFilePath() {
    	// Builds the cache file path inside the driver's home folder, adding a separator only when
    	// one is missing. For example, home "/data" and a name that validateName leaves as "Line3"
    	// give "/data/Line3.tags", while an empty name gives "/data/SLC.tags".
    	String persistencePath = getDriverContext().getHomeFolder().getPath();
    	if(!persistencePath.endsWith(File.separator)){
    		persistencePath += File.separator;
    	}

        if (getName().equals("")) {
        	persistencePath += "SLC.tags";
        }
        else {
        	String name = validateName(getName());
        	persistencePath += String.format("%s.tags", name);
        }

        return persistencePath;
    }
    
    @Override
    public void shutdown(){
 	   // Runs after the base shutdown, so nodes are removed from the node manager once the driver
 	   // has stopped.
 	   super.shutdown();
	   unRegisterUANodes();
    }

    @Override
    protected void connect() {
    	parseHostName();

        synchronized (protocolLock) {
            // Determine Protocol type based on path
            if (connectedProtocolType == ProtocolTypes.UNKNOWN) {
                if (log.isTraceEnabled()) {
                    log.trace(String.format("[%s] Connection Path: %s.", getName(), getPath()));
                }
                if (getPath().equals("")) {
                    // Try CSP protocol first, then EIP
                    switch (trialProtocolType) {
                        case UNKNOWN:
                            // Start with Direct
                            trialProtocolType = ProtocolTypes.Direct;
                            break;
                        case Direct:
                            trialProtocolType = ProtocolTypes.EIP;
                            break;
                        case EIP:
                            trialProtocolType = ProtocolTypes.Direct;
                            break;
                        // Reached when the trial type belongs to the other path group; the trial
                        // type is then left unchanged.
                        default:
                            log.trace("Unknown trial protocol type: " + trialProtocolType);
                            break;
                    }
                } else {
                    // Try DHRIO, then ControlNet, then ethernet bridge
                    switch (trialProtocolType) {
                        case UNKNOWN:
                            // Start with DHRIO
                            trialProtocolType = ProtocolTypes.DHRIO;
                            break;
                        case DHRIO:
                            trialProtocolType = ProtocolTypes.ControlNET;
                            break;
                        case ControlNET:
                            trialProtocolType = ProtocolTypes.Bridged_EIP;
                            break;
                        case Bridged_EIP:
                            trialProtocolType = ProtocolTypes.DHRIO;
                            break;
                        default:
                            log.trace("Unknown trial protocol type: " + trialProtocolType);
                            break;
                    }
                }
            }

            // Connect on appropriate port based on connected or trial protocol type
            if ((connectedProtocolType == ProtocolTypes.Direct) ||
                 ((connectedProtocolType == ProtocolTypes.UNKNOWN) && (trialProtocolType == ProtocolTypes.Direct))) {
                super.setPort(2222);
            } else if ((connectedProtocolType == ProtocolTypes.EIP) ||
                        ((connectedProtocolType == ProtocolTypes.UNKNOWN) && (trialProtocolType == ProtocolTypes.EIP))) {
                super.setPort(44818);
            } else if ((connectedProtocolType == ProtocolTypes.DHRIO) ||
                        ((connectedProtocolType == ProtocolTypes.UNKNOWN) && (trialProtocolType == ProtocolTypes.DHRIO))) {
                super.setPort(44818);
            } else if ((connectedProtocolType == ProtocolTypes.ControlNET) ||
                        ((connectedProtocolType == ProtocolTypes.UNKNOWN) && (trialProtocolType == ProtocolTypes.ControlNET))) {
                super.setPort(44818);
            } else if ((connectedProtocolType == ProtocolTypes.Bridged_EIP) ||
                        ((connectedProtocolType == ProtocolTypes.UNKNOWN) && (trialProtocolType == ProtocolTypes.Bridged_EIP))) {
                super.setPort(44818);
            }
        }
        // Called outside protocolLock; the base connect leads on to createConnectRequest, which
        // takes the lock again.
        super.connect();
    }

    /**
     * Get the protocol currently being used to connect to the device.
     * @return ProtocolType of the protocol used.
     */
    public ProtocolTypes getCurrentProtocol() {
        // While nothing has connected, this reports the type currently being tried.
        if (connectedProtocolType == ProtocolTypes.UNKNOWN) {
            return trialProtocolType;
        } else {
            return connectedProtocolType;
        }
    }

    /**
     * Replaces protocol and transport with objects for the current type and wraps the new
     * transport in a connect request. For the three path-based types, an empty path leaves
     * protocol and transport as they were. If building them throws, both are set to null and the
     * request is still created with the null transport.
     */
    protected Request<byte[]> createConnectRequest(){

    	ABSLCConnectRequest request;

        synchronized (protocolLock) {
            if ((connectedProtocolType == ProtocolTypes.Direct) ||
                (connectedProtocolType == ProtocolTypes.UNKNOWN) && (trialProtocolType == ProtocolTypes.Direct)) {
                this.protocol = new ABCSPProtocol(this);
                transport = new ABSLCTransport(protocol, true);
                if (log.isTraceEnabled()) {
                    log.trace(String.format("[%s] Attempting to connect using CSP protocol.", getName()));
                }
            } else if ((connectedProtocolType == ProtocolTypes.EIP) ||
                        ((connectedProtocolType == ProtocolTypes.UNKNOWN) && (trialProtocolType == ProtocolTypes.EIP))) {
                // For EIP the protocol object is built from the hostname alone, with no reference
                // back to the driver.
                this.protocol = new EIPProtocolAddress(super.getHostname());
                transport = new ABSLCTransport(protocol, true);
                if (log.isTraceEnabled()) {
                    log.trace(String.format("[%s] Attempting to connect using EIP protocol.", getName()));
                }
            } else if ((this.connectedProtocolType == ProtocolTypes.DHRIO) ||
                        ((this.connectedProtocolType == ProtocolTypes.UNKNOWN) && (this.trialProtocolType == ProtocolTypes.DHRIO))) {
                if ((this.path != null) && (!this.path.isEmpty())) {
                    try {
                        EIPProtocol eip = new EIPProtocol();
                        this.protocol = new ABCIPDHRIOProtocol(this, eip, this.path);
                        transport = new ABSLCTransport(this.protocol, true);
                    } catch (Exception ex) {
                        this.protocol = null;
                        transport = null;
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace(String.format("[%s] Attempting to connect using CIP protocol.", getName()));
                }
            } else if ((this.connectedProtocolType == ProtocolTypes.ControlNET) ||
                        ((this.connectedProtocolType == ProtocolTypes.UNKNOWN) && (this.trialProtocolType == ProtocolTypes.ControlNET))) {
                String path = getPath();
                if ((path != null) && (!path.isEmpty())) {
                    try {
                        EIPProtocol eip = new EIPProtocol();
                        this.protocol = new ABCIPCNBProtocol(this, eip, path);
                        transport = new ABSLCTransport(protocol, true);
                    } catch (Exception ex) {
                        this.protocol = null;
                        transport = null;
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace(String.format("[%s] Attempting to connect using ControlNet protocol.", getName()));
                }
            } else if ((this.connectedProtocolType == ProtocolTypes.Bridged_EIP) ||
                        ((this.connectedProtocolType == ProtocolTypes.UNKNOWN) && (this.trialProtocolType == ProtocolTypes.Bridged_EIP))) {
                String path = getPath();
                if ((path != null) && (!path.isEmpty())) {
                    try {
                        EIPProtocol eip = new EIPProtocol();
                        this.protocol = new ABCIPEthernetProtocol(this, eip, path);
                        transport = new ABSLCTransport(protocol, true);
                    } catch (Exception ex) {
                        this.protocol = null;
                        transport = null;
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace(String.format("[%s] Attempting to connect using Bridged Ethernet protocol.", getName()));
                }
            }

        	// Created inside the lock so the request is paired with the transport assigned just
        	// above.
        	request = new ABSLCConnectRequest(this, transport);
        }

        return request;

    }


    /**
     * On success the trial type becomes the connected type, so later connect() calls stop cycling.
     * If no browse cache can be loaded from the file, success is held back: InitialBrowse runs a
     * browse, and notifyBrowseRequestComplete reports the connect result while the state is still
     * Connecting. On failure the base is told at once, and the next connect() moves on to the next
     * trial type.
     */
    public void notifyConnectDone(boolean connectSuccess) {
        synchronized (protocolLock) {
            if (connectSuccess && (connectedProtocolType == ProtocolTypes.UNKNOWN)) {
                connectedProtocolType = trialProtocolType;
                if (log.isTraceEnabled()) {
                    log.trace(String.format("[%s] Connected using %s protocol.", getName(), connectedProtocolType.name()));
                }
            }
        }

        if (connectSuccess) {
        	synchronized(browseCacheLock) {
	            if (browseCache == null) {
	                // Reuses a cache already in memory from an earlier connection; the file is
	                // read only when none is held.
	                browseCache = ABBrowseCache.loadBrowseCache(getPersistentFilePath(), config.advanced().browseCacheTimeout(), getProcessorKey());
	            }
	            
	            if (browseCache == null) {
	                // Scheduled on the executor rather than run here, so the browse request is
	                // built after this method has released browseCacheLock.
	                executor.schedule(new InitialBrowse(), 500, TimeUnit.MICROSECONDS);
	            }
	            else {
	                super.notifyConnectSucceeded();            	
	            }

        	}
        } else {
            // Don't attempt to browse.
            super.notifyConnectFailed(null);
        }
    }

    /**
     * Clears the pending flag after asking for a reconnect, because a browse cut off by the lost
     * connection will never finish; without this, createBrowseRequest would keep answering from
     * cache and would not start a new browse.
     */
    public void channelConnectionLost(final Exception ex) {
        super.reconnect();
        
        synchronized (browseCacheLock) {
        	if (browseCache != null) {
        		if (browseCache.getBrowsePending()) {
        			browseCache.setBrowsePending(false);
        		}
        	}
        }
    }

    /**
     * Message framing depends on the active protocol, which createConnectRequest may swap, so it
     * is read under protocolLock.
     */
    protected int messageLength(ByteBuffer buffer) {
    	int messageLength;
    	synchronized(protocolLock) {
    		messageLength = this.protocol.getMessageLength(buffer);
    	}
    	return messageLength;
    }

    @Override
    protected Integer getRequestKey(byte[] message) {

        // send all connect-requests using transaction ID 0
        if (getDriverState().equals(DriverState.Connecting) && isUseZeroTnsConnections()) {
            return 0;
        }

        Integer integer;
    	synchronized(protocolLock) {
        	integer = transport.getTransaction(message);
    	}
    	return integer;
    }


    protected boolean isBrowsingSupported() {

    	return true;
    }

    protected boolean isOfflineBrowsingSupported() {

    	return false;
    }

    /**
     * Invalidates the browse cache, if one exists.
     */
    public void invalidateBrowseCache() {
    	synchronized (browseCacheLock) {
    		if (browseCache != null) {
    			browseCache.invalidateBrowseCache();
    		}
    	}
    }

    /**
     * Returns a request only when the device must be browsed; a null result means the operation
     * was answered here or not at all. With processor browse disabled, a pending connect is
     * reported as succeeded and browseOp gets no answer. In any state other than Connecting or
     * Connected, null is returned without calling browseDone.
     */
    protected Request<byte[]> createBrowseRequest(BrowseOperation browseOp){

    	if (config.advanced().disableProcessorBrowse()) {
    		// Nothing to do in this case
            if (getDriverState() == DriverState.Connecting) {
                super.notifyConnectSucceeded();
            }
    		return null;
    	}

    	// Check to see if we have the tag data in the persisted file yet
        if ((getDriverState() == DriverState.Connecting) ||(getDriverState() == DriverState.Connected)) {
            boolean browseNeeded = true;
        	boolean browsePending = false;
        	synchronized (browseCacheLock) {
	            if (browseCache == null) {
	                //check for the file
	                browseCache = ABBrowseCache.loadBrowseCache(getPersistentFilePath(), config.advanced().browseCacheTimeout(), getProcessorKey());
	            }
			if (browseCache == null) {
				this.browseCache = new ABBrowseCache(config.advanced().browseCacheTimeout(), getProcessorKey());
			}
	            
	            if (browseCache != null) {
	                browseNeeded = !browseCache.isBrowseCacheValid();
	            }
	            browsePending = browseCache.getBrowsePending();
        	}
            
            // A browse already in flight makes this call answer from whatever the cache holds
            // instead of starting a second browse.
            if (browseNeeded && (!browsePending)) {

                if (log.isDebugEnabled()) {
                    log.debug(String.format("[%s] Creating new browse request to handle request for browse nodes.", getName()));
                }

                // First, flag that browsing is pending so multiple requests for browse don't happen
                synchronized (browseCacheLock) {
                	// Cleared again in notifyBrowseRequestComplete on failure and in
                	// channelConnectionLost.
                	browseCache.setBrowsePending(true);
                }

            	ABSLCBrowseRequest request;
            	synchronized(protocolLock) {
            		request =  new ABSLCBrowseRequest(browseOp, this, transport);
            	}
            	return request;
            }

            // If we make it here, browse is not needed or is pending, so
            // create the array of node addresses for this browse.
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Using cached browse data to handle request for browse nodes.", getName()));
            }

            synchronized(browseCacheLock) {
	            // Filters the cached tree by the operation's starting address; the list is then
	            // mapped to address strings by the Guava transform.
	            List<BrowseNode> nodes = browseCache.getBrowseNodes(browseOp.getStartingAddress());
	            // Cached answers reuse currentGuid(), while results from a completed browse are
	            // sent with nextGuid().
	            browseOp.browseDone(StatusCode.GOOD, Lists.transform(nodes, new BrowseNodeToAddressString()), currentGuid());
            }

            if (log.isTraceEnabled()) {
                log.trace(String.format("[%s] Filtering browse results complete.", getName()));
            }
            return null;
        } else {
        	return null;
        }
    }

    /**
     * Relies on createBrowseRequest having set browseCache before any browse request exists. On
     * success the new nodes replace the cache contents, are saved to the .tags file, and the
     * filtered list goes to the operation. On failure the pending flag is cleared and the
     * operation gets Bad_CommunicationError with no children. In both cases a connect still in the
     * Connecting state is completed with the matching result.
     */
    public void notifyBrowseRequestComplete(boolean browseSuccessful, BrowseOperation browseOperation, List<BrowseNode> browseNodes){
    	if (browseSuccessful) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Browse successfully completed.", getName()));
            }
            synchronized (browseCacheLock) {

                //persist cache to disk
	            browseCache.setBrowseComplete(browseNodes);
	            ABBrowseCache.saveBrowseCache(browseCache, getPersistentFilePath());
	
	            //get what we wanted to filter
	
	            List<BrowseNode> nodes = browseCache.getBrowseNodes(browseOperation.getStartingAddress());
	
	            browseOperation.browseDone(StatusCode.GOOD, Lists.transform(nodes, new BrowseNodeToAddressString()), nextGuid());

			}
            // Completes a connect that notifyConnectDone held back because no cache file could be
            // loaded.
            if (getDriverState() == DriverState.Connecting) {
                super.notifyConnectSucceeded();
            }

    	} else {
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Browse unsuccessfully.", getName()));
            }
            synchronized (browseCacheLock) {
                if (browseCache != null) {
                	browseCache.setBrowsePending(false);
            	}
                browseOperation.browseDone(new StatusCode(StatusCodes.Bad_CommunicationError), null, nextGuid());
           	}
            if (getDriverState() == DriverState.Connecting) {
                super.notifyConnectFailed(null);
            }
    	}
    }

    /**
     * Removes the registered nodes from the node manager so they can be added again later.
     */
    private void unRegisterUANodes() {
 	   synchronized(browseCacheLock) {
		   if (browseCache != null) {
			   unRegisterUANode(browseCache.getBrowseNode("ROOT"));
		   }
	   }
	   for (UaNode uaNode : getUANodeMap().values()) {
		   nodeManager.removeNode(uaNode);
	   }
	   
	   getUANodeMap().clear();
    }
    
    /**
     * Depth-first walk that removes each child's UA node when one was built and then recurses into
     * its children; a null node ends the walk.
     */
    private void unRegisterUANode(BrowseNode browseNode) {
    	if (browseNode != null) {
        	Iterator<BrowseNode> iter = browseNode.getChildren();
        	while(iter.hasNext()) {
        		BrowseNode childNode = iter.next();
        		if (childNode.getUANode() != null) {
        			nodeManager.removeNode(childNode.getUANode());
        		}
        		unRegisterUANode(childNode);
        	}
    	}
    }    
    
    /**
     * Returns null unless the driver is Connected, so no request is built on a transport that may
     * be mid-replacement or missing; the lock keeps the transport fixed while the request is
     * created.
     */
    protected Request<byte[]> createReadRequest(List<? extends ReadItem> items){
    	synchronized(protocolLock) {
        	if (getDriverState() == DriverState.Connected) {
        		return new ABSLCReadRequest(items, this, transport);
        	}
        	else {
        		return null;
        	}
    	}
    }

    protected Request<byte[]> createWriteRequest(List<? extends WriteItem> items){
    	synchronized(protocolLock) {
        	if (getDriverState() == DriverState.Connected) {
        		return new ABSLCWriteRequest(items, this, transport);
        	}
        	else {
        		return null;
        	}
    	}
    }




    /**
     * Groups items into batches through the transport. When not Connected the result is an empty
     * list, so no read batches are formed.
     */
    protected List<List<? extends ReadItem>> optimizeRead(List<? extends ReadItem> items) {
    	synchronized(protocolLock) {
        	if (getDriverState() == DriverState.Connected) {
        		return transport.optimizeReads(items, null);
        	}
        	else {
        		return new ArrayList<>();
        	}
    	}
    }

    /**
     * Same rule as optimizeRead: write batches are formed only while Connected, otherwise the list
     * is empty.
     */
    protected List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items) {
    	synchronized(protocolLock) {
        	if (getDriverState() == DriverState.Connected) {
                return transport.optimizeWrite(items, null);
        	}
        	else {
        		return new ArrayList<>();
        	}
    	}
    }



    /**
     * Builds and registers the OPC UA node for one address. With processor browse disabled, or
     * when the address is not in the cache, a variable node is built from the parsed address and
     * tracked in uaNodeMap. Cached addresses are built from their browse node and stored on it
     * instead. Any failure to parse or build in those branches is rethrown as
     * AddressNotFoundException. Display names swap '_' for '.', so "F8_1" shows as "F8.1".
     */
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {

    	if (config.advanced().disableProcessorBrowse()) {
    		// Create nodes based directly on the supplied address.
    		try {
	    		ABSLCAddress slcAddress = new ABSLCAddress(address);
	    		OpcUaDataType dataType = slcAddress.getDataType();
	    		String displayName = address.replace('_', '.');
			
				UaNode uaNode = UaVariableNode.builder(nodeContext)
						.setNodeId(nodeId)
						.setBrowseName(new QualifiedName(1, displayName))
						.setDisplayName(new LocalizedText(displayName))
						.setDataType(dataType.getNodeId())
						.setTypeDefinition(NodeIds.BaseDataVariableType)
						.setAccessLevel(getAccessLevel(slcAddress))
						.setUserAccessLevel(getAccessLevel(slcAddress))
						.build();
				nodeManager.addNode(uaNode);
				// Tracked here because this node has no browse node that unRegisterUANode could
				// reach.
				getUANodeMap().put(uaNode.getNodeId(), uaNode);
				
				return;

    		} catch (Exception ex) {
    			throw new AddressNotFoundException(String.format("Address \"%s\" not found.",address));
    		}
    	}
    	
    	synchronized(browseCacheLock) {
	    	if (browseCache == null) {
	    		// Without a cache and with browsing enabled, no address can be resolved, even ones
	    		// that would parse.
	    		throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
	    	}
	    	BrowseNode browseNode = browseCache.getBrowseNode(address);
	    	if (browseNode == null) {
			// The address is not cached, so build the node directly from the address.
			try {
				ABSLCAddress slcAddress = new ABSLCAddress(address);
				OpcUaDataType dataType = slcAddress.getDataType();
				String displayName = address.replace('_', '.');
			
				UaNode uaNode = UaVariableNode.builder(nodeContext)
						.setNodeId(nodeId)
						.setBrowseName(new QualifiedName(1, displayName))
						.setDisplayName(new LocalizedText(displayName))
						.setDataType(dataType.getNodeId())
						.setTypeDefinition(NodeIds.BaseDataVariableType)
						.setAccessLevel(getAccessLevel(slcAddress))
						.setUserAccessLevel(getAccessLevel(slcAddress))
						.build();
				nodeManager.addNode(uaNode);
				getUANodeMap().put(uaNode.getNodeId(), uaNode);
			} catch (Exception ex) {
				throw new AddressNotFoundException(String.format("Address \"%s\" not found.",address));
			}
			
	    	} else {
	    		// A browse node that already carries a UA node needs nothing, so a repeated call
	    		// for the same address adds nothing and the supplied nodeId goes unused.
	    		UaNode uaNode = browseNode.getUANode();
	    		if (uaNode == null) {
	    			String displayName = address.replace('_', '.');
	    			if (browseNode instanceof FolderNode) {
	    				String path = address.toUpperCase();
	    				UaNode node;
	    				// The check is case-sensitive on the address as given. For example,
	    				// "ST9:0" meets both conditions and is exposed as a readable variable
	    				// rather than a folder.
	    				if (address.startsWith("ST") && address.contains(":")) {
	    					// String elements are exposed as variable nodes.
	    					if (!path.endsWith(".STR") && !path.endsWith(".LEN")) {
	    						path += ".STR";
	    					}
	    					ABSLCAddress slcAddress = new ABSLCAddress(address);
	    					OpcUaDataType dataType = slcAddress.getDataType();
	    					node = UaVariableNode.builder(nodeContext)
	    							.setNodeId(nodeId)
	    							.setBrowseName(new QualifiedName(1, displayName))
	    							.setDisplayName(new LocalizedText(browseNode.getDisplayName()))
	    							.setDataType(dataType.getNodeId())
	    							.setTypeDefinition(NodeIds.BaseDataVariableType)
	    							.setAccessLevel(getAccessLevel(slcAddress))
	    							.setUserAccessLevel(getAccessLevel(slcAddress))
	    							.build();
	    					nodeManager.addNode(node);
					} else {
						node = new UaFolderNode(nodeContext,
								nodeId,
								new QualifiedName(1, displayName),
								LocalizedText.english(browseNode.getDisplayName()));
						nodeManager.addNode(node);
					}
					// Storing the node on the browse node lets later calls reuse it and lets
					// unRegisterUANode find it at shutdown.
					browseNode.setUANode((UaNode)node);

		    	} else if (browseNode instanceof DataVariableNode) {
		    		try {
			    		ABSLCAddress slcAddress = new ABSLCAddress(address);
			    		OpcUaDataType dataType = slcAddress.getDataType();
			    				    		
			    		uaNode = UaVariableNode.builder(nodeContext)
								.setNodeId(nodeId)
								.setBrowseName(new QualifiedName(1, displayName))
								.setDisplayName(new LocalizedText(browseNode.getDisplayName()))
			    				.setDataType(dataType.getNodeId())
			    				.setTypeDefinition(NodeIds.BaseDataVariableType)
			    				.setAccessLevel(getAccessLevel(slcAddress))
			    				.setUserAccessLevel(getAccessLevel(slcAddress))
			    				.build();
			    		nodeManager.addNode(uaNode);
						browseNode.setUANode(uaNode);
						
		    		} catch (Exception ex) {
		    			throw new AddressNotFoundException(String.format("Address \"%s\" not found.",address));
		    		}	
		    	}
	    		
	    	}
	    }
    }
    }

    /**
     * CurrentRead is always set and CurrentWrite is added unless the address is read-only. Under
     * the OPC UA bit values this gives 1 for read-only and 3 for read/write.
     */
    private UByte getAccessLevel(AbstractAddress address) {
    	EnumSet<AccessLevel> accessLevel = EnumSet.of(AccessLevel.CurrentRead);
    	if (!address.isReadOnly()) { accessLevel.add(AccessLevel.CurrentWrite); }
    	return AccessLevel.toValue(accessLevel);
    }
     
    
    @Override
    public String getDriverStatus(){
        StringBuilder sb = new StringBuilder();
        sb.append(getDriverState().toString(Locale.getDefault()));
        if (StringUtils.isNotEmpty(getStatus())) {
            sb.append(": ").append(getStatus());
        }

        return sb.toString();
    }

    /**
     * The order sets the priority: an unknown protocol is reported first, then a pending browse,
     * then the connected type. Each lock is taken and released in turn rather than nested.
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
	 * Fills an empty browse cache after the first connection by building a browse request as if a
	 * client had asked. Its results are thrown away; only the side effects matter, namely the
	 * saved cache and the held-back connect result.
	 */
	protected class InitialBrowse implements Runnable {

		@Override
		public void run() {

			// The operation ignores its answer, so a browse served from cache or failed here only
			// affects the cache and the connect state.
			Request<byte[]> request = createBrowseRequest(new BrowseOperation() {
				
				@Override
				public void browseDone(StatusCode status, List<String> children, UUID guid) {}
				
				@Override
				public String getStartingAddress() { return ""; }
			});
        	// A null request means nothing needs sending: the cache was valid or pending, browsing
        	// is disabled, or the state was neither Connecting nor Connected.
        	if (request != null) {
        		postRequest(request, 100);
        	}

		}

	}

}
