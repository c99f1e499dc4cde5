/*
 * Connects a DNP3 outstation to an OPC UA address space, but only while the gateway's redundancy
 * activity level is Active. Each successful connect starts a task that retries the synchronization
 * chain every 5000 ms until one attempt succeeds. The same connect also sets up the subscription
 * model, the integrity poll and the indicator listener. Reads and writes parse item addresses,
 * mark unusable ones BAD at once and run optimized requests on a shared RequestExecutor. Browse
 * and buildNode turn the same address strings into folders and variables, which are tracked so
 * shutdown can remove them. The subscription model is swapped under a lock shared with the model
 * change listener.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.garvozo.dnp3.InternalIndicator;
import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.application.Dnp3Response;
import com.garvozo.dnp3.master.Dnp3Class;
import com.garvozo.dnp3.master.Dnp3Master;
import com.garvozo.dnp3.master.Dnp3MasterConfig;
import com.garvozo.dnp3.master.Dnp3MasterConnectionListener;
import com.garvozo.dnp3.master.IndicatorListener;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.g50.Group50Variation1;
import com.garvozo.dnp3.objects.g80.Group80Variation1;
import com.garvozo.dnp3.objects.header.Count1;
import com.garvozo.dnp3.objects.header.StartStopIndex1;
import com.garvozo.dnp3.points.PointType;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverSubscriptionModel;
import com.garvozo.xopc.driver.api.RequestExecutor;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.dnp3.addressing.Dnp3Address;
import com.garvozo.xopc.drivers.dnp3.addressing.MetaAddress;
import com.garvozo.xopc.drivers.dnp3.requests.IntegrityPollRequest;
import com.garvozo.xopc.drivers.dnp3.requests.ProxyRequest;
import com.garvozo.xopc.drivers.dnp3.requests.ReadIndicatorsRequest;
import com.garvozo.xopc.drivers.dnp3.requests.optimizer.ReadOptimizer;
import com.garvozo.xopc.drivers.dnp3.requests.optimizer.WriteOptimizer;
import com.garvozo.xopc.drivers.dnp3.util.AliasedPoint;
import com.garvozo.xopc.drivers.dnp3.util.AliasedPointsMap;
import com.garvozo.xopc.drivers.dnp3.util.CsvUtil;
import com.garvozo.xopc.drivers.dnp3.util.Dnp3OpcMap;

import java.io.StringReader;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.server.NodeManager;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;

public class Dnp3Driver implements Driver, Dnp3MasterConnectionListener {

    /**
     * Folder names listed under the Points root by browse and treated as static folders by
     * buildNode. Each is mapped to a PointType through Dnp3OpcMap.getPointType. A name with no
     * mapping there never equals an integrity point's type, so browse would never list it.
     */
    public static final List<String> POINT_TYPE_ADDRESSES = Lists.newArrayList(
        "BinaryOutput",
        "SingleBitBinaryInput",
        "DoubleBitBinaryInput",
        "AnalogOutput",
        "AnalogInput",
        "FrozenAnalogInput",
        "Counter",
        "FrozenCounter",
        "OctetString"
    );


    /**
     * Event classes one to three. Synchronization uses these headers to disable unsolicited
     * responses at its start and to re-enable them at its end. The DEVICE_RESTART handling also
     * uses them, so every enable and disable covers the same classes.
     */
    public static final List<Dnp3ObjectHeader> EVENT_CLASS_HEADERS = Lists.newArrayList(
        Dnp3Class.EVENT_CLASS_ONE.getHeader(),
        Dnp3Class.EVENT_CLASS_TWO.getHeader(),
        Dnp3Class.EVENT_CLASS_THREE.getHeader()
    );

    /**
     * The three root names double as address prefixes: browse and buildNode route an address by
     * comparing it with, or checking that it starts with, one of these strings.
     */
    public static final String POINTS_ROOT = "Points";
    public static final String INDICATORS_ROOT = "Internal Indicators";
    public static final String ALIASED_ROOT = "Aliased Points";
    /**
     * Matches a path that ends in a ":g<digits>v<digits>i<digits>" suffix and captures everything
     * before it. For example, "Aliased Points:Pump:g30v5i3" captures "Aliased Points:Pump". An
     * address without that suffix does not match, and callers then use it unchanged.
     */
    private static final Pattern ALIASED_PATH_REGEX = Pattern.compile("(.+):g\\d+v\\d+i\\d+$");
    /**
     * Used both as the fixed delay of the repeating sync task, whose first run is immediate, and
     * in the retry log message.
     */
    private static final int RESYNC_DELAY_MS = 5000;

    /**
     * Guards the sync retry loop. Only a tick that moves the state from NOT_SYNCHRONIZED to
     * SYNCHRONIZING starts an attempt, so ticks that arrive during an attempt in flight, or after
     * success, do nothing.
     */
    enum SyncState {
        NOT_SYNCHRONIZED,
        SYNCHRONIZING,
        SYNCHRONIZED
    }

    private final LoggerEx logger;
    /**
     * Null until setupSubscriptionModel first runs. It is swapped under the model change
     * listener's lock. IntegrityPollRequest receives this reference itself, so a poll sees
     * whichever model is current when it runs.
     */
    private final AtomicReference<Dnp3SubscriptionModel> subscriptionModel = new AtomicReference<>();
    private final Dnp3EventProcessor eventProcessor;
    private final Dnp3ModelChangeListener modelChangeListener;
    /**
     * Shared by reference with every IntegrityPollRequest. Browse reads it to decide which point
     * type folders and point addresses to list; when it is empty, the Points folder has no
     * children.
     */
    private final Set<IndexedPoint> integritySet = Sets.newConcurrentHashSet();
    /**
     * Replaced wholesale on each indicator callback: it is cleared and then refilled with the
     * reported set.
     */
    private final Set<InternalIndicator> internalIndicators = Sets.newConcurrentHashSet();
    /**
     * Assigned a new lambda on each connect by createAndAddIndicatorListener, and removed from the
     * master by disconnectMaster and shutdown.
     */
    private IndicatorListener iinListener;
    private final Dnp3Master master;
    private final RequestExecutor requestExecutor;
    private final ExecutorService driverExecutor;
    /**
     * The one integrity poll registered by registerIntegrityPoll. It stays empty when the
     * configured interval is zero or negative, and it is reset to empty after a disconnect or
     * shutdown.
     */
    private Optional<RequestExecutor.ScheduledRequest> integrityPollRequest = Optional.empty();

    private final ReadOptimizer readOptimizer;
    private final WriteOptimizer writeOptimizer;
    /**
     * Not final, so setAliasedPoints can replace the map after construction. The constructor never
     * leaves it null, because initMapping returns an empty map for blank CSV text.
     */
    private AliasedPointsMap aliasedPoints;


    /**
     * Every node that buildNode added to the node manager, keyed by id, so shutdown removes
     * exactly these nodes.
     */
    private final Map<NodeId, UaNode> uaNodeMap = new ConcurrentHashMap<>();
    private final DriverContext context;
    private final Dnp3DriverConfig config;

    /**
     * Set by readConformanceLevel during each synchronization and read through
     * getConformanceLevel. It is 0 before the first synchronization.
     */
    private int outstationConformance;
    private volatile RedundancyStateListener redundancyListener;
    /**
     * The last activity level seen. The redundancy listener compares each new state against it, so
     * only a real change of level triggers a connect or a disconnect.
     */
    private volatile ActivityLevel redundancyActivityLevel;

    private NodeManager<UaNode> nodeManager;
    /**
     * Handle of the repeating sync task. It is taken with getAndSet and cancelled on success, on
     * disconnect and on shutdown.
     */
    private final AtomicReference<ScheduledFuture<?>> syncFuture;
    private final AtomicReference<SyncState> syncState;
    /**
     * Remembers the previous failure only to pick the log level: the first failure since the last
     * success or reset is logged as an error, and later ones at debug. Success, disconnect and
     * shutdown set it back to null.
     */
    private volatile Throwable lastSyncThrowable;

    /**
     * Builds every collaborator before any connection is attempted. It connects at once only when
     * this gateway is already Active; otherwise the redundancy listener connects later, when the
     * level becomes Active.
     */
    public Dnp3Driver(DriverContext context, Dnp3DriverConfig settings) {
        this.syncFuture = new AtomicReference<>(null);
        this.syncState = new AtomicReference<>(SyncState.NOT_SYNCHRONIZED);
        this.lastSyncThrowable = null;

        this.context = context;
        this.config = settings;
        this.nodeManager = context.getNodeContext().getNodeManager();

        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", context.getDeviceName())
            .build("drivers.dnp3");

        // Link layer confirmation is always off. The master runs on the OPC UA server's executor,
        // which is kept below as driverExecutor for subscription model setup.
        var masterConfig = new Dnp3MasterConfig.Builder(settings.connectivity().hostname())
            .setPort(settings.connectivity().port())
            .setLocalAddress(settings.connectivity().localAddress())
            .setTimeout(Duration.ofMillis(settings.connectivity().timeout()))
            .setSourceAddress(settings.connectivity().sourceAddress())
            .setDestinationAddress(settings.connectivity().destinationAddress())
            .setLinkLayerConfirmationEnabled(false)
            .setExecutor(context.getNodeContext().getServer().getExecutorService())
            .setEventLoop(context.getEventLoop())
            .setWheelTimer(context.getWheelTimer())
            .setMaxFragmentSize(settings.advanced().maxMessageFragmentSize())
            .build();

        master = new Dnp3Master(masterConfig);

        eventProcessor = new Dnp3EventProcessor(master);
        readOptimizer = new ReadOptimizer(this);

        requestExecutor = new RequestExecutor(
            context.getNodeContext().getServer().getScheduledExecutorService(),
            context.getDeviceName(),
            Dnp3GatewayHook.METRIC_REGISTRY);

        writeOptimizer = new WriteOptimizer(master, settings.advanced().directOperateEnabled());

        // Reads the optional "aliased-points.csv" resource of the device. When it is absent, the
        // empty string yields an empty aliased map.
        String aliasedPointsData = context.getDeviceContext()
            .getDecodedResource()
            .resource()
            .getData("aliased-points.csv")
            .map(ImmutableBytes::getBytesAsString)
            .orElse("");

        aliasedPoints = initMapping(aliasedPointsData);

        RedundancyManager redundancyManager = context.getGatewayContext().getRedundancyManager();
        redundancyActivityLevel = redundancyManager.getCurrentState().getActivityLevel();

        driverExecutor = masterConfig.getExecutor();


        redundancyListener = new RedundancyStateListener() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                // The old level is captured before the field is overwritten so a change can be
                // detected. Repeated notifications at the same level leave the connection as it
                // is.
                ActivityLevel prevLevel = redundancyActivityLevel;
                redundancyActivityLevel = newState.getActivityLevel();

                logger.debugf(
                    "Redundancy ActivityLevel change: %s -> %s",
                    prevLevel,
                    redundancyActivityLevel
                );

                // Any level other than Active disconnects the master.
                if (redundancyActivityLevel != prevLevel) {
                    if (redundancyActivityLevel == ActivityLevel.Active) {
                        transitionToActive();
                    } else {
                        transitionToInactive();
                    }
                }
            }

            @Override
            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) { }
        };

        redundancyManager.addRedundancyStateListener(redundancyListener);
        modelChangeListener = new Dnp3ModelChangeListener();

        // modelChangeListener must be assigned before this call, because connectMaster registers
        // it with the driver subscription model.
        if (redundancyActivityLevel == ActivityLevel.Active) {
            transitionToActive();
        }

        // Registers this instance with the gateway hook; shutdown removes it again.
        Dnp3GatewayHook.get().addDriverInstance(this);
    }

    /**
     * The driver object stays usable after this call and connects again if the level returns to
     * Active.
     */
    private void transitionToInactive() {
        logger.debugf("Device %s: Transitioning to Inactive state...", getDeviceName());
        disconnectMaster();
    }

    /**
     * Undoes connectMaster: it removes the listeners, stops the subscription model, cancels the
     * integrity poll and the sync loop, and resets the sync state before disconnecting. Unlike
     * shutdown, it keeps the created nodes, the metrics and the redundancy listener.
     * onClosedWhileConnected also calls it before reconnecting.
     */
    private void disconnectMaster() {
        master.removeConnectionListener(this);
        DriverSubscriptionModel driverModel = context.getSubscriptionModel();

        if (driverModel != null) {
            driverModel.removeModelChangeListener(modelChangeListener);
        }

        // The stopped model stays in the reference; setupSubscriptionModel replaces it after the
        // next connect.
        Dnp3SubscriptionModel model = subscriptionModel.get();

        if (model != null) {
            model.shutdown();
            master.getDataManager().removeListener(model);
        }

        integrityPollRequest.ifPresent(RequestExecutor.ScheduledRequest::cancel);
        integrityPollRequest = Optional.empty();
        master.removeIndicatorListener(iinListener);

        // getAndSet ensures that only one caller sees and cancels the handle, even if the sync
        // success path is cancelling it at the same time.
        ScheduledFuture<?> future = syncFuture.getAndSet(null);

        if (future != null) {
            future.cancel(false);
        }

        lastSyncThrowable = null;
        // Resetting to NOT_SYNCHRONIZED lets the compare-and-set in the next connect's sync loop
        // start a new attempt.
        syncState.set(SyncState.NOT_SYNCHRONIZED);

        // disconnect is asynchronous, and its completion is only logged. The catch sees only an
        // exception thrown while the disconnect is being started.
        try {
            master.disconnect().whenComplete((m, e) ->
                logger.debugf("Device %s: Disconnected", getDeviceName()));
        } catch (Exception e) {
            logger.error("Error disconnecting Dnp3 device: ", e);
        }
    }

    private void transitionToActive() {
        logger.debugf("Device %s: Transitioning to Active state...", getDeviceName());
        connectMaster();
    }

    /**
     * Connects asynchronously. On success it starts the retrying sync loop and, without waiting
     * for it, sets up the subscription model, the integrity poll and the indicator listener. A
     * failed connect is only logged; this method does not retry it.
     */
    private void connectMaster() {
        master.addConnectionListener(this);
        context.getSubscriptionModel().addModelChangeListener(modelChangeListener);

        master.connect().whenComplete((m, ex) -> {
            if (ex != null) {
                logger.error("Error connecting Dnp3 device: ", ex);
            } else {
                Runnable syncTask = () -> {
                    // If an attempt takes longer than RESYNC_DELAY_MS, the ticks that fire
                    // meanwhile find SYNCHRONIZING and skip, so attempts never overlap.
                    if (syncState.compareAndSet(SyncState.NOT_SYNCHRONIZED, SyncState.SYNCHRONIZING)) {
                        synchronizeOutstation()
                            .whenComplete((response, ex2) -> {
                                // Any failure in the chain ends here, because each stage of
                                // synchronizeOutstation short-circuits on an exception.
                                if (ex2 != null) {
                                    // With this check, a device that stays unreachable produces
                                    // one error-level entry per run of failures instead of one
                                    // every 5000 ms.
                                    if (lastSyncThrowable == null) {
                                        logger.errorf(
                                            "Error synchronizing device: %s. Repeat errors will be logged on debug",
                                            ex2.getMessage(),
                                            ex2
                                        );
                                    } else {
                                        logger.debugf("Error synchronizing device: %s", ex2.getMessage(), ex2);
                                    }

                                    // Going back to NOT_SYNCHRONIZED lets the next tick,
                                    // RESYNC_DELAY_MS later, run the whole chain again.
                                    syncState.set(SyncState.NOT_SYNCHRONIZED);
                                    lastSyncThrowable = ex2;
                                    logger.debugf("Another attempt to re-synchronize device will be made in %d ms", RESYNC_DELAY_MS);
                                } else {
                                    logger.debugf("Synchronized device");
                                    lastSyncThrowable = null;
                                    syncState.set(SyncState.SYNCHRONIZED);
                                    // Stops the repeating task once synchronized. A tick that
                                    // starts before the cancel takes effect finds SYNCHRONIZED and
                                    // does nothing.
                                    ScheduledFuture<?> future = syncFuture.getAndSet(null);

                                    if (future != null) {
                                        future.cancel(false);
                                    }

                                    // When a model already exists and unsolicited messaging is on,
                                    // the model is rebuilt after a chain that ended by enabling
                                    // unsolicited responses.
                                    if (subscriptionModel.get() != null && config.advanced().unsolicitedMessagingEnabled()) {
                                        setupSubscriptionModel();
                                    }
                                }
                            });
                    }
                };

                // The scheduler thread only hands the task to the shared executor, and the first
                // tick runs immediately.
                syncFuture.set(Dnp3GatewayHook.SCHEDULER.scheduleWithFixedDelay(
                    () -> OpcUa.SHARED_EXECUTOR.submit(syncTask), 0L, (long) RESYNC_DELAY_MS, TimeUnit.MILLISECONDS
                ));

                // These run straight after the connect completes, before the first synchronization
                // has finished.
                setupSubscriptionModel();
                registerIntegrityPoll();
                createAndAddIndicatorListener();
            }
        });
    }

    /**
     * Runs on driverExecutor. It first rebuilds missing nodes. Then, under the listener's lock, it
     * swaps in a fresh model, points the event processor at it, replays every current subscription
     * item to it and attaches it to the data manager. Item events from the subscription model wait
     * until the swap and the replay are finished.
     */
    private void setupSubscriptionModel() {
        driverExecutor.submit(() -> {
            logger.debug("Setting up subscription model");

            // The new model is created and the nodes are rebuilt outside the lock, so only the
            // swap and the replay block item events.
            var newModel = new Dnp3SubscriptionModel(this, master, requestExecutor);

            rebuildUANodes();

            try {
                modelChangeListener.lock.lock();
                // The old model is shut down before the new one is published.
                var oldModel = subscriptionModel.getAndSet(null);

                if (oldModel != null) {
                    oldModel.shutdown();
                }

                subscriptionModel.set(newModel);
                eventProcessor.setSubscriptionModel(newModel);


                List<SubscriptionItem> subscriptionItems = context.getSubscriptionModel().getSubscriptionItems();
                // Replays all current items through the listener. ReentrantLock lets this thread
                // take the lock again inside itemsAdded, which then forwards the items to the new
                // model.
                modelChangeListener.itemsAdded(subscriptionItems);
                master.getDataManager().addListener(newModel);
            } finally {
                modelChangeListener.lock.unlock();
            }
        });
    }

    /**
     * Builds nodes only for subscribed items whose node id is missing from the node manager,
     * iterating over a copy of the item list. An address that no longer resolves is logged at
     * debug and skipped, not thrown.
     */
    private void rebuildUANodes() {
        // Get the existing Subscription Items from the model
        Lists.newArrayList(context.getSubscriptionModel().getSubscriptionItems()).forEach(item -> {
            try {
                if (!nodeManager.containsNode(item.getNodeId())) {
                    buildNode(item.getAddress(), item.getNodeId());
                }
            } catch (AddressNotFoundException e) {
                logger.debugf("Resubscribe: Could not build node for address '%s'.", item.getAddress());
            }
        });
    }

    /**
     * Each indicator report replaces internalIndicators. A DEVICE_RESTART bit is cleared and then,
     * if configured, unsolicited events are re-enabled. A NEED_TIME bit is answered by writing the
     * time when time synchronization is enabled, or by clearing the bit otherwise. Both reactions
     * can start from the same callback and run concurrently, and their failures are only logged.
     */
    private void createAndAddIndicatorListener() {
        iinListener = indicators -> {
            internalIndicators.clear();
            internalIndicators.addAll(indicators);

            if (internalIndicators.contains(InternalIndicator.DEVICE_RESTART)) {
                logger.debug("DEVICE_RESTART indicator set; clearing...");

                clearRestart()
                    .thenCompose(r -> {
                        if (config.advanced().unsolicitedMessagingEnabled()) {
                            logger.debug("Enabling unsolicited messages from indicator listener.");
                            return master.enableUnsolicited(EVENT_CLASS_HEADERS);
                        } else {
                            logger.debug("Unsolicited messaging remaining disabled from indicator listener.");
                            return CompletableFuture.completedFuture(r);
                        }
                    })
                    .whenComplete((r, ex) -> {
                        if (ex != null) {
                            logger.warn("Failed to clear DEVICE_RESTART indicator", ex);
                        } else {
                            logger.debug("Cleared DEVICE_RESTART indicator");
                        }
                    });
            }

            // This check is independent of the restart branch above, so one report that carries
            // both bits triggers both writes.
            if (internalIndicators.contains(InternalIndicator.NEED_TIME)) {
                logger.debug("NEED_TIME indicator set");
                if (config.advanced().timeSynchronizationEnabled()) {
                    logger.debug("Synchronizing time...");

                    synchronizeTime().whenComplete((r, ex) -> {
                        if (ex != null) {
                            logger.warn("Failed to synchronize time in response to NEED_TIME indicator", ex);
                        } else {
                            logger.debug("Synchronized time in response to NEED_TIME indicator");
                        }
                    });
                } else {
                    logger.debug("Time synchronization is not enabled. Clearing NEED_TIME indicator...");
                    clearTime().whenComplete((r, ex) -> {
                        if (ex != null) {
                            logger.warn("Failed to clear NEED_TIME indicator.", ex);
                        } else {
                            logger.debug("Cleared NEED_TIME indicator.");
                        }
                    });
                }
            }
        };

        master.addIndicatorListener(iinListener);
    }

    public Dnp3DriverConfig getConfig() {
        return config;
    }

    public String getDeviceName() {
        return context.getDeviceName();
    }

    /**
     * Blank or whitespace-only text gives an empty map, which also hides the Aliased Points root
     * in browse.
     */
    private AliasedPointsMap initMapping(String addressMap) {
        if (StringUtils.isBlank(addressMap)) {
            return new AliasedPointsMap(Collections.emptyList()); // return empty mapping
        }

        return new AliasedPointsMap(CsvUtil.importFrom(new StringReader(addressMap)));
    }

    /**
     * Each stage starts only after the previous one completes. An exception skips the remaining
     * stages and fails the returned future, which the sync loop treats as a reason to retry.
     * Unsolicited responses are off for the whole chain and are turned back on, if configured,
     * only as the final step. Each indicator check looks at the previous stage's response.
     */
    private CompletableFuture<Dnp3Response> synchronizeOutstation() {
        logger.debug("Synchronizing Dnp3 outstation...");

        return master.disableUnsolicited(EVENT_CLASS_HEADERS)
            .thenCompose(r -> eventProcessor.readAndCacheEvents())
            .thenCompose(r -> readConformanceLevel())
            .thenCompose(r -> {
                // r is the conformance read's response, which is null when that read failed. A
                // null response yields an empty indicator set, so no time action is taken.
                logger.debug("Checking time synchronization...");

                EnumSet<InternalIndicator> iin = parseInternalIndicators(r);

                if (iin.contains(InternalIndicator.NEED_TIME)) {
                    logger.debug("Dnp3 outstation requires time synchronization (NEED_TIME).");

                    if (config.advanced().timeSynchronizationEnabled()) {
                        logger.debug("Writing time.");
                        return synchronizeTime();
                    } else {
                        logger.debug("Time synchronization is not enabled. Clearing NEED_TIME indicator.");
                        return clearTime();
                    }
                } else {
                    return CompletableFuture.completedFuture(r);
                }
            })
            .thenCompose(r -> {
                // r is the time write's response when one was sent, and otherwise the conformance
                // read's response.
                logger.debug("Checking restart bit...");

                EnumSet<InternalIndicator> iin = parseInternalIndicators(r);

                if (iin.contains(InternalIndicator.DEVICE_RESTART)) {
                    logger.debug("Dnp3 outstation requires restart bit synchronization (DEVICE_RESTART). Clearing bit.");
                    return clearRestart();
                } else {
                    return CompletableFuture.completedFuture(r);
                }
            })
            .thenCompose(r -> {
                // The integrity poll goes through requestExecutor like any other request. The
                // chain continues only when the IntegrityPollRequest completes this future.
                CompletableFuture<Dnp3Response> future = new CompletableFuture<>();
                requestExecutor.execute(new IntegrityPollRequest(master, integritySet, subscriptionModel, future));
                return future;
            })
            .thenCompose(r -> {
                // Enabling unsolicited responses last means events reported from here on are not
                // disabled again by this chain.
                if (config.advanced().unsolicitedMessagingEnabled()) {
                    logger.debug("Enabling unsolicited messages on startup.");
                    return master.enableUnsolicited(EVENT_CLASS_HEADERS);
                } else {
                    logger.debug("Unsolicited messaging remaining disabled on startup.");
                    return CompletableFuture.completedFuture(r);
                }
            });
    }

    /**
     * Reads group 0 variation 249 and stores a level clamped between 0 and the ordinal of the
     * configured implementation level. A failed read, a parse exception or an OBJECT_UNKNOWN
     * indicator all fall back to that ordinal. Because handle absorbs the failure, synchronization
     * never fails at this step, and the response, possibly null, is passed on.
     */
    private CompletionStage<Dnp3Response> readConformanceLevel() {
        logger.debug("Reading outstation conformance level...");

        // Group 0, variation 249 returns a conformance byte of 0x30 plus the level.
        Dnp3ObjectHeader header = new Dnp3ObjectHeader(0, 249, PrefixType.PACKED_NO_INDEX,
            new StartStopIndex1(0, 0));

        return master.read(header)
            .handle((r, ex) -> {
                try {
                    // Check whether the outstation understood the request.
                    boolean requestUnderstood = !parseInternalIndicators(r).contains(InternalIndicator.OBJECT_UNKNOWN);

                    // When the read failed, r is null and parseInternalIndicators returns an empty
                    // set, so requestUnderstood is true and ex alone selects the fallback branch.
                    if (ex == null && requestUnderstood) {
                        // Skips seven bytes of the response data and reads the next byte as the
                        // raw level.
                        byte level = r.getResponseData()
                            .skipBytes(5)
                            .skipBytes(2)
                            .readByte();

                        logger.debugf("Found outstation conformance level 0x%s", String.format("%x", level));

                        // Example: a raw byte of 0x32 gives 2, and with a configured ordinal of 1
                        // the result is 1. A raw byte below 0x30 gives 0. Because Java bytes are
                        // signed, a raw value above 0x7F becomes negative and also clamps to 0.
                        outstationConformance = Math.min(
                            Math.max(level - 0x30, 0),
                            config.advanced().implementationLevel().ordinal()
                        );

                        logger.debugf("Setting outstation conformance level: %s", outstationConformance);
                    } else {
                        if (ex != null) {
                            logger.error("Error reading outstation conformance level: ", ex);
                        }

                        if (!requestUnderstood) {
                            logger.error("Outstation indicated OBJECT_UNKNOWN when reading conformance level.");
                        }

                        outstationConformance = config.advanced().implementationLevel().ordinal();
                        logger.debugf("Using default conformance level: %s", outstationConformance);
                    }
                } catch (Exception e) {
                    // Any exception thrown while parsing the response also falls back to the
                    // configured level instead of failing the stage.
                    logger.error("Error reading conformance level: ", e);
                    outstationConformance = config.advanced().implementationLevel().ordinal();
                    logger.debugf("Using default conformance level: %s", outstationConformance);
                }
                return r;
            });
    }

    /**
     * Accepts null so callers can pass on the response of a failed stage.
     */
    private EnumSet<InternalIndicator> parseInternalIndicators(Dnp3Response response) {
        if (response != null) {
            return InternalIndicator.fromBits(response.getInternalIndications());
        }

        logger.debug("No response when parsing internal indicators.  Returning empty set.");
        return EnumSet.noneOf(InternalIndicator.class);
    }


    /**
     * Returns 0 until a synchronization has run readConformanceLevel.
     */
    public int getConformanceLevel() {
        return outstationConformance;
    }

    /**
     * Sends the current wall-clock time in milliseconds as one group 50 variation 1 object, with a
     * count of 1.
     */
    public CompletableFuture<Dnp3Response> synchronizeTime() {
        Group50Variation1 g50v1 = new Group50Variation1((new Date()).getTime());

        Dnp3ObjectHeader header = new Dnp3ObjectHeader(g50v1.getGroup(), g50v1.getVariation(),
            PrefixType.PACKED_NO_INDEX, new Count1(1));

        return master.write(header, g50v1);
    }

    /**
     * Writes one false bit, the range 4 to 4 of a group 80 variation 1 object. Of the eight false
     * entries in the array, the range selects only that one. The NEED_TIME handling calls this
     * when time synchronization is disabled.
     */
    public CompletableFuture<Dnp3Response> clearTime() {
        Group80Variation1 g80v1 = new Group80Variation1(new boolean[8]);
        Dnp3ObjectHeader header = new Dnp3ObjectHeader(g80v1.getGroup(), g80v1.getVariation(),
            PrefixType.PACKED_NO_INDEX, new StartStopIndex1(4, 4));

        return master.write(header, g80v1);
    }

    /**
     * The same write as clearTime, but at index 7. It is called when DEVICE_RESTART is reported.
     */
    public CompletableFuture<Dnp3Response> clearRestart() {
        Group80Variation1 g80v1 = new Group80Variation1(new boolean[8]);
        Dnp3ObjectHeader header = new Dnp3ObjectHeader(g80v1.getGroup(), g80v1.getVariation(),
            PrefixType.PACKED_NO_INDEX, new StartStopIndex1(7, 7));

        return master.write(header, g80v1);
    }

    /**
     * Does nothing when the interval is zero or negative. Otherwise it cancels any earlier poll
     * and builds a ScheduledRequest carrying the interval in nanoseconds and a timer for each
     * device and interval. It then executes that request once, one interval from now.
     */
    private void registerIntegrityPoll() {
        if (config.advanced().integrityPollInterval() > 0) {
            if (integrityPollRequest.isPresent()) {
                logger.debug("Canceling current integrity poll.");
                integrityPollRequest.get().cancel();
            }

            Duration rate = Duration.ofMillis(config.advanced().integrityPollInterval());
            Timer integrityPollTimer = Dnp3GatewayHook.METRIC_REGISTRY
                .timer(getTimerName(rate));

            // This IntegrityPollRequest has no future to complete, unlike the one in the sync
            // chain.
            RequestExecutor.ScheduledRequest request = new RequestExecutor.ScheduledRequest(
                new IntegrityPollRequest(master, integritySet, subscriptionModel),
                rate.toNanos(),
                integrityPollTimer
            );

            context.getNodeContext()
                .getServer()
                .getScheduledExecutorService()
                .schedule(
                    () -> requestExecutor.execute(request),
                    rate.toMillis(),
                    TimeUnit.MILLISECONDS
                );

            integrityPollRequest = Optional.of(request);
        }
    }

    /**
     * Example: a device "Rtu1" with a 60000 ms interval gives "Rtu1.integrity-poll@60000ms". The
     * device-name prefix is what shutdown matches on when it removes the metric.
     */
    private String getTimerName(Duration rate) {
        String timerName = String.format("integrity-poll@%sms", rate.toMillis());
        return MetricRegistry.name(context.getDeviceName(), timerName);
    }

    /**
     * Runs an arbitrary master operation through requestExecutor. The returned future is the one
     * handed to the ProxyRequest together with the supplier.
     */
    public CompletableFuture<Dnp3Response> executeProxyRequest(
        Supplier<CompletableFuture<Dnp3Response>> function) {

        CompletableFuture<Dnp3Response> future = new CompletableFuture<>();
        requestExecutor.execute(new ProxyRequest(future, function));

        return future;
    }

    /**
     * Sorts items into three paths. Parsable DNP3 addresses go through the read optimizer.
     * Indicator addresses are batched into one ReadIndicatorsRequest. Anything else is set to BAD
     * at once.
     */
    public void readItems(List<? extends ReadItem> items) {
        var readItems = Lists.<Dnp3ReadItem>newArrayList();
        var indicators = Lists.<ReadItem>newArrayList();

        for (var item : items) {
            Optional<Dnp3Address> addressOpt = Dnp3Address.parse(item.getAddress());
            if (addressOpt.isPresent()) {
                readItems.add(new Dnp3ReadItemImpl(item, addressOpt.get()));
            } else {
                // The parsed indicator is not used here; the ReadIndicatorsRequest receives the
                // whole items.
                MetaAddress.parseIndicatorAddress(item.getAddress()).ifPresentOrElse(indicator -> {
                    indicators.add(item);
                }, () -> {
                    item.setValue(new DataValue(StatusCode.BAD));
                });
            }
        }

        var requests = readOptimizer.optimize(readItems);
        requests.forEach(requestExecutor::execute);

        if (!indicators.isEmpty()) {
            requestExecutor.execute(new ReadIndicatorsRequest(indicators, this));
        }
    }

    /**
     * Aliased addresses are first translated to their point address; an aliased folder or an
     * unknown alias keeps its original text and is parsed like any other address. Only group 10
     * goes to the binary optimizer and group 40 to the analog optimizer. Any other group, and any
     * unparsable address, is set to BAD and no request is sent for it.
     */
    public void writeItems(List<? extends WriteItem> items) {
        List<Dnp3WriteItem> binaryItems = Lists.newArrayList();
        List<Dnp3WriteItem> analogItems = Lists.newArrayList();

        for (var item : items) {
            String address = item.getAddress();

            if (isAliasedAddress(address)) {
                address = translateAliasedAddress(address).orElse(address);
            }

            Optional<Dnp3Address> addressOpt = Dnp3Address.parse(address);

            if (addressOpt.isPresent()) {
                Dnp3Address dnp3Address = addressOpt.get();

                if (isBinaryWrite(dnp3Address)) {
                    binaryItems.add(new Dnp3WriteItemImpl(item, dnp3Address));
                } else if (isAnalogWrite(dnp3Address)) {
                    analogItems.add(new Dnp3WriteItemImpl(item, dnp3Address));
                } else {
                    item.setWriteStatus(StatusCode.BAD);
                }
            } else {
                item.setWriteStatus(StatusCode.BAD);
            }
        }

        List<RequestExecutor.Request> requests = Lists.newArrayList();

        requests.addAll(writeOptimizer.optimizeBinary(binaryItems));
        requests.addAll(writeOptimizer.optimizeAnalog(analogItems));

        requests.forEach(requestExecutor::execute);
    }

    /**
     * Group 10 items are the ones handed to optimizeBinary.
     */
    private boolean isBinaryWrite(Dnp3Address address) {
        int group = address.getGroup();
        return group == 10;
    }

    /**
     * Group 40 items are the ones handed to optimizeAnalog.
     */
    private boolean isAnalogWrite(Dnp3Address address) {
        int group = address.getGroup();
        return group == 40;
    }

    /**
     * Answers synchronously with a new random continuation id and GOOD status. A blank start lists
     * the roots, with Aliased Points only when the map has entries. Points lists the type folders,
     * and each type folder lists one address per point. Internal Indicators lists entries of the
     * form "Internal Indicators:<iin>". An aliased folder lists its children. Any other address
     * gets an empty list.
     */
    public void browse(BrowseOperation browseOperation) {
        List<String> children = Lists.newArrayList();
        String startingAddress = browseOperation.getStartingAddress();

        if (StringUtils.isBlank(startingAddress)) {
            children.add(POINTS_ROOT);
            children.add(INDICATORS_ROOT);
            if (!aliasedPoints.isEmpty()) {
                children.add(ALIASED_ROOT);
            }
        } else if (POINTS_ROOT.equals(startingAddress)) {
            // A type folder is listed only when some point in integritySet has that type, so an
            // empty integritySet leaves Points without children.
            children.addAll(POINT_TYPE_ADDRESSES.stream()
                .filter(staticAddress -> integritySet.stream()
                    .anyMatch(indexedPoint -> indexedPoint.getPointType().equals(Dnp3OpcMap.getPointType(staticAddress))))
                .collect(Collectors.toList()));
        } else if (INDICATORS_ROOT.equals(startingAddress)) {
            MetaAddress.IIN_ADDRESSES.forEach(address -> children.add(String.format("%s:%s", INDICATORS_ROOT, address)));
        } else if (POINT_TYPE_ADDRESSES.contains(startingAddress)) {
            // Dnp3OpcMap.getPointType turns the folder name back into the PointType used to filter
            // integritySet.
            PointType type = Dnp3OpcMap.getPointType(startingAddress);
            List<IndexedPoint> points = integritySet.stream()
                .filter(indexedPoint -> indexedPoint.getPointType().equals(type))
                .collect(Collectors.toList());

            points.forEach(p -> {
                String pointTypeName = getPointTypeName(p.getPointType());
                // Example: an ANALOG_INPUT point at index 7, with a FLOAT default, gives
                // "AnalogInput:7:g<group>v5i7", where the group comes from
                // Dnp3OpcMap.getDefaultGroup.
                String address = String.format("%s:%d:g%dv%di%d", pointTypeName, p.getPointIndex(),
                    Dnp3OpcMap.getDefaultGroup(pointTypeName),
                    getDefaultVariation(p.getPointType()), p.getPointIndex());
                children.add(address);
            });
        } else if (StringUtils.startsWith(startingAddress, ALIASED_ROOT)) {
            // Only folders have children to browse

            if (aliasedPoints.exists(startingAddress) && aliasedPoints.isFolderPath(startingAddress)) {
                // Only existing folder paths have children. Point children are shown with their
                // point address appended after a colon, and buildNode and aliasedPointExists strip
                // that part with ALIASED_PATH_REGEX when it has the suffix form.
                children.addAll(aliasedPoints.getChildPaths(startingAddress).stream().map(childPath -> {
                    if (aliasedPoints.isFolderPath(childPath)) {
                        return childPath;
                    } else {
                        return String.format(
                            "%s:%s",
                            childPath,
                            aliasedPoints.getPoint(childPath).get().getAddress()
                        );
                    }
                }).collect(Collectors.toList()));
            }
        }

        browseOperation.browseDone(StatusCode.GOOD, children, UUID.randomUUID());
    }

    /**
     * Checks the address forms in order: static folders, aliased paths, indicator addresses, then
     * plain DNP3 addresses. An unparsable indicator or point address, or one with an unknown type,
     * throws AddressNotFoundException. An aliased path that is unknown, or whose point address
     * does not parse, adds no node and throws nothing.
     */
    @Override
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {
        String browseName = "";
        String displayName = "";
        String description = "";
        UByte accessLevel = null;
        OpcUaDataType dataType = null;
        boolean foundFolder = false;
        boolean foundVar = false;

        if (isStaticFolderAddress(address)) {
            browseName = address;
            displayName = address;
            foundFolder = true;

        } else if (isAliasedAddress(address)) {
            Matcher matcher = ALIASED_PATH_REGEX.matcher(address);

            // Example: "Aliased Points:Pump:g30v5i3" becomes "Aliased Points:Pump"; an address
            // without the suffix is used unchanged.
            String aliasedPath = matcher.matches() ? matcher.group(1) : address;

            if (aliasedPoints.exists(aliasedPath)) {
                if (aliasedPoints.isFolderPath(aliasedPath)) {
                    displayName = browseName = aliasedPoints.getBrowseName(aliasedPath);
                    foundFolder = true;
                } else if (aliasedPoints.isPointPath(aliasedPath)) {
                    AliasedPoint point = aliasedPoints.getPoint(aliasedPath).get();
                    Optional<Dnp3Address> addressOpt = Dnp3Address.parse(point.getAddress());

                    if (addressOpt.isPresent()) {
                        // The type comes from the group of the aliased point's own address, not
                        // from the aliased path.
                        PointType pointType = Dnp3OpcMap.getPointType(addressOpt.get().getGroup());
                        if (pointType == null) {
                            throw new AddressNotFoundException("Type for '" + point.getAddress() + "' not found at node creation for aliased point");
                        }

                        String pointTypeName = getPointTypeName(pointType);
                        dataType = Dnp3OpcMap.getDataType(pointType, addressOpt.get().getVariation())
                            .orElseThrow(() -> new AddressNotFoundException("Data Type not found for conversion: " + pointTypeName));
                        displayName = browseName = point.getDisplayName();
                        description = point.getDesc().orElse("");

                        accessLevel = Dnp3OpcMap.getAccessLevel(pointType);

                        foundVar = true;
                    }
                }
            }

        } else if (StringUtils.startsWith(address, INDICATORS_ROOT)) {
            // Indicator variables are always read-only Booleans. Their name is the indicator name,
            // reformatted by prettyPrintEnum.
            Optional<String> iinAddressOpt = MetaAddress.parseIndicatorAddress(address);

            if (!iinAddressOpt.isPresent()) {
                throw new AddressNotFoundException("Error parsing '" + address + "' at node creation for internal indicator");
            }

            dataType = OpcUaDataType.Boolean;
            // Example: an indicator name "DEVICE_RESTART" displays as "Device Restart".
            displayName = browseName = prettyPrintEnum(MetaAddress.getIndicatorName(iinAddressOpt.get()).get());
            accessLevel = AccessLevel.toValue(AccessLevel.READ_ONLY);
            foundVar = true;

        } else {
            Optional<Dnp3Address> addressOpt = Dnp3Address.parse(address);
            if (!addressOpt.isPresent()) {
                throw new AddressNotFoundException("Type '" + address + "' not found for node creation");
            }

            PointType pointType = Dnp3OpcMap.getPointType(addressOpt.get().getGroup());
            if (pointType == null) {
                throw new AddressNotFoundException("Type for '" + address + "' not found at node creation");
            }

            String pointTypeName = getPointTypeName(pointType);

            dataType = Dnp3OpcMap.getDataType(pointType, addressOpt.get().getVariation())
                .orElseThrow(() -> new AddressNotFoundException("Data Type not found for conversion: " + pointTypeName));
            // The index is padded to at least three digits: an AnalogInput at index 7 gives
            // "AnalogInput:007", while index 1234 prints in full.
            displayName = browseName =
                String.format("%s:%03d", pointTypeName, addressOpt.get().getIndex());

            accessLevel = Dnp3OpcMap.getAccessLevel(pointType);
            foundVar = true;
        }

        // Both kinds of node use namespace index 1 for the browse name. Every added node is
        // recorded in uaNodeMap for removal at shutdown.
        if (foundFolder) {
            UaObjectNode node =
                UaObjectNode.builder(context.getNodeContext())
                    .setNodeId(nodeId)
                    .setBrowseName(new QualifiedName(1, browseName))
                    .setDisplayName(LocalizedText.english(displayName))
                    .setTypeDefinition(NodeIds.BaseObjectType)
                    .build();

            // Folder nodes carry no access level or data type; those two values stay null on this
            // path.
            nodeManager.addNode(node);
            uaNodeMap.put(node.getNodeId(), node);

        } else if (foundVar) {
            UaVariableNode node =
                UaVariableNode.builder(context.getNodeContext())
                    .setNodeId(nodeId)
                    .setBrowseName(new QualifiedName(1, browseName))
                    .setDisplayName(LocalizedText.english(displayName))
                    .setDescription(LocalizedText.english(description))
                    .setTypeDefinition(NodeIds.BaseDataVariableType)
                    .setAccessLevel(accessLevel)
                    .setUserAccessLevel(accessLevel)
                    .setDataType(dataType.getNodeId())
                    .build();

            nodeManager.addNode(node);
            uaNodeMap.put(node.getNodeId(), node);
        }
    }

    /**
     * These exact names become folder nodes whose browse name and display name are the address
     * itself.
     */
    private boolean isStaticFolderAddress(String address) {
        return POINTS_ROOT.equals(address) || ALIASED_ROOT.equals(address) || INDICATORS_ROOT.equals(address) ||
            POINT_TYPE_ADDRESSES.contains(address);
    }

    /**
     * This is a plain prefix test, so any address beginning with "Aliased Points" counts,
     * including the root itself.
     */
    public boolean isAliasedAddress(String address) {
        return StringUtils.startsWith(address, ALIASED_ROOT);
    }

    /**
     * Strips the suffix the same way buildNode does, so a suffixed address and the bare path both
     * resolve.
     */
    public boolean aliasedPointExists(String address) {
        Matcher matcher = ALIASED_PATH_REGEX.matcher(address);

        String aliasedPath = matcher.matches() ? matcher.group(1) : address;

        return aliasedPoints.exists(aliasedPath);
    }

    /**
     * Only an exact point path translates. Folder paths and suffixed addresses give empty, and
     * writeItems then keeps the original text.
     */
    public Optional<String> translateAliasedAddress(String address) {
        if (aliasedPoints.exists(address) && aliasedPoints.isPointPath(address)) {
            return Optional.of(aliasedPoints.getPoint(address).get().getAddress());
        }

        return Optional.empty();
    }

    /**
     * Example: ANALOG_INPUT becomes "Analog Input" and then "AnalogInput", which is the form used
     * in browse addresses and display names.
     */
    private static String getPointTypeName(PointType pointType) {
        return WordUtils.capitalizeFully(pointType.name().replace("_", " ")).replace(" ", "");
    }

    /**
     * Unlike getPointTypeName, this keeps the spaces: "NEED_TIME" becomes "Need Time".
     */
    private static String prettyPrintEnum(String str) {
        return WordUtils.capitalizeFully(str.replace("_", " "));
    }

    @Override
    public String getDriverStatus() {
        return master.getStatus();
    }

    public Dnp3EventProcessor getEventProcessor() {
        return eventProcessor;
    }

    /**
     * Removes everything the constructor and connectMaster set up. That covers the model listener,
     * the subscription model, the redundancy listener, the integrity poll, the hook registration,
     * the device metrics, the indicator listener, the sync loop, the created nodes and the event
     * processor. A disconnect is then started.
     */
    @Override
    public void shutdown() {
        logger.debug("Shutting down Dnp3 driver...");

        context.getSubscriptionModel().removeModelChangeListener(modelChangeListener);

        Dnp3SubscriptionModel model = subscriptionModel.get();

        if (model != null) {
            model.shutdown();
            master.getDataManager().removeListener(model);
        }

        context.getGatewayContext().getRedundancyManager().removeRedundancyStateListener(redundancyListener);

        logger.debug("Canceling integrity poll request on shutdown.");

        integrityPollRequest.ifPresent(RequestExecutor.ScheduledRequest::cancel);
        integrityPollRequest = Optional.empty();

        Dnp3GatewayHook.get().removeDriverInstance(this);

        // Removes every metric whose name starts with the device name, including the integrity
        // poll timer named by getTimerName.
        Dnp3GatewayHook.METRIC_REGISTRY
            .removeMatching(
                (name, metric) -> name.startsWith(context.getDeviceName())
            );

        master.removeIndicatorListener(iinListener);
        ScheduledFuture<?> future = syncFuture.getAndSet(null);

        if (future != null) {
            future.cancel(false);
        }

        lastSyncThrowable = null;
        syncState.set(SyncState.NOT_SYNCHRONIZED);

        logger.debug("Clearing nodes on shutdown.");
        uaNodeMap.forEach(
            (id, node) -> {
                nodeManager.removeNode(id);
            }
        );

        // Nodes are removed from the node manager first, then the map is cleared, so no recorded
        // node is left in the address space.
        uaNodeMap.clear();

        eventProcessor.shutdown();

        try {
            logger.debug("Disconnecting dnp3 master...");
            master.disconnect().whenComplete((m, e) ->
                logger.debugf("Device %s: Disconnected", getDeviceName()));

            // Blocks the calling thread for 500 ms after the asynchronous disconnect is requested.
            // An interrupt during the sleep is caught and logged.
            Thread.sleep(500);
        }  catch (Exception t) {
            logger.error("Error disconnecting dnp3 master on shutdown: ", t);
        }
    }

    public void setAliasedPoints(AliasedPointsMap aliasedPoints) {
        this.aliasedPoints = aliasedPoints;
    }

    public List<AliasedPoint> getAliasedPoints() {
        return aliasedPoints.getPoints();
    }

    public Dnp3Master getMaster() {
        return master;
    }

    public Set<IndexedPoint> getIntegritySet() {
        return integritySet;
    }

    public Set<InternalIndicator> getInternalIndicators() {
        return internalIndicators;
    }

    /**
     * Maps the configured default encoding of each point type to a variation number for browse
     * addresses. An unmatched setting or type gives 0, and octet strings always give 0xff. The
     * same setting can give different numbers for different types: FLOAT gives 5 for ANALOG_INPUT,
     * 7 for FROZEN_ANALOG_INPUT and 3 for ANALOG_OUTPUT.
     */
    private int getDefaultVariation(PointType type) {
        switch (type) {
            case BINARY_OUTPUT:
                switch (config.defaults().binaryOutput()) {
                    case PACKED: return 1;
                    case WITH_FLAGS: return 2;
                    default: return 0;
                }
            case SINGLE_BIT_BINARY_INPUT:
                switch (config.defaults().binaryInput()) {
                    case PACKED: return 1;
                    case WITH_FLAGS: return 2;
                    default: return 0;
                }
            case DOUBLE_BIT_BINARY_INPUT:
                switch (config.defaults().doubleBitBinaryInput()) {
                    case PACKED: return 1;
                    case WITH_FLAGS: return 2;
                    default: return 0;
                }
            case ANALOG_INPUT:
                switch (config.defaults().analogInput()) {
                    case SHORT: return 2;
                    case FLOAT: return 5;
                    case DOUBLE: return 6;
                    case INTEGER: return 1;
                    default: return 0;
                }
            case FROZEN_ANALOG_INPUT:
                switch (config.defaults().frozenAnalogInput()) {
                    case SHORT: return 2;
                    case FLOAT: return 7;
                    case DOUBLE: return 8;
                    case INTEGER: return 1;
                    default: return 0;
                }
            case ANALOG_OUTPUT:
                switch (config.defaults().analogOutput()) {
                    case SHORT: return 2;
                    case FLOAT: return 3;
                    case DOUBLE: return 4;
                    case INTEGER: return 1;
                    default: return 0;
                }
            case COUNTER:
                switch (config.defaults().counter()) {
                    case SHORT: return 2;
                    case INTEGER: return 1;
                    default: return 0;
                }
            case FROZEN_COUNTER:
                switch (config.defaults().frozenCounter()) {
                    case SHORT: return 2;
                    case INTEGER: return 1;
                    default: return 0;
                }

            case OCTET_STRING: return 0xff;
            default: return 0;
        }
    }

    @Override
    public void onConnect() {}

    @Override
    public void onConnectError(Throwable error) {}

    /**
     * If the link closes before any synchronization has succeeded, a full disconnectMaster and
     * connectMaster cycle restarts the listeners and the sync loop. Otherwise only the connection
     * is reopened, and the sync state, listeners and subscription model are kept.
     */
    @Override
    public void onClosedWhileConnected() {
        logger.debug("Resetting connection.");

        // SYNCHRONIZING takes the else branch, so an attempt in flight is not restarted by this
        // reset.
        if (syncState.get() == SyncState.NOT_SYNCHRONIZED) {
            disconnectMaster();
            connectMaster();
        } else {

            master.disconnect()
                .thenCompose(d -> master.connect())
                .whenComplete((master, ex) -> {
                    if (ex == null) {
                        logger.debug("Successfully reset connection.");
                    } else {
                        logger.error("Failed to reset connection.", ex);
                    }
                });
        }
    }

    /**
     * Forwards subscription item changes to the current model while holding a fair lock shared
     * with setupSubscriptionModel. Items that arrive while no model exists are dropped here, but
     * they are replayed when setupSubscriptionModel runs.
     */
    private class Dnp3ModelChangeListener implements DriverSubscriptionModel.ModelChangeListener {

        /**
         * Fairness grants the lock to the longest-waiting thread first, so additions and removals
         * reach the model in the order the threads queued for it.
         */
        private final ReentrantLock lock = new ReentrantLock(true); // fair

        @Override
        public void itemsAdded(List<? extends SubscriptionItem> items) {
            try {
                lock.lock();

                Dnp3SubscriptionModel model = subscriptionModel.get();

                if (model != null) {
                    model.onItemsCreated(items);
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void itemsRemoved(List<? extends SubscriptionItem> items) {
            try {
                lock.lock();

                Dnp3SubscriptionModel model = subscriptionModel.get();

                if (model != null) {
                    model.onItemsDeleted(items);
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
