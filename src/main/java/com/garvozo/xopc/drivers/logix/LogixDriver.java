/*
 * Bridges an OPC UA server address space to a Logix controller over EtherNet/IP CIP. It builds
 * folder and variable nodes from a cached browse of the controller's tags, and turns read, write
 * and browse calls into requests queued on a shared RequestExecutor. Every public read, write and
 * browse first waits on the browse state from LogixBrowseStateManager, then resolves each address
 * to a tag, either directly or as a bit of a host tag via BIT_PATTERN. A LogixSubscriptionModel is
 * rebuilt each time a browse completes, and torn down when the browse hash changes or the gateway
 * leaves an active or warm redundancy level. uaNodeMap records each node the driver adds so those
 * nodes can be rebuilt after a rebrowse and removed on shutdown.
 */
package com.garvozo.xopc.drivers.logix;

import com.digitalpetri.enip.EtherNetIpClientConfig;
import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.PortSegment;
import com.digitalpetri.enip.logix.structs.TemplateInstance;
import com.digitalpetri.enip.logix.structs.TemplateMember;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.XniKt;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverSubscriptionModel;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseHash;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseState;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseStateManager;
import com.garvozo.xopc.drivers.logix.cip.CipConnectionPool;
import com.garvozo.xopc.drivers.logix.requests.LogixReadItem;
import com.garvozo.xopc.drivers.logix.requests.LogixWriteItem;
import com.garvozo.xopc.drivers.logix.requests.ReadBrowseHashRequest;
import com.garvozo.xopc.drivers.logix.requests.ReadIdentityObjectRequest;
import com.garvozo.xopc.drivers.logix.requests.ReadOptimizer;
import com.garvozo.xopc.drivers.logix.requests.WriteBitsRequest;
import com.garvozo.xopc.drivers.logix.requests.WriteFragmentedRequest;
import com.garvozo.xopc.drivers.logix.requests.WriteOptimizer;
import com.garvozo.xopc.drivers.logix.requests.WriteTagsRequest;
import com.garvozo.xopc.drivers.logix.tags.LogixAtomicTag;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;
import com.garvozo.xopc.drivers.logix.util.CipIdentityObject;
import com.garvozo.xopc.drivers.logix.util.ConnectionPathParser;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.server.NodeManager;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Construction already starts both diagnostics address spaces, the request executor and the
 * periodic requests, and it connects at once if the gateway is active or warm, so an instance is
 * live from its constructor until shutdown().
 */
public class LogixDriver implements Driver {

    /**
     * Vendor id and serial number that the EtherNet/IP client presents through its builder in the
     * constructor.
     */
    public static final int CIP_VENDOR_ID = 0x0455;
    public static final int CIP_VENDOR_SERIAL = 0x08;

    /**
     * Synthetic browse root for controller-scope tags; it is listed next to the program names at
     * the top level and built as a folder node, never looked up as a tag.
     */
    public static final String GLOBAL_FOLDER = "Controller:Global";

    // Active subscription model.
    private final AtomicReference<LogixSubscriptionModel> subscriptionModel = new AtomicReference<>();

    /**
     * Carries the device name in its MDC context, so messages from several devices can be told
     * apart.
     */
    private final LoggerEx logger;

    /**
     * Handed to ReadIdentityObjectRequest in the constructor, which stores identity results here;
     * the field is visible within the package.
     */
    final AtomicReference<CipIdentityObject> identityRef = new AtomicReference<>();

    /**
     * Stays null when identityRequestFrequency is zero or negative, in which case no identity
     * polling is queued and shutdown has nothing to cancel.
     */
    private @Nullable ReadIdentityObjectRequest identityRequest;

    private final CipClient client;
    private final LogixBrowseStateManager browseManager;
    private final CipConnectionPool connectionPool;

    private final RequestExecutor requestExecutor;
    private final LogixModelChangeListener modelChangeListener;
    private final LogixBrowseStateManager.BrowseStateListener browseStateListener;
    /**
     * Present only when automatic rebrowse is enabled; it is kept so shutdown can cancel the
     * queued request.
     */
    private final Optional<ReadBrowseHashRequest> readBrowseHashRequest;

    private final SamplingDiagnosticsAddressSpace samplingDiagnosticsAddressSpace;
    private final LogixDiagnosticsAddressSpace deviceDiagnosticsAddressSpace;

    private final NodeManager<UaNode> nodeManager;
    /**
     * Volatile, so a value written inside a redundancy callback is seen by later callbacks and by
     * shutdown.
     */
    private volatile RedundancyStateListener redundancyListener;
    /**
     * Last activity level seen; each callback compares it with the new level to detect a crossing
     * into or out of active/warm.
     */
    private volatile ActivityLevel redundancyActivityLevel;

    /**
     * Each node this driver added to the node manager, keyed by NodeId; the browse-completion
     * callback iterates this map and removes entries from it while buildNode adds to it.
     */
    private final Map<NodeId, UaNode> uaNodeMap = new ConcurrentHashMap<>();

    private final DriverContext driverContext;
    private final LogixDriverConfig driverConfig;

    public LogixDriver(DriverContext driverContext, LogixDriverConfig driverConfig) {
        this.driverContext = driverContext;
        this.driverConfig = driverConfig;

        // With this builder the logger name becomes, for example, "drivers.LogixDriver".
        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", driverContext.getDeviceName())
            .build("drivers." + getClass().getSimpleName());

        nodeManager = driverContext.getNodeContext().getNodeManager();

        // The adapter is looked up by device name in a static registry; both diagnostics address
        // spaces are built from it and started before any connection exists.
        @SuppressWarnings("unchecked") 
        LegacyDriverAdapter<? extends Driver> legacyDriverAdapter =
            LegacyDriverAdapter.INSTANCES.get(driverContext.getDeviceName());

        samplingDiagnosticsAddressSpace = new SamplingDiagnosticsAddressSpace(
            (OpcUaServer) driverContext.getNodeContext().getServer(),
            legacyDriverAdapter,
            legacyDriverAdapter.getDeviceContext()
        );
        samplingDiagnosticsAddressSpace.startup();

        deviceDiagnosticsAddressSpace = new LogixDiagnosticsAddressSpace(
            driverContext.getNodeContext().getServer(),
            legacyDriverAdapter,
            this,
            legacyDriverAdapter.getDeviceContext()
        );
        deviceDiagnosticsAddressSpace.startup();

        // The client is configured as lazy and persistent, and it uses the shared event loop,
        // executor and wheel timer from OpcUa rather than creating its own; the timeout is
        // connectivity().timeout() in milliseconds.
        EtherNetIpClientConfig config = EtherNetIpClientConfig.builder(driverConfig.connectivity().hostname())
            .setPort(driverConfig.connectivity().port())
            .setBootstrapConsumer(b -> {
                // Binds to the configured local address only when one is set; port 0 lets the
                // operating system choose the local port.
                if (!TypeUtilities.isNullOrEmpty(driverConfig.connectivity().localAddress())) {
                    b.localAddress(driverConfig.connectivity().localAddress(), 0);
                }
            })
            .setVendorId(LogixDriver.CIP_VENDOR_ID)
            .setSerialNumber(LogixDriver.CIP_VENDOR_SERIAL)
            .setTimeout(Duration.ofMillis(driverConfig.connectivity().timeout()))
            .setEventLoop(OpcUa.SHARED_EVENT_LOOP)
            .setExecutor(OpcUa.SHARED_EXECUTOR)
            .setWheelTimer(OpcUa.SHARED_WHEEL_TIMER)
            .setLazy(true)
            .setPersistent(true)
            .build();

        // The connection path is built once here and passed to both the client and the connection
        // pool.
        EPath.PaddedEPath connectionPath = new EPath.PaddedEPath(getConnectionPath(driverConfig));

        client = new CipClient(config, connectionPath);

        // The pool uses the same concurrentRequests setting as the executor below, plus the
        // configured CIP connection size and timeout.
        connectionPool = new CipConnectionPool(
            client,
            connectionPath,
            driverConfig.advanced().concurrentRequests(),
            driverConfig.advanced().cipConnectionSize(),
            driverConfig.advanced().cipConnectionTimeout()
        );

        // Browse results reach the driver through browseStateListener, but only after
        // transitionToActive registers that listener.
        browseManager = new LogixBrowseStateManager(this);

        // Started blocking before anything is offered to it; the hash and identity requests
        // further down are queued right after.
        requestExecutor = RequestExecutor.create(driverConfig.advanced().concurrentRequests(), 10);
        requestExecutor.startupBlocking();

        modelChangeListener = new LogixModelChangeListener();

        // Attached only while the gateway is active or warm; it alone creates subscription models,
        // and it also shuts them down on a hash change.
        browseStateListener = new LogixBrowseStateManager.BrowseStateListener() {
            @Override
            public void onBrowseCompleted(LogixBrowseState browseState) {
                // Swapping to null first means getSubscriptionModel never returns the old model
                // once it starts shutting down.
                LogixSubscriptionModel oldModel = subscriptionModel.getAndSet(null);
                if (oldModel != null) {
                    oldModel.shutdown();
                }

                // The new model is built from the freshly completed browse state, so its tag
                // lookups match the controller's current tags.
                LogixSubscriptionModel model = new LogixSubscriptionModel(
                    LogixDriver.this,
                    client,
                    connectionPool,
                    requestExecutor,
                    browseState,
                    client.getExecutor()
                );

                try {
                    // The item list is fetched outside the lock. Setting the model and adding all
                    // items happen under the listener's lock, so a concurrent itemsAdded or
                    // itemsRemoved waits and then sees the new model. The lock is reentrant, which
                    // lets itemsAdded take it again on this thread.
                    List<SubscriptionItem> subscriptionItems =
                        driverContext.getSubscriptionModel().getSubscriptionItems();
                    modelChangeListener.lock.lock();
                    subscriptionModel.set(model);
                    modelChangeListener.itemsAdded(subscriptionItems);
                } finally {
                    modelChangeListener.lock.unlock();
                }

                // rebuild nodes whose address still exists; drop the rest
                for (NodeId nodeId : uaNodeMap.keySet()) {
                    // Recovers the device address encoded in the NodeId; for example, a node for
                    // "Motor.Speed.3" is kept if "Motor.Speed.3" itself or its host "Motor.Speed"
                    // is still a tag.
                    String address = XniKt.parseNda(nodeId).getAddress();
                    Matcher bitMatcher = BIT_PATTERN.matcher(address);

                    if (browseState.tag(address).isPresent() ||
                        (bitMatcher.matches() && browseState.tag(bitMatcher.group(1)).isPresent())) {
                        try {
                            // buildNode adds the node again under the same NodeId; a failure is
                            // only logged at debug level, and the map entry is left as it was.
                            buildNode(address, nodeId);
                        } catch (Throwable t) {
                            logger.debug(String.format("Could not rebuild node for address '%s' after completing browse.", address), t);
                        }
                    } else {
                        // Addresses that no longer resolve are removed from both the server and
                        // the map; removing during the loop is allowed because the key set belongs
                        // to a ConcurrentHashMap.
                        nodeManager.removeNode(nodeId);
                        uaNodeMap.remove(nodeId);
                    }
                }

            }

            @Override
            public void onBrowseFailed(Throwable ex) {
                // Asks for the browse state again after 2000 ms on the shared scheduler; the
                // returned future is not used here.
                OpcUa.SHARED_SCHEDULED_EXECUTOR.schedule(
                    browseManager::getBrowseState,
                    2000,
                    TimeUnit.MILLISECONDS);
            }

            @Override
            public void onBrowseHashChanged(LogixBrowseHash oldBrowseHash, LogixBrowseHash newBrowseHash) {
                //shutdown the old model
                LogixSubscriptionModel oldModel = subscriptionModel.getAndSet(null);
                // Only shuts the old model down; a replacement is created only in
                // onBrowseCompleted.
                if (oldModel != null) {
                    oldModel.shutdown();
                }
            }
        };

        // With automatic rebrowse enabled, a ReadBrowseHashRequest is queued with browseManager
        // and a 5-second Duration; otherwise the field is empty and shutdown skips it.
        if (driverConfig.advanced().automaticRebrowseEnabled()) {
            var request = new ReadBrowseHashRequest(this, browseManager, Duration.ofSeconds(5));
            readBrowseHashRequest = Optional.of(request);
            requestExecutor.offer(request);
        } else {
            readBrowseHashRequest = Optional.empty();
        }

        // Identity polling runs only for a positive frequency in milliseconds; for example, 5000
        // queues a request built with Duration.ofMillis(5000) that writes into identityRef.
        if (driverConfig.advanced().identityRequestFrequency() > 0) {
            identityRequest = new ReadIdentityObjectRequest(this, client,
                Duration.ofMillis(driverConfig.advanced().identityRequestFrequency()),
                identityRef
            );
            requestExecutor.offer(identityRequest);
        }

        RedundancyManager redundancyManager = driverContext.getGatewayContext().getRedundancyManager();

        // The initial level is read before the listener is registered, so the first callback
        // compares against it.
        redundancyActivityLevel = redundancyManager.getCurrentState().getActivityLevel();

        redundancyListener = new RedundancyStateListener() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                ActivityLevel prevLevel = redundancyActivityLevel;
                redundancyActivityLevel = newState.getActivityLevel();

                logger.debug(String.format("Redundancy ActivityLevel change: %s -> %s", prevLevel, redundancyActivityLevel));

                // Only crossings between the active-or-warm group and the rest cause work. For
                // example, going from Active to a warm level does nothing, while going from a warm
                // level to one that is neither calls transitionToInactive.
                boolean previouslyActiveOrWarm = isActiveOrWarm(prevLevel);
                boolean currentlyActiveOrWarm = isActiveOrWarm(redundancyActivityLevel);

                if (!previouslyActiveOrWarm && currentlyActiveOrWarm) {
                    transitionToActive();
                } else if (previouslyActiveOrWarm && !currentlyActiveOrWarm) {
                    transitionToInactive();
                }
            }

            @Override
            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus newStatus) {

            }
        };

        redundancyManager.addRedundancyStateListener(redundancyListener);

        // The level read above is not a change and so produces no callback; the driver therefore
        // activates itself here when it starts on an active or warm node.
        if (isActiveOrWarm(redundancyActivityLevel)) {
            transitionToActive();
        }
    }

    /**
     * True for Active or for any level whose isWarm() is true; the level must not be null, since
     * isWarm is called on it whenever it is not Active.
     */
    private boolean isActiveOrWarm(ActivityLevel level) {
        return level == ActivityLevel.Active || level.isWarm();
    }

    /**
     * The order matters. The client disconnects first, waiting at most one second and ignoring any
     * failure or timeout. Then the model shuts down, the browse state goes idle, and both
     * listeners are detached, so no new model is built until transitionToActive.
     */
    private void transitionToInactive() {
        logger.debugf("Device %s: Transitioning to Inactive state...", getDeviceName());

        try {
            client.disconnect().get(1, TimeUnit.SECONDS);
        } catch (Throwable ignored) {
        }

        LogixSubscriptionModel model;
        if ((model = subscriptionModel.getAndSet(null)) != null) {
            model.shutdown();
        }

        //transition the browse state to idle
        browseManager.transitionToIdleState();

        //remove listeners that depend on the browse state
        browseManager.removeBrowseStateListener(browseStateListener);
        // Once detached, item additions and removals are no longer forwarded while inactive; each
        // current item is then given a status-only DataValue, so items no longer hold their last
        // sampled value.
        driverContext.getSubscriptionModel().removeModelChangeListener(modelChangeListener);

        // invalidate subscription model values
        driverContext.getSubscriptionModel().getSubscriptionItems()
            .forEach(it -> it.setValue(new DataValue(0x40900000L))); //uncertain
    }

    /**
     * Reverses transitionToInactive: connect, then attach both listeners, then request a browse,
     * so that the browse result reaches browseStateListener and builds a new subscription model.
     */
    private void transitionToActive() {
        logger.debugf("Device %s: Transitioning to Active state...", getDeviceName());

        //first connect...
        client.connect();

        //then start monitoring the browse state again
        browseManager.addBrowseStateListener(browseStateListener);
        driverContext.getSubscriptionModel().addModelChangeListener(modelChangeListener);

        //then do a browse
        browseManager.getBrowseState();
    }

    /**
     * When the configured path is empty or fails to parse, this falls back to a single port
     * segment on port 1 holding the slot number. The cast keeps only the low 8 bits of the slot;
     * for example, slot 2 gives the single byte 0x02.
     */
    private List<EPathSegment> getConnectionPath(LogixDriverConfig driverConfig) {
        String connectionPath = driverConfig.connectivity().connectionPath();

        if (StringUtils.isNotEmpty(connectionPath)) {
            try {
                // A parse failure is logged twice at warn level: once with the rejected path and
                // once with the slot used instead.
                return ConnectionPathParser.parseUnsafe(connectionPath);
            } catch (Throwable t) {
                logger.warnf("invalid connection path: %s", connectionPath, t);
                logger.warnf("defaulting to backplane/slot=%s", driverConfig.advanced().slotNumber());

                return ImmutableList.of(new PortSegment(1, new byte[]{
                    (byte) driverConfig.advanced().slotNumber()
                }));
            }
        } else {
            return ImmutableList.of(new PortSegment(1, new byte[]{
                (byte) driverConfig.advanced().slotNumber()
            }));
        }
    }

    public DriverContext getDriverContext() {
        return driverContext;
    }

    public LogixDriverConfig config() {
        return driverConfig;
    }

    public CipClient getClient() {
        return client;
    }

    public CipConnectionPool getConnectionPool() {
        return connectionPool;
    }

    /**
     * Delegates to the sampling diagnostics address space started in the constructor.
     */
    public SamplingDiagnosticsBus getDiagnosticsBus() {
        return samplingDiagnosticsAddressSpace.getDiagnosticsBus();
    }

    public RequestExecutor getRequestExecutor() {
        return requestExecutor;
    }

    public String getDeviceName() {
        return driverContext.getDeviceName();
    }

    /**
     * Null before the first browse completes, and between a model shutdown and the next browse
     * completion.
     */
    public @Nullable LogixSubscriptionModel getSubscriptionModel() {
        return subscriptionModel.get();
    }

    /**
     * Waits on the browse state asynchronously; if it is unavailable, every item receives a BAD
     * value, so no read is left without a result.
     */
    @Override
    public void readItems(List<? extends ReadItem> items) {
        browseManager.getBrowseState().whenComplete((browseState, ex) -> {
            if (browseState != null) {
                readItems0(items, browseState);
            } else {
                logger.debugf("Reading %s items failed; browse state unavailable: %s", items.size(), ex.getMessage(), ex);
                items.forEach(item -> item.setValue(new DataValue(StatusCode.BAD)));
            }
        });
    }

    /**
     * Groups items by resolved tag address so each tag is read once. For example, items "Tag",
     * "Tag.3" and "Tag.5" (where only "Tag" exists) share one LogixReadItem keyed "Tag": the first
     * as a tag item, the other two as bit items carrying bit indexes 3 and 5.
     */
    private void readItems0(List<? extends ReadItem> items, LogixBrowseState browseState) {
        Map<String, LogixReadItem> logixItems = Maps.newHashMap();

        for (ReadItem item : items) {
            // try a straight address lookup first
            Optional<LogixTag> tag = browseState.tag(item.getAddress());

            // A direct match wins, so an address that names a real tag is never split into a bit
            // reference.
            if (tag.isPresent()) {
                LogixReadItem readItem = logixItems.computeIfAbsent(item.getAddress(), a -> new LogixReadItem(tag.get()));
                readItem.addTagItem(item);
            } else {
                // we don't have a mapping; if the address looks like bit addressing, try that.
                Matcher matcher = BIT_PATTERN.matcher(item.getAddress());
                if (matcher.matches()) {
                    // BIT_PATTERN is greedy, so only the digits after the last dot form the bit
                    // index: "A.B.7" gives host "A.B" and bit 7.
                    String hostAddress = matcher.group(1);
                    int bitIndex = Integer.valueOf(matcher.group(2));

                    Optional<LogixTag> hostTag = browseState.tag(hostAddress);

                    if (hostTag.isPresent()) {
                        LogixReadItem logixItem = logixItems.computeIfAbsent(hostAddress, a -> new LogixReadItem(hostTag.get()));
                        // The bit index is stored on the item as its address object, and the item
                        // joins the host tag's group as a bit item.
                        item.setAddressObject(bitIndex);
                        logixItem.addBitItem(item);
                    } else {
                        // no dice
                        item.setValue(new DataValue(StatusCodes.Bad_ConfigurationError));
                    }
                } else {
                    // no dice
                    item.setValue(new DataValue(StatusCodes.Bad_ConfigurationError));
                }
            }
        }


        // The optimizer receives cipConnectionSize and the browse state; each request it returns
        // is queued on the shared executor, and items already marked Bad_ConfigurationError are
        // not among its inputs.
        var optimizer = new ReadOptimizer(this, driverConfig.advanced().cipConnectionSize());

        var optimized = optimizer.optimize(Lists.newArrayList(logixItems.values()), browseState, -1);

        optimized.forEach(requestExecutor::offer);
    }

    /**
     * Uses the same browse-state gate as readItems; on failure, every item's write status is set
     * to BAD.
     */
    @Override
    public void writeItems(List<? extends WriteItem> items) {
        browseManager.getBrowseState().whenComplete((browseState, ex) -> {
            if (browseState != null) {
                writeItems0(items, browseState);
            } else {
                logger.debugf("Writing %s items failed; browse state unavailable: %s", items.size(), ex.getMessage(), ex);
                items.forEach(item -> item.setWriteStatus(StatusCode.BAD));
            }
        });
    }

    /**
     * Unlike reads, each write item gets its own LogixWriteItem. Whole-tag writes and bit writes
     * go into separate lists because they are optimized separately and sent with different request
     * types.
     */
    private void writeItems0(List<? extends WriteItem> items, LogixBrowseState browseState) {
        List<LogixWriteItem> tagItems = Lists.newArrayList();
        List<LogixWriteItem> bitItems = Lists.newArrayList();

        for (WriteItem item : items) {
            // try a straight address lookup first
            Optional<LogixTag> tag = browseState.tag(item.getAddress());

            if (tag.isPresent()) {
                tagItems.add(new LogixWriteItem(tag.get(), item));
            } else {
                // we don't have a mapping; if the address looks like bit addressing, try that.
                Matcher matcher = BIT_PATTERN.matcher(item.getAddress());

                if (matcher.matches()) {
                    String hostAddress = matcher.group(1);
                    int bitIndex = Integer.valueOf(matcher.group(2));

                    Optional<LogixTag> hostTag = browseState.tag(hostAddress);

                    if (hostTag.isPresent()) {
                        item.setAddressObject(bitIndex);
                        bitItems.add(new LogixWriteItem(hostTag.get(), item));
                    } else {
                        // no dice
                        item.setWriteStatus(new StatusCode(StatusCodes.Bad_ConfigurationError));
                    }
                } else {
                    // no dice
                    item.setWriteStatus(new StatusCode(StatusCodes.Bad_ConfigurationError));
                }
            }
        }

        // One optimizer handles both lists; the boolean argument is true only for the bit list.
        var writeOptimizer = new WriteOptimizer(driverConfig.advanced().cipConnectionSize());

        // Tag writes come back as regular groups and as fragmented items, and each kind is sent
        // with its own request class.
        var writeResult = writeOptimizer.optimizeWriteItems(tagItems, false);

        writeResult.getWriteItems().stream()
            .map(i -> new WriteTagsRequest(this, i))
            .forEach(requestExecutor::offer);

        writeResult.getFragmentedWriteItems().stream()
            .map(i -> new WriteFragmentedRequest(this, i))
            .forEach(requestExecutor::offer);

        // Bit writes are optimized on their own and sent as WriteBitsRequest instances.
        var bitWriteResult = writeOptimizer.optimizeWriteItems(bitItems, true);

        bitWriteResult.getWriteItems().stream()
            .map(i -> new WriteBitsRequest(this, i))
            .forEach(requestExecutor::offer);
    }

    /**
     * On a failed browse state the operation still completes, with BAD status and no children, so
     * the caller always receives browseDone.
     */
    @Override
    public void browse(BrowseOperation browseOperation) {
        browseManager.getBrowseState().whenComplete((browseState, ex) -> {
            if (browseState != null) {
                browse0(browseOperation, browseState);
            } else {
                logger.warnf("Browse failed: %s", ex.getMessage(), ex);
                browseOperation.browseDone(StatusCode.BAD, Collections.emptyList(), UUID.randomUUID());
            }
        });
    }

    /**
     * The children depend on the starting address. Null or empty gives GLOBAL_FOLDER plus every
     * program name, and GLOBAL_FOLDER gives the controller tags. A program name gives its tags
     * prefixed with the program, so "P" and "Speed" give "P.Speed". Anything else is looked up as
     * a tag, and an unknown address yields GOOD with an empty list.
     */
    private void browse0(BrowseOperation browseOperation, LogixBrowseState browseState) {
        List<String> children = Lists.newArrayList();

        String startingAddress = browseOperation.getStartingAddress();

        List<String> programs = browseState.programs();

        if (startingAddress == null || startingAddress.isEmpty()) {
            children.add(GLOBAL_FOLDER);
            children.addAll(programs);
        } else {
            if (GLOBAL_FOLDER.equals(startingAddress)) {
                // Global names containing "__", "ZZZZZZZZZZ" or "Program:" are left out; program
                // and tag children are filtered the same way, apart from the "Program:" check.
                browseState.globalTags()
                    .stream()
                    .filter(a -> !a.contains("__") && !a.contains("ZZZZZZZZZZ"))
                    .filter(a -> !a.contains("Program:"))
                    .forEach(children::add);
            } else if (programs.contains(startingAddress)) {
                browseState.programTags(startingAddress)
                    .stream()
                    .filter(a -> !a.contains("__") && !a.contains("ZZZZZZZZZZ"))
                    .map(s -> startingAddress + "." + s)
                    .forEach(children::add);
            } else {
                browseState.tag(startingAddress).ifPresent(tag -> {
                    // treat a scalar DWORD like an array of BOOL as well
                    if (tag instanceof LogixAtomicTag && tag.getDimensions().length == 0 && ((tag.getTagType() & 0xff) == 0xd3)) {
                        for (int i = 0; i < 32; i++) {
                            children.add(tag.getAddress() + "." + i);
                        }
                    } else {
                        tag.getChildren()
                            .stream()
                            .filter(a -> !a.contains("__") && !a.contains("ZZZZZZZZZZ"))
                            .forEach(children::add);
                    }
                });
            }
        }

        browseOperation.browseDone(StatusCode.GOOD, children, UUID.randomUUID());
    }

    /**
     * Captures everything up to the last dot, then a trailing run of digits; it is compiled into
     * BIT_PATTERN below.
     */
    private static final String BIT_REGEX = "(.+)\\.(\\d+)";

    /**
     * Never waits for a browse: it builds only when the browse future is already done, and
     * otherwise throws AddressNotFoundException straight away.
     */
    @Override
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {
        var f = browseManager.getBrowseState();

        if (f.isDone()) {
            try {
                LogixBrowseState browseState = f.get();

                // A failed browse arrives as an ExecutionException and is reported with the same
                // exception type as a missing address.
                buildNode0(address, nodeId, browseState);
            } catch (InterruptedException | ExecutionException e) {
                throw new AddressNotFoundException("error getting browse state: " + e.getMessage());
            }
        } else {
            throw new AddressNotFoundException("browse state not available");
        }
    }

    /**
     * Scalar atomic tags become variables of the mapped type, and an unmapped type adds nothing
     * without throwing. Other scalar tags go to buildTagNode with String, while arrays, programs
     * and GLOBAL_FOLDER become folders. Any other address must be a bit address.
     */
    private void buildNode0(String address, NodeId nodeId, LogixBrowseState browseState)
        throws AddressNotFoundException {

        Optional<LogixTag> tagOption = browseState.tag(address);

        if (tagOption.isPresent()) {
            LogixTag tag = tagOption.get();

            if (tag.getDimensions().length == 0) {
                if (tag instanceof LogixAtomicTag) {
                    getDataType((LogixAtomicTag) tag).ifPresent(dataType ->
                        buildTagNode(address, nodeId, tag, dataType));
                } else {
                    buildTagNode(address, nodeId, tag, OpcUaDataType.String);
                }
            } else {
                buildFolderNode(address, nodeId);
            }
        } else if (browseState.programs().contains(address) || GLOBAL_FOLDER.equals(address)) {
            buildFolderNode(address, nodeId);
        } else {
            builtBitTagOrThrowAnfe(address, nodeId, browseState);
        }
    }

    /**
     * A structure whose only members are LEN followed by DATA is exposed as one String variable,
     * and any other structure becomes a folder. A tag that is neither atomic nor structured adds
     * no node, and the dataType argument matters only for atomic tags.
     */
    private void buildTagNode(String address, NodeId nodeId, LogixTag tag, OpcUaDataType dataType) {
        // For example, "P.Motor.Speed" gives the browse and display name "Speed", with the browse
        // name in namespace 1.
        String name = lastAddressComponent(address);

        if (tag instanceof LogixAtomicTag) {
            UaVariableNode node = UaVariableNode.builder(driverContext.getNodeContext())
                .setNodeId(nodeId)
                .setBrowseName(new QualifiedName(1, name))
                .setDisplayName(new LocalizedText(name))
                .setDataType(dataType.getNodeId())
                .setTypeDefinition(NodeIds.BaseDataVariableType)
                .setAccessLevel(AccessLevel.READ_WRITE)
                .setUserAccessLevel(AccessLevel.READ_WRITE)
                .build();

            nodeManager.addNode(node);
            uaNodeMap.put(node.getNodeId(), node);
        } else if (tag instanceof LogixStructuredTag) {
            TemplateInstance template = ((LogixStructuredTag) tag).getTemplate();
            List<TemplateMember> members = template.getMembers();

            if (members.size() == 2 && members.get(0).getName().equals("LEN") && members.get(1).getName().equals("DATA")) {
                UaVariableNode node = UaVariableNode.builder(driverContext.getNodeContext())
                    .setNodeId(nodeId)
                    .setBrowseName(new QualifiedName(1, name))
                    .setDisplayName(new LocalizedText(name))
                    .setDataType(NodeIds.String)
                    .setTypeDefinition(NodeIds.BaseDataVariableType)
                    .setAccessLevel(AccessLevel.READ_WRITE)
                    .setUserAccessLevel(AccessLevel.READ_WRITE)
                    .build();

                nodeManager.addNode(node);
                uaNodeMap.put(node.getNodeId(), node);
            } else {
                buildFolderNode(address, nodeId);
            }
        }
    }

    /**
     * Named after the last address component; no children are added here, only the folder itself,
     * which is recorded in uaNodeMap.
     */
    private void buildFolderNode(String address, NodeId nodeId) {
        String name = lastAddressComponent(address);

        UaFolderNode folderNode = new UaFolderNode(
            driverContext.getNodeContext(),
            nodeId,
            new QualifiedName(1, name),
            LocalizedText.english(name)
        );

        nodeManager.addNode(folderNode);
        uaNodeMap.put(folderNode.getNodeId(), folderNode);
    }

    /**
     * Only the low byte of the tag type is mapped, so a type of 0x20c4 and a type of 0xc4 both
     * give Int32. Unknown codes are logged at debug level and return empty, which makes buildNode0
     * add no node.
     */
    public static Optional<OpcUaDataType> getDataType(LogixAtomicTag tag) {
        switch (tag.getTagType() & 0xFF) {
            case 0xc0: //DATETIME
                return Optional.of(OpcUaDataType.DateTime);

            case 0xc1: //BOOL
                return Optional.of(OpcUaDataType.Boolean);

            case 0xc2: //SINT
                return Optional.of(OpcUaDataType.SByte);

            case 0xc3: //INT
                return Optional.of(OpcUaDataType.Int16);

            case 0xc4: //DINT
                return Optional.of(OpcUaDataType.Int32);

            case 0xc5: //LINT
                return Optional.of(OpcUaDataType.Int64);

            case 0xc6: //USINT
                return Optional.of(OpcUaDataType.Byte);

            case 0xc7: //UINT
                return Optional.of(OpcUaDataType.UInt16);

            case 0xc8: //UDINT
                return Optional.of(OpcUaDataType.UInt32);

            case 0xc9: //ULINT
                return Optional.of(OpcUaDataType.UInt64);

            case 0xca: //REAL
                return Optional.of(OpcUaDataType.Float);

            case 0xcb: //LREAL
                return Optional.of(OpcUaDataType.Double);

            case 0xcc: //LDATETIME
                return Optional.of(OpcUaDataType.DateTime);

            case 0xd1: //BYTE
                return Optional.of(OpcUaDataType.Byte);

            case 0xd2: //WORD
                return Optional.of(OpcUaDataType.Int16);

            case 0xd3: //DWORD
                return Optional.of(OpcUaDataType.Int32);

            case 0xd4: //LWORD
                return Optional.of(OpcUaDataType.Int64);

            case 0xd6: //UINT32[2]
                return Optional.of(OpcUaDataType.Int32);

            case 0xd7: //UINT64[2]
                return Optional.of(OpcUaDataType.Int64);

            case 0xdf: //UINT64[4]
                return Optional.of(OpcUaDataType.Int64);

            default:
                LoggerFactory.getLogger(LogixDriver.class).debug(
                    "Tag '{}' has unknown tag type: {}",
                    tag.getAddress(),
                    tag.getTagType());

                return Optional.empty();
        }
    }

    /**
     * Reports the client's state string as the driver status.
     */
    @Override
    public String getDriverStatus() {
        return client.getState();
    }

    @Override
    public Optional<SamplingMetrics> getSamplingMetrics() {
        return Optional.of(samplingDiagnosticsAddressSpace.getSamplingMetrics());
    }

    /**
     * Listeners are detached first, so no browse completion can build a new model while the
     * executor and current model shut down. Nodes are then removed, the periodic requests
     * canceled, and the redundancy listener removed. The client disconnects last, with a
     * one-second wait whose failures are ignored.
     */
    @Override
    public void shutdown() {
        driverContext.getSubscriptionModel().removeModelChangeListener(modelChangeListener);

        browseManager.removeBrowseStateListener(browseStateListener);

        requestExecutor.shutdownBlocking();

        LogixSubscriptionModel model = subscriptionModel.get();
        if (model != null) {
            model.shutdown();
        }

        samplingDiagnosticsAddressSpace.shutdown();
        deviceDiagnosticsAddressSpace.shutdown();

        // Removes every node this driver added from the server, then empties the map.
        uaNodeMap.forEach((id, node) -> driverContext.getNodeContext().getNodeManager().removeNode(id));
        uaNodeMap.clear();

        readBrowseHashRequest.ifPresent(request -> request.setCanceled(true));

        if (identityRequest != null) {
            identityRequest.setCanceled(true);
        }

        driverContext.getGatewayContext()
            .getRedundancyManager()
            .removeRedundancyStateListener(redundancyListener);

        try {
            client.disconnect().get(1, TimeUnit.SECONDS);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Splits on literal dots and returns the last part; an address without dots comes back whole,
     * so "Speed" stays "Speed".
     */
    private String lastAddressComponent(String address) {
        String[] components = address.split("\\.");
        return components[components.length - 1];
    }

    /**
     * Shared by reads, writes, node building and the rebuild after a browse; a compiled Pattern is
     * safe to share between threads, while each caller creates its own Matcher.
     */
    public static final Pattern BIT_PATTERN = Pattern.compile(BIT_REGEX);

    /**
     * Builds a Boolean variable for a bit of an atomic host tag when the index is 0 to 63, naming
     * it after the last two components, so "P.Flags.5" becomes "Flags.5". A missing or non-atomic
     * host, an out-of-range index, or an address with no bit suffix throws
     * AddressNotFoundException, with a different message for the last case.
     */
    private void builtBitTagOrThrowAnfe(String address, NodeId nodeId, LogixBrowseState browseState)
        throws AddressNotFoundException {

        Matcher matcher = BIT_PATTERN.matcher(address);

        if (matcher.matches()) {
            String tagAddress = matcher.group(1);
            int bitIndex = Integer.valueOf(matcher.group(2));

            Optional<LogixTag> tag = browseState.tag(tagAddress);

            if (tag.isPresent() && tag.get() instanceof LogixAtomicTag && bitIndex >= 0 && bitIndex <= 63) {
                String[] components = address.split("\\.");
                String name = String.format("%s.%s", components[components.length - 2], components[components.length - 1]);

                UaVariableNode node = UaVariableNode.builder(driverContext.getNodeContext())
                    .setNodeId(nodeId)
                    .setBrowseName(new QualifiedName(1, name))
                    .setDisplayName(new LocalizedText(name))
                    .setDataType(NodeIds.Boolean)
                    .setTypeDefinition(NodeIds.BaseDataVariableType)
                    .setAccessLevel(AccessLevel.READ_WRITE)
                    .setUserAccessLevel(AccessLevel.READ_WRITE)
                    .build();


                nodeManager.addNode(node);
                uaNodeMap.put(node.getNodeId(), node);
            } else {
                throw new AddressNotFoundException("address does not support bit addressing: " + address);
            }
        } else {
            throw new AddressNotFoundException("address does not exist: " + address);
        }
    }

    /**
     * Forwards subscription item changes to the current model. When no model exists or the list is
     * empty the change is dropped, and onBrowseCompleted later adds the full item list to the new
     * model.
     */
    private class LogixModelChangeListener implements DriverSubscriptionModel.ModelChangeListener {

        /**
         * A fair lock shared with onBrowseCompleted, which holds it while installing a model, so
         * forwarding never interleaves with that installation.
         */
        private final ReentrantLock lock = new ReentrantLock(true);

        @Override
        public void itemsAdded(List<? extends SubscriptionItem> items) {
            try {
                lock.lock();
                LogixSubscriptionModel model = subscriptionModel.get();
                if (model != null && !items.isEmpty()) {
                    model.itemsAdded(items);
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void itemsRemoved(List<? extends SubscriptionItem> items) {
            try {
                lock.lock();
                LogixSubscriptionModel model = subscriptionModel.get();
                if (model != null && !items.isEmpty()) {
                    model.itemsRemoved(items);
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
