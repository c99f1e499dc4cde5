/*
 * Adapts a device protocol to the gateway: reads, writes, browses and subscriptions become
 * `Request<M>` objects posted to a `BasicRequestCycle`, and replies come back through
 * `messageArrived`. Subscription changes from the subscription model pass through a batching
 * transaction processor into `RequestSchedule`, which turns the wanted items into a set of
 * per-rate `ScheduledRequest`s and diffs it against the running set. A small state machine, with
 * one connect permit, drives connect, disconnect and reconnect, and it honours the redundancy
 * activity level. Diagnostic "meta" tags live in a `TagTree` under the `_Meta:` prefix and are
 * mirrored as OPC UA nodes. The constructor wires metrics, listeners and meta tags; `startup()`
 * must then run before any request is posted, because the request cycle does not exist until it
 * does.
 */
package com.garvozo.xopc.driver.api;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingGroup;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.xopc.driver.api.items.DriverItem;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.driver.api.requests.TimedRequest;
import com.garvozo.xopc.driver.api.tags.DriverTag;
import com.garvozo.xopc.driver.api.tags.DriverTagManager;
import com.garvozo.xopc.driver.api.tags.DynamicDriverTag;
import com.garvozo.xopc.driver.api.tags.StaticDriverTag;
import com.garvozo.xopc.driver.api.tags.WritableDriverTag;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.driver.util.BrowseOperationIntercept;
import com.garvozo.xopc.driver.util.TagTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.server.NodeManager;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;

import static java.lang.String.format;

/**
 * This is an Abstract class implementing a lot of the {@link Driver} interface.
 * Protocol modules extending this class will fit into the gateway assuming
 * they implement all methods without not implemented exceptions
 * <p>
 * This class handles submitting requests through the request cycle class,
 * normal reads and writes, browsing, and some other handling of requests.
 *
 * @param <M> Message type exchanged with the device. Each driver implements their own
 */
@SuppressWarnings("unused")
public abstract class AbstractDriver<M> implements Driver, DriverTagManager {

    /**
     * Milliseconds between `MetaTagUpdater` runs, used both as the initial delay and as the fixed
     * delay.
     */
    private static final int META_TAG_UPDATE_RATE = 250;

    /**
     * Shared status returned to write items, and to browses, when the driver is not Connected or
     * the subclass builds no request.
     */
    private static final StatusCode NOT_CONNECTED_STATUS = new StatusCode(StatusCodes.Bad_NotConnected);
    /**
     * Shared value for read items that cannot be sent, for the same reasons as
     * `NOT_CONNECTED_STATUS`.
     */
    private static final DataValue NOT_CONNECTED_VALUE = new DataValue(NOT_CONNECTED_STATUS);

    /**
     * Incremented once per subscription transaction in `alterSubscriptions`, so transactions carry
     * increasing numbers starting at 1.
     */
    private final AtomicLong transactionSequence = new AtomicLong();
    /**
     * Guards `state`. Every read goes through `getDriverState` and every write through `setState`.
     */
    private final Object stateLock = new Object();

    /**
     * Starts Disconnected. Becomes Connected in `notifyConnectSucceeded`, Disconnected in the
     * failure, lost and disconnect callbacks, and Terminated at the end of `shutdown()`.
     */
    private DriverState state = DriverState.Disconnected;
    /**
     * Set first thing in `shutdown()`; the notify callbacks check it so that late callbacks
     * neither change state nor schedule reconnects.
     */
    private volatile boolean shutdown = false;

    private String deviceName;
    private DriverContext driverContext;

    /**
     * Guards `browseGuid` so that `nextGuid` and `currentGuid` see a consistent value across
     * threads.
     */
    private final Object guidLock = new Object();
    /**
     * Replaced with a fresh random UUID whenever the meta-tag tree changes. The constructor sets
     * it before any browse can happen.
     */
    private UUID browseGuid = null;

    /**
     * Concurrency copied into every request cycle this class creates. A change is also pushed
     * straight into the current cycle.
     */
    private int concurrentRequests = 1;
    /**
     * Handle of the running `Resubscriber`. It is cancelled before a new one is scheduled, when
     * the resubscriber finishes, and on shutdown.
     */
    private volatile ScheduledFuture<?> resubscribeFuture;
    private volatile ScheduledFuture<?> metaTagUpdater;
    /**
     * Null until `startup()` runs. `createNewRequestCycle` replaces it after every disconnect.
     */
    private volatile BasicRequestCycle<M> requestCycle;

    /**
     * Receives subscription changes from the transaction processor and owns the current set of
     * scheduled requests.
     */
    private volatile RequestSchedule requestSchedule;
    /**
     * The batching processor built in the constructor, which wraps a `BasicTransactionProcessor`.
     */
    private volatile TransactionProcessor transactionProcessor;

    /**
     * Kept so that `shutdown()` can unregister the same listener instance.
     */
    private volatile RedundancyStateListener redundancyListener;
    /**
     * Last activity level seen. While it is Cold, `scheduleCallToConnect` does nothing.
     */
    private volatile ActivityLevel redundancyActivityLevel;
    /**
     * One instance for the driver's life, so `shutdown()` can remove exactly the listener that the
     * constructor added.
     */
    private final SubscriptionModelChangeListener modelChangeListener = new SubscriptionModelChangeListener();

    // diagnostics and metrics
    private final MetricRegistry metricRegistry;
    /**
     * Serialises updates to `diagnosticsContext` between `RequestSchedule` and
     * `RequestHealthMonitor`, which run on different threads.
     */
    private final Object healthMonitorLock = new Object();
    /**
     * Passed to every request cycle this class creates, so request statistics carry over from one
     * cycle to the next after reconnects.
     */
    private final RequestHealth requestHealth = new RequestHealth(this);

    /**
     * The diagnostics categories and properties updated by `RequestSchedule` and
     * `RequestHealthMonitor`.
     */
    protected DriverDiagnosticsImpl diagnosticsContext;

    /**
     * Reports `transactionProcessor.getItemCount()` each time it is sampled.
     */
    private final Gauge<Integer> itemCountGauge;
    /**
     * Reports the sum of the per-rate scheduled request counts each time it is sampled.
     */
    private final Gauge<Integer> requestCountGauge;
    /**
     * Times ad hoc reads, writes and browses, which are wrapped in a `TimedRequest` before
     * posting.
     */
    private final Timer unscheduledRequestTimer;

    protected LoggerEx log;
    /**
     * Two-thread pool shared by the meta-tag updater, the resubscriber, the delayed connect task
     * and the batching transaction processor.
     */
    protected ScheduledExecutorService executor;

    protected final UaNodeContext nodeContext;
    protected final NodeManager<UaNode> nodeManager;


    /**
     * The order of steps matters: the logger, metrics and executor are created first, and they
     * feed the schedule and the transaction processor. The meta tags come after that, so
     * `addDriverTag` can use the node manager. Listeners are registered last, once every field
     * they use is set.
     */
    public AbstractDriver(DriverContext driverContext) {
        this.driverContext = driverContext;
        this.deviceName = driverContext.getDeviceName();
        this.nodeContext = driverContext.getNodeContext();
        this.nodeManager = nodeContext.getNodeManager();

        // Adds the device name to the logging MDC, so every line logged by this driver and its
        // sub-loggers carries it.
        log = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceName)
            .build(String.format("drivers.%s", getClass().getSimpleName()));


        // All metric names begin with "drivers.<device>", which is the prefix `shutdown()` uses to
        // remove them again.
        metricRegistry = driverContext.getGatewayContext().getMetricRegistry();
        // The lambda reads `transactionProcessor` each time the gauge is sampled, not when it is
        // registered.
        itemCountGauge = () -> transactionProcessor.getItemCount();
        // With device "Plc1" this registers "drivers.Plc1.item-count".
        metricRegistry.register(format("drivers.%s.item-count", deviceName), itemCountGauge);

        // Like the item gauge, this reads `requestSchedule` lazily, each time it is sampled.
        requestCountGauge = () -> requestSchedule.getRequestCount();
        metricRegistry.register(format("drivers.%s.request-count", deviceName), requestCountGauge);

        // `timer()` returns the existing timer when one is already registered under that name.
        unscheduledRequestTimer = metricRegistry.timer(format("drivers.%s.unscheduled-requests", deviceName));

        diagnosticsContext = new DriverDiagnosticsImpl(deviceName, log);

        // For a class named "FooDriver" and device "Plc1" the threads are named
        // "drivers-foodriver-Plc1".
        String threadName = String.format("drivers-%s-%s", getClass().getSimpleName().toLowerCase(), deviceName);

        executor = Executors.newScheduledThreadPool(2, TPC.newThreadFactory(threadName, "OPC"));
        requestSchedule = new RequestSchedule();

        // `RequestHealthMonitor` refreshes the request-cycle diagnostics every 10 seconds until
        // `shutdown()` unregisters it.
        driverContext.getGatewayContext().getExecutionManager()
            .register(deviceName, "RequestHealthMonitor", new RequestHealthMonitor(), 10, TimeUnit.SECONDS);

        // The subscription change callback of the transaction processor IS RequestSchedule.
        TransactionProcessor model = new BasicTransactionProcessor(driverContext, requestSchedule, log.createSubLogger(BasicTransactionProcessor.class));

        // Batch transactions before handing them to the processor.
        TransactionProcessor batchingTransactionProcessor = new BatchingTransactionProcessor(log, model, executor);

        // All subscription transactions go through the batching layer, so closely spaced changes
        // reach `RequestSchedule.subscriptionChanged` as batches.
        transactionProcessor = batchingTransactionProcessor;

        // Makes sure a browse GUID exists even before any meta tag is added.
        nextGuid();

        // A dynamic tag computes its value on each read, so this one always reports the current
        // state.
        addDriverTag(new DynamicDriverTag("[Diagnostics]/Connection State", OpcUaDataType.String) {
            public DataValue getValue() {
                return new DataValue(new Variant(getDriverState().toString()));
            }
        });
        addDriverTag(new DynamicDriverTag("[Diagnostics]/Is Connected", OpcUaDataType.Boolean) {
            public DataValue getValue() {
                return new DataValue(new Variant(getDriverState() == DriverState.Connected));
            }
        });

        // A static tag holds a fixed value; the device name does not change for this instance.
        addDriverTag(new StaticDriverTag("[Diagnostics]/Device Name", OpcUaDataType.String, new DataValue(new Variant(deviceName))));

        // add RequestStats meta tags
        for (RequestStats requestStats : RequestStats.values()) {
            addDriverTag(new RequestStatsMetaTag(requestStats));
        }

        // Pushes fresh meta-tag values to subscribed meta items every 250 ms, because meta items
        // never go through the request schedule.
        metaTagUpdater = executor.scheduleWithFixedDelay(new MetaTagUpdater(), META_TAG_UPDATE_RATE, META_TAG_UPDATE_RATE, TimeUnit.MILLISECONDS);

        // From here on, items added to or removed from the subscription model become subscription
        // transactions.
        driverContext.getSubscriptionModel().addModelChangeListener(modelChangeListener);

        RedundancyManager redundancyManager = driverContext.getGatewayContext().getRedundancyManager();

        // Reads the level before the listener is registered, so `startup()` can decide whether to
        // connect.
        redundancyActivityLevel = redundancyManager.getCurrentState().getActivityLevel();

        // Acts only when the level actually changes. Going to Cold calls `disconnect()`. Any other
        // new level schedules a connect, unless the driver is already Connecting or Connected.
        redundancyListener = new RedundancyStateListener() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                ActivityLevel prevLevel = redundancyActivityLevel;

                redundancyActivityLevel = newState.getActivityLevel();

                log.debug(String.format("Redundancy ActivityLevel change: %s -> %s", prevLevel, redundancyActivityLevel));

                if (redundancyActivityLevel != prevLevel) {
                    if (redundancyActivityLevel == ActivityLevel.Cold) {
                        disconnect();
                    } else {
                        DriverState driverState = getDriverState();

                        if (driverState != DriverState.Connecting && driverState != DriverState.Connected) {
                            log.info(String.format("Redundancy ActivityLevel changed from %s -> %s, scheduling a connect.", prevLevel, redundancyActivityLevel));
                            scheduleCallToConnect();
                        }
                    }
                }
            }

            @Override
            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {}
        };

        redundancyManager.addRedundancyStateListener(redundancyListener);
    }

    /**
     * Hint to the driver that it can "startup" its request scheduling if it needs to
     * and whatever.
     * <p>
     * The request cycle MUST be started before the connection
     * to the device the driver is configured for gets initiated.
     */
    public final void startup() {
        // The request cycle is built here and not in the constructor, so `postRequest` and
        // `messageArrived` need `startup()` to have run first. The cycle uses the current
        // concurrency and the shared `requestHealth`.
        requestCycle = new BasicRequestCycle<>(deviceName, log, executor, getDiagnosticsBus().orElse(null));
        requestCycle.setRequestHealth(requestHealth);
        requestCycle.setConcurrency(concurrentRequests);
        requestCycle.startup();

        // On a Cold redundancy node the connect is deferred until the listener sees the level
        // change.
        if (redundancyActivityLevel != ActivityLevel.Cold)
            scheduleCallToConnect();
    }

    /**
     * The default is empty. When a subclass returns a bus, ad hoc requests are wrapped in
     * `AdhocRequest` for timing, and each schedule rebuild publishes its sampling groups.
     */
    protected Optional<SamplingDiagnosticsBus> getDiagnosticsBus() {
        return Optional.empty();
    }


    /**
     * Copies live tag values into the subscribed meta items. It holds `metaTagsLock`, the same
     * lock `subscriptionChanged` uses when it replaces `metaTagItems`. Items whose address has no
     * tag are left unchanged.
     */
    class MetaTagUpdater implements Runnable {

        public void run() {
            synchronized (metaTagsLock) {

                for (AggregateSubscriptionItem item : metaTagItems) {
                String address = item.getAddress();

                TagTree.TagTreeNode<DriverTag> node = metaTagTree.findTag(address);
                if (node != null) {
                    DriverTag tag = node.getTag();
                    if (tag != null) {
                        item.setValue(tag.getValue());
                    }
                }
                }
            }
        }
    }

    /**
     * Turns subscription-model callbacks into subscription transactions. An added batch becomes a
     * transaction with an empty remove list, and the reverse for removals.
     */
    class SubscriptionModelChangeListener implements DriverSubscriptionModel.ModelChangeListener {

        @Override
        public void itemsAdded(List<? extends SubscriptionItem> added) {
            alterSubscriptions(added, Collections.emptyList());
        }

        @Override
        public void itemsRemoved(List<? extends SubscriptionItem> removed) {
            alterSubscriptions(Collections.emptyList(), removed);
        }

        /**
         * Synchronised on the listener, so sequence numbers are drawn and transactions handed over
         * in the same order. `Resubscriber` also calls this method, so its transactions share the
         * same ordering.
         */
        private synchronized void alterSubscriptions(
                List<? extends SubscriptionItem> subscribe,
                List<? extends SubscriptionItem> unsubscribe
        ) {

            long sequence = transactionSequence.incrementAndGet();

            BasicTransactionProcessor.SubscriptionTransaction transaction =
                new BasicTransactionProcessor.SubscriptionTransaction(subscribe, unsubscribe, sequence);

            transactionProcessor.processTransactions(Lists.newArrayList(transaction));
        }
    }


    //region Reads and Writes

    @Override
    public void readItems(List<? extends ReadItem> items) {
        // Splits the items on the meta prefix. For example, "_Meta:[Diagnostics]/Is Connected" is
        // answered locally, while any other address goes to the device.
        List<ReadItem> metaTagItems = new ArrayList<>();
        List<ReadItem> driverItems = new ArrayList<>();
        for (ReadItem item : items) {
            if (item.getAddress().startsWith(getDriverTagAddressPrefix())) {
                metaTagItems.add(item);
            }
            else {
                driverItems.add(item);
            }
        }

        this.readItems(metaTagItems, driverItems);
    }

    /**
     * Meta items are answered synchronously whatever the connection state. Device items are sent
     * only while Connected; otherwise each one gets `NOT_CONNECTED_VALUE` at once.
     */
    private void readItems(List<ReadItem> metaTagItems, List<ReadItem> driverItems) {
        for (ReadItem metaTagItem : metaTagItems) {
            TagTree.TagTreeNode<DriverTag> node = metaTagTree.findTag(metaTagItem.getAddress());
            if (node != null) {
                DriverTag tag = node.getTag();
                if (tag != null) {
                    metaTagItem.setValue(tag.getValue());
                } else {
                    // The address matched a folder node in the tree, not a tag.
                    metaTagItem.setValue(new DataValue(StatusCodes.Bad_NodeIdUnknown));
                }
            } else {
                metaTagItem.setValue(new DataValue(StatusCodes.Bad_NodeIdUnknown));
            }
        }

        if (getDriverState() == DriverState.Connected) {
            // Collapses duplicate addresses first, so each address is read once and the result is
            // fanned out to every item that asked for it.
            List<AggregateReadItem> toOptimize = aggregateReads(driverItems);

            List<List<? extends ReadItem>> optimized = optimizeRead(toOptimize);

            log.debug(String.format("Optimized %s items into %s read requests.", toOptimize.size(), optimized.size()));

            for (List<? extends ReadItem> sub : optimized) {
                Request<M> readRequest = createReadRequest(sub);

                if (readRequest != null) {
                    // Wrap in AdhocRequest for diagnostics gathering.
                    Request<M> request = getDiagnosticsBus()
                            .<Request<M>>map(diagnosticsBus -> new AdhocRequest<>(readRequest, diagnosticsBus))
                            .orElse(readRequest);

                    // A delay of 0 asks the cycle to send as soon as it can. The `TimedRequest`
                    // records the time against the unscheduled-request timer.
                    postRequest(new TimedRequest<>(request, unscheduledRequestTimer), 0);
                } else {
                    // A null request is treated like a lost connection for every item in that
                    // group.
                    sub.forEach(item -> item.setValue(NOT_CONNECTED_VALUE));
                }
            }
        } else {
            driverItems.forEach(item -> item.setValue(NOT_CONNECTED_VALUE));
        }
    }

    /**
     * Groups items by exact address. For example, two items at "40001" and one at "40002" give two
     * aggregates, the first holding both items. The output follows the `HashMap` order, not the
     * input order.
     */
    private List<AggregateReadItem> aggregateReads(List<? extends ReadItem> items) {
        Map<String, AggregateReadItem> aggregates = new HashMap<>();

        for (ReadItem item : items) {
            String address = item.getAddress();
            AggregateReadItem aggregate = aggregates.get(address);

            if (aggregate == null) {
                aggregates.put(address, new AggregateReadItem(item));
            } else {
                aggregate.addItem(item);
            }
        }

        return new ArrayList<>(aggregates.values());
    }

    /**
     * Routes on the meta prefix the same way `readItems` does.
     */
    @Override
    public void writeItems(List<? extends WriteItem> items) {
        List<WriteItem> metaTagItems = new ArrayList<>();
        List<WriteItem> driverItems = new ArrayList<>();
        for (WriteItem item : items) {
            if (item.getAddress().startsWith(getDriverTagAddressPrefix())) {
                metaTagItems.add(item);
            }
            else {
                driverItems.add(item);
            }
        }

        this.writeItems(metaTagItems, driverItems);
    }

    /**
     * Meta writes succeed only on a `WritableDriverTag`, which returns its own status. A folder, a
     * read-only tag or an unknown address gets `BAD`. Device writes are sent only while Connected.
     */
    private void writeItems(List<WriteItem> metaTagItems, List<WriteItem> driverItems) {
        for (WriteItem metaTagItem : metaTagItems) {

            TagTree.TagTreeNode<DriverTag> node = metaTagTree.findTag(metaTagItem.getAddress());
            if (node != null) {
                DriverTag tag = node.getTag();
                if (tag instanceof WritableDriverTag) {
                    // Wraps the item's write value in a `DataValue`, which is what `setValue`
                    // takes.
                    DataValue writeValue = new DataValue(metaTagItem.getWriteValue());
                    StatusCode status = ((WritableDriverTag)tag).setValue(writeValue);
                    metaTagItem.setWriteStatus(status);
                }
                else {
                    metaTagItem.setWriteStatus(StatusCode.BAD);
                }
            } else {
                metaTagItem.setWriteStatus(StatusCode.BAD);
            }
        }

        if (getDriverState() == DriverState.Connected) {
            // Unless a subclass overrides `optimizeWrite`, each write item becomes its own
            // request.
            List<List<? extends WriteItem>> optimized = optimizeWrite(driverItems);

            log.debugf("Optimized %s items into %s write requests.", driverItems.size(), optimized.size());

            for (List<? extends WriteItem> sub : optimized) {
                Request<M> writeRequest = createWriteRequest(sub);

                if (writeRequest != null) {
                    // Wrap in AdhocRequest for diagnostics gathering.
                    Request<M> request = getDiagnosticsBus()
                            .<Request<M>>map(diagnosticsBus -> new AdhocRequest<>(writeRequest, diagnosticsBus))
                            .orElse(writeRequest);

                    postRequest(new TimedRequest<>(request, unscheduledRequestTimer), 0);
                } else {
                    log.debugf("writeItems: request was null, count=%s\n", driverItems.size());
                    sub.forEach(item -> item.setWriteStatus(NOT_CONNECTED_STATUS));
                }
            }
        } else {
            driverItems.forEach(item -> item.setWriteStatus(NOT_CONNECTED_STATUS));
        }
    }

    @Override
    public void browse(BrowseOperation browseOp) {
        String startingAddress = browseOp.getStartingAddress();
        
        // Set once the wrapped `browseDone` has run, so the fallback answer below is not sent a
        // second time.
        AtomicBoolean interceptedBrowseDone = new AtomicBoolean(false);
        
        // Both null and "" count as the root.
        boolean browsingFromRoot = startingAddress == null || startingAddress.isEmpty();
        if (browsingFromRoot) {
            browseOp = new BrowseOperationIntercept(browseOp) {
                @Override
                protected String interceptGetStartingAddress() {
                    // The wrapper reports the wrapped operation's own starting address unchanged.
                    return browseOperation.getStartingAddress();
                }

                @Override
                protected void interceptBrowseDone(StatusCode status, List<String> children, UUID guid) {
                    // Copies the children so that the meta nodes can be appended without changing
                    // the caller's list.
                    List<String> modifiedChildren = new ArrayList<>(children);

                    Collection<TagTree.TagTreeNode<DriverTag>> childNodes = metaTagTree.getRoot().getChildren();
                    for (TagTree.TagTreeNode<DriverTag> childNode : childNodes) {
                        modifiedChildren.add(childNode.getAddress());
                    }

                    browseOperation.browseDone(status, modifiedChildren, guid);

                    interceptedBrowseDone.set(true);
                }
            };
        }

        // Replies at once with the current browse GUID. An unknown meta address still reports
        // `GOOD`, with no children.
        if (startingAddress != null && startingAddress.startsWith(getDriverTagAddressPrefix())) {
            List<String> children = new ArrayList<>();

            TagTree.TagTreeNode<DriverTag> tagNode = metaTagTree.findTag(startingAddress);
            if (tagNode != null) {
                Collection<TagTree.TagTreeNode<DriverTag>> childNodes = tagNode.getChildren();
                for (TagTree.TagTreeNode<DriverTag> childNode : childNodes) {
                    children.add(childNode.getAddress());
                }
            }

            browseOp.browseDone(StatusCode.GOOD, children, currentGuid());
        }
        else if (!isBrowsingSupported()) {
            List<String> emptyList = Collections.emptyList();
            browseOp.browseDone(StatusCode.GOOD, emptyList, UUID.randomUUID());
        }
        else if (getDriverState() == DriverState.Connected || isOfflineBrowsingSupported()) {
            Request<M> request = createBrowseRequest(browseOp);
            if (request != null) {
                postRequest(new TimedRequest<>(request, unscheduledRequestTimer), 0);
            }
            else {
                // A null request from the root produces an empty `GOOD` answer through the
                // wrapper, so the meta nodes still appear. A null request from any other address
                // gets no reply here.
                if (!interceptedBrowseDone.get()) {
                    if (browsingFromRoot) {
                        List<String> emptyList = Collections.emptyList();
                        browseOp.browseDone(StatusCode.GOOD, emptyList, UUID.randomUUID());
                    }
                }
            }
        }
        else {
            List<String> emptyList = Collections.emptyList();
            // Reached only when browsing is supported but the driver is neither Connected nor
            // allowed to browse offline.
            browseOp.browseDone(NOT_CONNECTED_STATUS, emptyList, UUID.randomUUID());
        }
    }

    /**
     * The shutdown flag is set first, so connect and disconnect callbacks that arrive during
     * teardown are ignored. Sources of new work (listeners, the resubscriber, the health monitor,
     * the meta updater) are stopped before the subclass disconnects and the cycle and executor go
     * down.
     */
    @Override
    public void shutdown() {
        shutdown = true;

        // Remove any metrics that this driver registered.
        metricRegistry.removeMatching((name, metric) -> name.startsWith("drivers." + driverContext.getDeviceName()));

        // Stops new subscription transactions from being created during teardown.
        driverContext.getSubscriptionModel().removeModelChangeListener(modelChangeListener);

        if (resubscribeFuture != null) resubscribeFuture.cancel(true);

        driverContext.getGatewayContext().getRedundancyManager().removeRedundancyStateListener(redundancyListener);

        driverContext.getGatewayContext().getExecutionManager().unRegister(deviceName, "RequestHealthMonitor");

        metaTagUpdater.cancel(false);

        // Removes every meta variable and folder node this driver added to the address space.
        for (UaNode node : uaNodes.values()) {
            nodeManager.removeNode(node.getNodeId());
        }

        disconnect();

        if (requestCycle != null) {
            requestCycle.shutdown(true);
        }
        // `shutdownNow` interrupts running tasks such as a pending connect.
        executor.shutdownNow();

        // Terminated makes any later `scheduleCallToConnect` return at once.
        setState(DriverState.Terminated);
    }

    //region Driver state
    public final DriverState getDriverState() {
        // Taken under `stateLock` so a state written by `setState` on another thread is seen here.
        synchronized (stateLock) {
            return state;
        }
    }

    @Override
    public String getDriverStatus() {
        // Uses the JVM's default locale for the state text.
        return getDriverState().toString(Locale.getDefault());
    }

    /**
     * @return the {@link PollingMetrics} for this driver.
     */
    @Override
    public Optional<PollingMetrics> getDriverMetrics() {
        // Snapshot medians are in nanoseconds; dividing twice by 1000 gives milliseconds. For
        // example, 2,500,000 ns gives 2.5 ms.
        if (requestCycle == null) {
            // startup() has not run yet.
            return Optional.empty();
        }

        PollingMetrics.AggregateStats aggregateStats = new PollingMetrics.AggregateStats(
            itemCountGauge.getValue(),
            requestCountGauge.getValue(),
            requestCycle.getAggregateTimer().getSnapshot(),
            requestCycle.getAggregateTimer().getMeanRate(),
            requestCycle.getAggregateTimer().getOneMinuteRate(),
            requestCycle.getAggregateTimer().getSnapshot().getValue(0.5) / 1000.0 / 1000.0
        );

        Map<Integer, Timer> timers;
        Map<Integer, Integer> counts;

        // Copies both maps under the `counts` monitor, the lock `calculateRequestsPerRate` holds
        // while it rebuilds them. A rate with a timer but no count reports 0 requests.
        synchronized (requestSchedule.counts) {
            timers = Maps.newHashMap(requestSchedule.timers);
            counts = Maps.newHashMap(requestSchedule.counts);
        }

        List<PollingMetrics.RateStats> rateStatsList = timers.entrySet().stream()
            .map(e -> {
                int rate = e.getKey();
                int requestCount = counts.getOrDefault(rate, 0);
                Timer timer = e.getValue();
                return new PollingMetrics.RateStats(
                    rate, requestCount, timer.getSnapshot(),
                    timer.getMeanRate(), timer.getOneMinuteRate(), timer.getSnapshot().getValue(0.5) / 1000.0 / 1000.0);
            })
            .collect(Collectors.toList()
        );

        return Optional.of(new PollingMetrics(aggregateStats, rateStatsList, concurrentRequests));
    }
    //endregion

    //region Connect / Disconnect
    /**
     * driver implementations have to call either notifyConnectSucceeded or notifyConnectFailed at the end of this
     */
    protected abstract void connect();

    /**
     * Called when the redundancy level becomes Cold, and from `shutdown()`.
     */
    protected abstract void disconnect();

    /**
     * tell this class that the driver has finished connecting
     */
    public void notifyConnectSucceeded() {
        // The permit taken in `scheduleCallToConnect` is released before the shutdown check, so it
        // is freed even during teardown.
        log.debug("Releasing connect permit.");
        connectSemaphore.release();

        if (shutdown) return;

        // Synchronised on the driver instance so that two success callbacks cannot interleave
        // their reset and resubscriber setup.
        synchronized (this) {
            driverContext.setLastConnectError(null);

            setState(DriverState.Connected);
            // Resetting the processor is what lets subscription changes rejected while
            // disconnected be delivered again, as the comment in `subscriptionChanged` expects.
            transactionProcessor.reset();

            List<SubscriptionItem> items = driverContext.getSubscriptionModel().getSubscriptionItems();

            // Items still in the model are restored gradually: the first pass comes after 2
            // seconds, then one pass every 15 seconds until none are left.
            if (items.size() > 0) {
                if (resubscribeFuture != null) resubscribeFuture.cancel(true);
                resubscribeFuture = executor.scheduleWithFixedDelay(new Resubscriber(items), 2, 15, TimeUnit.SECONDS);
            }
        }
    }

    /*
        This runs after a connection succeeds, and will slowly restore the previous subscriptions.
        Items whose node cannot be built yet are retried on the next run.
     */
    private class Resubscriber implements Runnable {

        /**
         * Sub-logger of the driver's logger, so its output still carries the device MDC.
         */
        private final LoggerEx log = AbstractDriver.this.log.createSubLogger(Resubscriber.class);

        private final List<SubscriptionItem> items;

        private Resubscriber(List<SubscriptionItem> items) {
            // Copies the items, because successful items are removed from this list as they are
            // handled.
            this.items = new ArrayList<>(items);
        }

        @Override
        public void run() {

            List<SubscriptionItem> toAdd = Lists.newArrayList();
            Iterator<SubscriptionItem> iterator = items.iterator();

            while (iterator.hasNext()) {
                SubscriptionItem item = iterator.next();

                if (log.isTraceEnabled()) {
                    log.trace(String.format("Resubscribing node '%s'.", item.getNodeId()));
                }

                try {
                    // Meta items need no node. A device item has its node built only when the node
                    // manager does not already hold it.
                    if (!item.getAddress().startsWith(getDriverTagAddressPrefix())) {
                        if (!nodeManager.containsNode(item.getNodeId())) {
                            buildNode(item.getAddress(), item.getNodeId());
                        }
                    }

                    // Only items whose node exists or was built are resubscribed in this pass; an
                    // item that throws stays for the next pass.
                    toAdd.add(item);
                    iterator.remove();

                } catch (AddressNotFoundException e) {
                    log.debug(String.format("Resubscriber could not build node for address '%s'.", item.getAddress()));
                }
            }

            // All items handled in this pass go to `alterSubscriptions` as a single subscription
            // transaction.
            modelChangeListener.alterSubscriptions(toAdd, Lists.newArrayList());

            if (items.isEmpty()) {
                log.debug("All items successfully resubscribed.");
                // With nothing left, the task cancels its own scheduled future.
                resubscribeFuture.cancel(false);
            }

        }
    }

    /**
     * driver implementations have to call this method when their connect action ended in an exception
     */
    public void notifyConnectFailed(Exception connectError) {
        // The connect permit is released before either early return, so a later
        // `scheduleCallToConnect` can always acquire it.
        log.debug("Releasing connect permit.");
        connectSemaphore.release();

        if (shutdown) return;

        // When the state is already Disconnected, the error is not recorded and no retry is
        // scheduled from here.
        if (getDriverState() == DriverState.Disconnected) return;

        driverContext.setLastConnectError(connectError);

        setState(DriverState.Disconnected);

        // Passing true fails every scheduled request with `DISCONNECTED`, so pending work is
        // answered rather than left waiting.
        requestSchedule.cancelCurrentSchedule(true);

        // Starts a fresh cycle, so requests queued on the old one do not carry over into the next
        // connection.
        createNewRequestCycle();

        scheduleCallToConnect();
    }

    /**
     * One fair permit, held from the moment a connect is scheduled until `notifyConnectSucceeded`
     * or `notifyConnectFailed` releases it, so at most one connect is pending or running.
     */
    private final Semaphore connectSemaphore = new Semaphore(1, true);

    /**
     * Does nothing when Terminated or when the redundancy level is Cold. Otherwise it runs
     * `connect()` 2.5 s later, if it can take the permit.
     */
    private void scheduleCallToConnect() {
        if (getDriverState() == DriverState.Terminated)
            return;

        if (redundancyActivityLevel == ActivityLevel.Cold)
            return;

        if (connectSemaphore.tryAcquire()) {
            log.debug("Acquired connect permit, calling connect().");
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    DriverState state = getDriverState();
                    // When the state is Connecting or Connected at run time, the task frees the
                    // permit and schedules itself again. While that state lasts, this check
                    // repeats every 2.5 s instead of calling `connect()`.
                    if (state == DriverState.Connecting || state == DriverState.Connected) {
                        connectSemaphore.release();
                        scheduleCallToConnect();
                    } else {
                        connect();
                    }
                }
            }, 2500, TimeUnit.MILLISECONDS);

        } else {
            // Someone else already holds the permit, so a connect is already pending or running.
            log.debug("Could not acquire connect permit, no call will be scheduled.");
        }
    }

    /**
     * call this when the disconnect is finished
     */
    public void notifyDisconnectDone() {
        // Behaves like `notifyConnectionLost`, except that no reconnect is scheduled.
        if (shutdown) return;

        if (getDriverState() == DriverState.Disconnected) return;

        setState(DriverState.Disconnected);

        this.requestSchedule.cancelCurrentSchedule(true);

        createNewRequestCycle();
    }

    /**
     * call this when the connection is lost without a disconnect call being issued
     */
    public void notifyConnectionLost() {
        // Ignored when already Disconnected, so repeated loss notifications do not rebuild the
        // cycle each time.
        if (shutdown) {
            return;
        }

        if (getDriverState() == DriverState.Disconnected) {
            return;
        }

        setState(DriverState.Disconnected);

        this.requestSchedule.cancelCurrentSchedule(true);

        createNewRequestCycle();

        scheduleCallToConnect();
    }

    /**
     * The new cycle is started before the old one is shut down, and the field is swapped last, so
     * `postRequest` always finds a running cycle.
     */
    private void createNewRequestCycle() {
        BasicRequestCycle<M> newRequestCycle = new BasicRequestCycle<>(deviceName, log, executor, getDiagnosticsBus().orElse(null));
        newRequestCycle.setRequestHealth(requestHealth);
        newRequestCycle.setConcurrency(concurrentRequests);
        newRequestCycle.startup();

        if (requestCycle != null) {
            requestCycle.shutdown(false);
        }

        this.requestCycle = newRequestCycle;
    }

    /**
     * Protected so that subclasses can report intermediate states, such as Connecting.
     */
    protected void setState(DriverState state) {
        synchronized (stateLock) {
            DriverState oldState = this.state;
            this.state = state;
            log.debug(String.format("%s -> %s", oldState, state));
        }
    }
    //endregion

    //region Request handling
    /**
     * Posts a request to the current request cycle, which sends its message to the transport.
     * <p>
     * All requests should be posted through this method and constructed as their Request<M>.
     *
     * @param request Request containing an object to be sent to the transport method.
     * @param delay Delay passed on to the request cycle before the request is sent.
     */
    public void postRequest(Request<M> request, int delay) {
        // Delegates to whichever cycle is current. `requestCycle` is null until `startup()` has
        // run.
        requestCycle.postRequest(request, delay);
    }

    /**
     * Cancels the current scheduled request and reschedules the requests.
     */
    public void reschedule() {
        // Runs once on the gateway's execution manager. It cancels scheduled requests without
        // failing them, then has the processor fire its subscription-changed notification, which
        // ends in `subscriptionChanged` building a fresh schedule.
        driverContext.getGatewayContext().getExecutionManager().executeOnce(new Runnable() {
            @Override
            public void run() {
                log.debug("Canceling and rescheduling.");
                requestSchedule.cancelCurrentSchedule(false);
                transactionProcessor.fireSubscriptionChanged();
            }
        });
    }

    /**
     * Enqueues a message for processing.
     * <p>
     * When the lower level transport receives a message from the listening port or endpoint, it is converted to the type
     * that that Driver handles and passed to the messageArrived method for processing.
     * <p>
     * This method relies on the getRequestKey method to identify the original request to match the message received
     * with.
     *
     * @param message The message arrived from the lower level transport layer.
     */
    protected void messageArrived(M message) {
        // Messages whose key comes back null are logged and dropped; they never reach the cycle.
        Object key = getRequestKey(message);

        if (key == null) {
            log.error("null request key returned for message: " + message);
        } else {
            if (log.isTraceEnabled()) {
                log.trace(String.format("key=%s, message=%s", key, message));
            }

            requestCycle.messageArrived(message, key);
        }
    }
    //endregion

    //region Getters and Simple Setters
    public DriverContext getDriverContext() {
        // Returns the context passed to the constructor.
        return driverContext;
    }

    public String getName() {
        return deviceName;
    }

    public LoggerEx getLogger() {
        return log;
    }

    /**
     * Sets the number of requests that are allowed to be active at one time.
     *
     * @param concurrentRequests The number of requests allowed. Default is 1.
     */
    public void setConcurrentRequests(int concurrentRequests) {
        // Stored for future cycles and applied to the current cycle, if one exists.
        this.concurrentRequests = concurrentRequests;

        if (requestCycle != null)
            requestCycle.setConcurrency(concurrentRequests);
    }

    /**
     * Returns the current number of requests that are allowed to be active at one time.
     *
     * @return The number of requests allowed.
     */
    public int getConcurrentRequests() {
        return concurrentRequests;
    }

    public DriverDiagnostics getDiagnostics() {
        return diagnosticsContext;
    }

    /**
     * The request inside the returned diagnostics is null when no scheduled request contains that
     * address.
     */
    public RequestDiagnostics getRequestDiagnostics(String address) {
        return requestSchedule.getRequestDiagnostics(address);
    }
    //endregion

    //region Request creation
    protected abstract List<List<? extends ReadItem>> optimizeRead(List<? extends ReadItem> items);

    /**
     * Subscriptions are grouped the same way as reads unless a subclass overrides this.
     */
    protected List<List<? extends ReadItem>> optimizeSubscribe(List<? extends ReadItem> items) {
        return optimizeRead(items);
    }

    /**
     * Partitions into lists of one item each. For example, three writes [a, b, c] give [[a], [b],
     * [c]], so each write is a separate request.
     */
    protected List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items) {


        List<?> test = Lists.partition((List< ? >) items, 1);

        return (List<List<? extends WriteItem>>) test;
    }

    /**
     * Returning null marks the group as not sendable: reads then get `NOT_CONNECTED_VALUE`, and
     * scheduling logs an error.
     */
    protected abstract Request<M> createReadRequest(List<? extends ReadItem> items);

    /**
     * Subscription requests default to plain read requests.
     */
    protected Request<M> createSubscribeRequest(List<? extends ReadItem> items) {
        return createReadRequest(items);
    }

    /**
     * Returning null answers the whole group with `NOT_CONNECTED_STATUS`.
     */
    protected abstract Request<M> createWriteRequest(List<? extends WriteItem> items);

    /**
     * Returning null from a root browse yields an empty answer; from any other address no answer
     * is sent here.
     */
    protected abstract Request<M> createBrowseRequest(BrowseOperation browseOp);

    /**
     * `messageArrived` uses this key to match a reply to its request. A null key drops the
     * message.
     */
    protected abstract Object getRequestKey(M message);

    /**
     * When false, browses are answered without asking the device.
     */
    protected abstract boolean isBrowsingSupported();

    /**
     * When true, device browses are built even while the driver is not Connected.
     */
    protected abstract boolean isOfflineBrowsingSupported();
    //endregion

    //region Request scheduling
    private class RequestSchedule implements BasicTransactionProcessor.SubscriptionChangeCallback {

        /**
         * The running schedule. `replaceCurrentSchedule` diffs it against a new one using
         * `ScheduledRequest` equality. Guarded by its own monitor.
         */
        private final Set<ScheduledRequest<M>> scheduledRequests = new HashSet<>();
        /**
         * Concurrent map, because `createNewSchedule` adds to it inside a stream callback and
         * `getDriverMetrics` copies it.
         */
        private final Map<Integer, Timer> timers = Maps.newConcurrentMap();
        /**
         * Plain map, always accessed under `synchronized (counts)`.
         */
        private final Map<Integer, Integer> counts = new HashMap<>();
        /**
         * Sub-logger of the driver's logger, so its output still carries the device MDC.
         */
        private final LoggerEx log;


        public RequestSchedule() {
            log = AbstractDriver.this.log.createSubLogger(RequestSchedule.class);
        }

        /**
         * Called each time this driver's subscription list changes. Replaces the current schedule (if any) with
         * a new one.
         *
         * @param items A list of items that are wanted; the final list of subscribed items.
         */
        @Override
        public void subscriptionChanged(List<AggregateSubscriptionItem> items) {
            // Records the item count before meta items are removed, so the figure includes
            // subscribed meta tags.
            synchronized (healthMonitorLock) {
                diagnosticsContext.getCategory("xopc.status.devices.RequestScheduleCategory")
                    .updateProperty("xopc.status.devices.SubscriptionItemCount", items.size());
            }

            synchronized (metaTagsLock) {
                metaTagItems.clear();
                // Meta items are pulled out of `items` itself, so the schedule below never
                // contains them. `MetaTagUpdater` serves them instead.
                metaTagItems.addAll(findAndRemoveMetaTagItems(items));
            }

            // If we're disconnected reject the change. We expect this to be redelivered when the connection
            // is restored, after the BasicTransactionProcessor's reset() method is called.
            if (AbstractDriver.this.getDriverState() == DriverState.Connected) {
                try {
                    long start = System.currentTimeMillis();
                    Set<ScheduledRequest<M>> newSchedule = createNewSchedule(items);
                    long end = System.currentTimeMillis();

                    log.debug(String.format("Created new schedule for %s items in %sms.", items.size(), (end - start)));

                    replaceCurrentSchedule(newSchedule);
                } catch (Exception e) {
                    // Logged at most once a minute. `reschedule()` then rebuilds from the
                    // processor, so a persistent failure keeps retrying.
                    LogUtil.logOncePerMinute(log, Level.WARN, "Rescheduling; error handling subscription change: " + e.toString());
                    AbstractDriver.this.reschedule();
                }
            }
        }

        /**
         * Create a new request schedule based on the provided items.
         *
         * @param items the items to create the schedule from
         * @return a new schedule
         */
        private Set<ScheduledRequest<M>> createNewSchedule(List<AggregateSubscriptionItem> items) throws Exception {
            // An empty item list produces an empty schedule and clears the published sampling
            // groups.
            Set<ScheduledRequest<M>> newSchedule = new HashSet<>();

            if (items.isEmpty()) {
                // If there are no items registered, notify the diagnostics bus. This will clear the current list of
                // sampling groups as well.
                getDiagnosticsBus().ifPresent(diagnosticsBus ->
                        diagnosticsBus.send(new SamplingDiagnosticsEvent.SamplingGroupChange(Collections.emptySet())));

                return newSchedule;
            }

            Set<SamplingGroup> samplingGroups = new HashSet<>();

            // Group the subscription items by sampling rate.
            Map<Integer, List<AggregateSubscriptionItem>> bySamplingRate = items.stream().collect(Collectors.groupingBy(AggregateSubscriptionItem::getSamplingRate));

            bySamplingRate.forEach((rate, itemsByRate) -> {
                List<List<? extends ReadItem>> optimized = optimizeSubscribe(itemsByRate);

                log.debugf("Optimized %s items @ %sms into %s read requests.", itemsByRate.size(), rate, optimized.size());

                // Within one rate, requests are given ideal send times 10 ms apart. For example,
                // three requests at 1000 ms get T, T+10 and T+20.
                long idealSendTime = System.currentTimeMillis();
                long delayIncrement = 10L;

                for (List<? extends ReadItem> sub : optimized) {
                    Request<M> readRequest = createSubscribeRequest(sub);

                    if (readRequest != null) {
                        // One timer per rate, created and registered on first use and reused in
                        // later rebuilds.
                        Timer timer = timers.computeIfAbsent(rate, r -> metricRegistry.timer(nameForTimer(rate)));

                        // Each request is bound to the current request cycle when the schedule is
                        // built.
                        ScheduledRequest<M> request = new ScheduledRequest<>(
                            readRequest,
                            requestCycle,
                            rate,
                            (List) sub,
                            idealSendTime,
                            timer
                        );

                        newSchedule.add(request);

                        idealSendTime += delayIncrement;
                    } else {
                        // If null is returned assume that the driver is not currently connected.
                        log.errorf("createReadRequest() returned null Request. DriverState = %s.", getDriverState());
                    }
                }

                // The sampling group counts every optimised list, including any whose request came
                // back null.
                samplingGroups.add(new SamplingGroup(rate, optimized.size()));
            });

            getDiagnosticsBus().ifPresent(diagnosticsBus ->
                    diagnosticsBus.send(new SamplingDiagnosticsEvent.SamplingGroupChange(samplingGroups)));

            return newSchedule;
        }

        /**
         * For device "Plc1" at 500 ms the name is "drivers.Plc1.scheduled-requests-500ms".
         * `calculateRequestsPerRate` builds the same name to unregister a timer.
         */
        private String nameForTimer(int rate) {
            return format("drivers.%s.scheduled-requests-%sms", deviceName, rate);
        }

        /**
         * Leaves requests found in both schedules running untouched. For example, with current {A,
         * B} and new {B, C}, A is cancelled, C is added and posted, and B keeps its place in the
         * cycle.
         */
        private void replaceCurrentSchedule(Set<ScheduledRequest<M>> newSchedule) {
            // Synchronized in case of concurrent calls.
            synchronized (scheduledRequests) {
                log.debug(String.format("Size of new schedule before optimization: %s", newSchedule.size()));

                // Requests in the current schedule that are not in the new one
                Set<ScheduledRequest<M>> toCancel = difference(scheduledRequests, newSchedule);
                // Requests of the new schedule that are not already scheduled
                Set<ScheduledRequest<M>> toSchedule = difference(newSchedule, difference(scheduledRequests, toCancel));

                cancel(toCancel);
                schedule(toSchedule);

                // After cancel and schedule, the running set should equal the new one. The CRC
                // comparison checks this; on a mismatch the whole new schedule is posted.
                if (checkCRCs(newSchedule)) {
                    postRequests(toSchedule);
                } else {
                    // in case our list got corrupted somehow. should never happen.
                    cancelCurrentSchedule(false);
                    postRequests(newSchedule);
                }
            }

            // Done after the `scheduledRequests` lock is released. `calculateRequestsPerRate`
            // takes `counts` first and `scheduledRequests` second.
            calculateRequestsPerRate();
            updateDiagnostics();
        }

        /**
         * Marks each request cancelled before removing it. A request missing from the set is still
         * marked cancelled, and a warning is logged.
         */
        private void cancel(Set<ScheduledRequest<M>> requests) {
            synchronized (scheduledRequests) {
                log.debug(String.format("Canceling %s ScheduledRequests.", requests.size()));
                for (ScheduledRequest<M> request : requests) {
                    request.setCanceled(true);

                    if (!scheduledRequests.remove(request)) {
                        log.warn(String.format("Attempted to remove canceled %s but it wasn't in the current schedule.", request));
                    }
                }
            }
        }

        /**
         * Only called while `replaceCurrentSchedule` holds the `scheduledRequests` monitor.
         */
        private void schedule(Set<ScheduledRequest<M>> toSchedule) {
            log.debug(String.format("Adding %s new ScheduledRequests.", toSchedule.size()));
            scheduledRequests.addAll(toSchedule);
        }

        /**
         * Compares `CRCUtil` checksums of the intended schedule and the running set. Equal sums
         * are taken to mean the sets match.
         */
        private boolean checkCRCs(Set<ScheduledRequest<M>> newSchedule) {
            long correctCrc = CRCUtil.crc(newSchedule);
            long currentCrc = CRCUtil.crc(scheduledRequests);

            if (correctCrc == currentCrc) {
                log.debug(String.format("CRC match. correct == current (%s == %s).", correctCrc, currentCrc));
                return true;
            } else {
                log.warn(String.format("CRC mismatch. correct != current (%s != %s).  Resetting schedule.", correctCrc, currentCrc));
                return false;
            }
        }

        /**
         * Clears the per-rate categories and the scheduled health data, so rates that no longer
         * exist stop showing; `RequestHealthMonitor` refills them on its next run.
         */
        private void updateDiagnostics() {
            synchronized (healthMonitorLock) {
                diagnosticsContext.getCategory("xopc.status.devices.RequestScheduleCategory")
                    .updateProperty("xopc.status.devices.ScheduledRequestCount", scheduledRequests.size());

                diagnosticsContext.clearRateCategories();
                requestHealth.clearScheduled();
            }
        }

        /**
         * Each request is posted with no delay. When it is sent is decided by the cycle and the
         * request's ideal send time.
         */
        private void postRequests(Set<ScheduledRequest<M>> toSchedule) {
            log.debug(String.format("Posting %s ScheduledRequests.", toSchedule.size()));
            for (ScheduledRequest<M> request : toSchedule) {
                requestCycle.postRequest(request, 0);
            }
        }

        /**
         * Returns a new set; neither argument is modified.
         */
        private <T> Set<T> difference(Set<T> set1, Set<T> set2) {
            Set<T> difference = new HashSet<>(set1);
            difference.removeAll(set2);
            return difference;
        }

        /**
         * Counts the scheduled requests per rate. For example, requests at 1000, 1000 and 5000 ms
         * give {1000: 2, 5000: 1}. It then drops timers for rates that have vanished, and adds or
         * replaces a per-rate Count meta tag.
         */
        private void calculateRequestsPerRate() {
            synchronized (counts) {
                counts.clear();

                synchronized (scheduledRequests) {
                    for (ScheduledRequest<?> request : scheduledRequests) {
                        int rate = request.getRate();

                        if (counts.containsKey(rate)) {
                            counts.put(rate, counts.get(rate) + 1);
                        } else {
                            counts.put(rate, 1);
                        }
                    }
                }

                // Remove metric timers for rates that no longer have scheduled requests.
                for (Iterator<Map.Entry<Integer, Timer>> entryIterator = timers.entrySet().iterator(); entryIterator.hasNext(); ) {
                    Map.Entry<Integer, Timer> e = entryIterator.next();
                    Integer rate = e.getKey();
                    if (!counts.keySet().contains(rate)) {
                        entryIterator.remove();
                        metricRegistry.remove(nameForTimer(rate));
                    }
                }

                for (Integer rate : counts.keySet()) {
                    String address = format("[Diagnostics]/Requests/@%sms/Count", rate);

                    // The tag looks its count up each time it is read. A rate that later
                    // disappears keeps its tag, which then reads 0.
                    addDriverTag(new DriverTag() {
                        public DataValue getValue() {
                            Integer count = counts.get(rate);

                            return new DataValue(new Variant(count != null ? count : 0));
                        }

                        public OpcUaDataType getDataType() {
                            return OpcUaDataType.Int32;
                        }

                        public String getAddress() {
                            return address;
                        }
                    });
                }
            }
        }

        /**
         * Sum of all per-rate counts. With {1000: 2, 5000: 1} it returns 3. Backs the
         * request-count gauge.
         */
        private int getRequestCount() {
            synchronized (counts) {
                return counts.values().stream().collect(Collectors.summingInt(i -> i));
            }

        }

        /**
         * Returns a copy, so callers can iterate over it without holding the lock.
         */
        public Map<Integer, Integer> getRequestsPerRate() {
            synchronized (counts) {
                return new HashMap<>(counts);
            }
        }

        /**
         * Always clears the running set. With `disconnected` true, each request is also failed
         * with `DISCONNECTED`; with false it is only marked cancelled.
         */
        public void cancelCurrentSchedule(boolean disconnected) {
            synchronized (scheduledRequests) {
                log.debug(String.format("Canceling %s ScheduledRequests.", scheduledRequests.size()));
                for (ScheduledRequest<M> request : scheduledRequests) {
                    request.setCanceled(true);

                    if (disconnected) {
                        request.fail(FailureType.DISCONNECTED, DriverState.Disconnected, new Exception("Driver is disconnected."));
                    }
                }

                scheduledRequests.clear();
            }
        }

        /**
         * The search runs under the schedule lock, so the set cannot change during the scan.
         */
        public RequestDiagnostics getRequestDiagnostics(String address) {
            synchronized (scheduledRequests) {
                ScheduledRequest<M> request = findRequest(address);
                return new RequestDiagnostics(address, request);
            }
        }

        /**
         * Linear scan that returns the first request holding an item at that exact address. An
         * item that throws while its address is read is logged and skipped.
         */
        private ScheduledRequest<M> findRequest(String address) {
            for (ScheduledRequest<M> request : scheduledRequests) {
                for (AggregateSubscriptionItem item : request.getItems()) {
                    try {
                        if (item.getAddress().equals(address)) {
                            return request;
                        }
                    } catch (Exception e) {
                        log.warn(String.format("%s had null component.", item));
                    }
                }
            }

            return null;
        }

    }

    /**
     * Decorator for ad hoc requests. Queue time runs from construction to `sendMessage`, and
     * execution time from `sendMessage` to a Done reply. For example, built at 0, sent at 3 ms and
     * done at 10 ms gives 3 ms queued and 7 ms executing, in nanoseconds.
     */
    private static class AdhocRequest<M> implements Request<M> {

        /**
         * Captured when the wrapper is created, just before it is posted.
         */
        private final long queuedAtNanos = System.nanoTime();
        /**
         * Volatile because `sendMessage` and `receiveMessage` may run on different threads.
         */
        private volatile long sentAtNanos;

        private final Request<M> request;
        private final SamplingDiagnosticsBus diagnosticsBus;

        public AdhocRequest(Request<M> request, SamplingDiagnosticsBus diagnosticsBus) {
            this.request = request;
            this.diagnosticsBus = diagnosticsBus;
        }

        @Override
        public boolean sendMessage() {
            this.sentAtNanos = System.nanoTime();

            return request.sendMessage();
        }

        @Override
        public Object getKey() {
            return request.getKey();
        }

        @Override
        public ReceiveAction receiveMessage(M message, Object key) {
            ReceiveAction receiveAction = request.receiveMessage(message, key);
            // Only a Done result publishes timing; every other receive action passes through with
            // nothing sent to the bus.
            if (receiveAction == ReceiveAction.Done) {
                // This delegate's receiveMessage method has completed its processing. Gather timing info and push
                // it to the diagnostics system.
                long queueDurationNanos = sentAtNanos - queuedAtNanos;
                long executionDurationNanos = System.nanoTime() - sentAtNanos;

                SamplingDiagnosticsEvent.AdhocTimingData timingData =
                        new SamplingDiagnosticsEvent.AdhocTimingData(queueDurationNanos, executionDurationNanos);

                diagnosticsBus.send(timingData);
            }

            return receiveAction;
        }

        @Override
        public void fail(FailureType type, DriverState state, Exception ex) {
            // Failures go to the wrapped request and publish no timing data.
            request.fail(type, state, ex);
        }

        @Override
        public int getTimeout() {
            return request.getTimeout();
        }

        @Override
        public boolean isRetryAllowed() {
            return request.isRetryAllowed();
        }

        @Override
        public RequestPriority getPriority() {
            return request.getPriority();
        }
    }
    //endregion

    //region Diagnostics
    private class RequestHealthMonitor implements Runnable {
        /**
         * Any `Throwable` from an update is swallowed without logging.
         */
        public void run() {
            try {
                update();
            } catch (Throwable ignore) {
            }
        }

        private void update() {
            synchronized (healthMonitorLock) {
                String reqCycCat = "xopc.status.devices.RequestCycleCategory";
                Map<Integer, StatMetric> totalMetrics = requestHealth.getTotalMetrics();
                Map<Integer, StatMetric> queueMetrics = requestHealth.getQueueMetrics();
                Map<Integer, StatMetric> wireMetrics = requestHealth.getWireMetrics();

                StatMetric rawRpsMetrics = requestHealth.getRawRpsMetrics();

                diagnosticsContext.getCategory(reqCycCat)
                    .updateProperty("xopc.status.devices.RequestThroughput", format("%.1f/sec", rawRpsMetrics.getThroughput()));
                diagnosticsContext.getCategory(reqCycCat)
                    .updateProperty("xopc.status.devices.MinRequestDuration", format("%.1fms", rawRpsMetrics.getMin()));
                diagnosticsContext.getCategory(reqCycCat)
                    .updateProperty("xopc.status.devices.MaxRequestDuration", format("%.1fms", rawRpsMetrics.getMax()));
                diagnosticsContext.getCategory(reqCycCat)
                    .updateProperty("xopc.status.devices.AvgRequestDuration", format("%.1fms", rawRpsMetrics.getAvg()));
                diagnosticsContext.getCategory(reqCycCat)
                    .updateProperty("xopc.status.devices.LastRequestDuration", format("%.1fms", rawRpsMetrics.getLast()));

                // Taken as a copy. A rate with health data but no scheduled requests reports a
                // null request count.
                Map<Integer, Integer> requestsPerRate = requestSchedule.getRequestsPerRate();

                for (int rate : totalMetrics.keySet()) {
                    StatMetric stats = totalMetrics.get(rate);

                    String name = format("@%sms", rate);

                    diagnosticsContext.getCategory(name)
                        .updateProperty("xopc.status.devices.RequestCount", requestsPerRate.get(rate));
                    diagnosticsContext.getCategory(name)
                        .updateProperty("xopc.status.devices.RequestThroughput", format("%.1f/sec", stats.getThroughput()));
                    diagnosticsContext.getCategory(name)
                        .updateProperty("xopc.status.devices.MinRequestDuration", format("%.1fms", stats.getMin()));
                    diagnosticsContext.getCategory(name)
                        .updateProperty("xopc.status.devices.MaxRequestDuration", format("%.1fms", stats.getMax()));
                    diagnosticsContext.getCategory(name)
                        .updateProperty("xopc.status.devices.AvgRequestDuration", format("%.1fms", stats.getAvg()));
                    diagnosticsContext.getCategory(name)
                        .updateProperty("xopc.status.devices.LastRequestDuration", format("%.1fms", stats.getLast()));

                    diagnosticsContext.getCategory(name)
                        .updateProperty("xopc.status.devices.AvgWireTime", format("%.1fms", wireMetrics.get(rate).getAvg()));
                    diagnosticsContext.getCategory(name)
                        .updateProperty("xopc.status.devices.AvgQueueTime", format("%.1fms", queueMetrics.get(rate).getAvg()));
                }
            }
        }
    }

    /**
     * Address and data type of each overall request-statistics meta tag. The constructor registers
     * one tag per constant.
     */
    enum RequestStats {
        Count("[Diagnostics]/Requests/Count", OpcUaDataType.Int32),
        ItemCount("[Diagnostics]/Requests/ItemCount", OpcUaDataType.Int32),
        Throughput("[Diagnostics]/Requests/Throughput", OpcUaDataType.Double),
        MinimumDuration("[Diagnostics]/Requests/Minimum Duration", OpcUaDataType.Double),
        MaximumDuration("[Diagnostics]/Requests/Maximum Duration", OpcUaDataType.Double),
        AverageDuration("[Diagnostics]/Requests/Average Duration", OpcUaDataType.Double),
        LastDuration("[Diagnostics]/Requests/Last Duration", OpcUaDataType.Double);


        final String address;
        final OpcUaDataType dataType;

        RequestStats(String address, OpcUaDataType dataType) {
            this.address = address;
            this.dataType = dataType;
        }

        public String getAddress() {
            return address;
        }

        public OpcUaDataType getDataType() {
            return dataType;
        }
    };

    /**
     * Computes its value on each read, from the live schedule, the processor and `requestHealth`,
     * so it needs no updater.
     */
    private class RequestStatsMetaTag implements DriverTag {

        final RequestStats requestStats;

        private RequestStatsMetaTag(RequestStats requestStats) {
            this.requestStats = requestStats;
        }


        @Override
        public String getAddress() {
            return requestStats.getAddress();
        }

        @Override
        public OpcUaDataType getDataType() {
            return requestStats.getDataType();
        }

        /**
         * Count is read under the schedule's lock. The other statistics come from
         * `requestHealth`'s raw metrics, or from the processor's item count.
         */
        @Override
        public DataValue getValue() {
            Variant v = null;

            switch (requestStats) {
                case Count:
                    synchronized (requestSchedule.scheduledRequests) {
                        v = new Variant(requestSchedule.scheduledRequests.size());
                        break;
                    }
                case ItemCount:
                    v = new Variant(transactionProcessor.getItemCount());
                    break;
                case Throughput:
                    v = new Variant(requestHealth.getRawRpsMetrics().getThroughput());
                    break;
                case MaximumDuration:
                    v = new Variant(requestHealth.getRawRpsMetrics().getMax());
                    break;
                case MinimumDuration:
                    v = new Variant(requestHealth.getRawRpsMetrics().getMin());
                    break;
                case AverageDuration:
                    v = new Variant(requestHealth.getRawRpsMetrics().getAvg());
                    break;
                case LastDuration:
                    v = new Variant(requestHealth.getRawRpsMetrics().getLast());
                    break;
                default:
                    // Only reached if a constant is added to `RequestStats` without a matching
                    // case.
                    throw new IllegalArgumentException("unknown stats: " + requestStats);
            }

            return new DataValue(v);
        }
    }
    //endregion


    TagTree<DriverTag> metaTagTree = new TagTree<>();
    /**
     * Maps each full prefixed address to its UA node, variable or folder, for removal by
     * `removeNode` and `shutdown()`.
     */
    Map<String, UaNode> uaNodes = new HashMap<>();

    /**
     * Guards `metaTagItems`, which `subscriptionChanged` replaces while `MetaTagUpdater` reads it.
     */
    private final Object metaTagsLock = new Object();
    /**
     * The meta items in the current subscription, as extracted by `findAndRemoveMetaTagItems`.
     */
    List<AggregateSubscriptionItem> metaTagItems = new ArrayList<>();

    //region Driver Tags
    public String getDriverTagAddressPrefix() {
        // Reads, writes, browses and subscriptions all route on this prefix. `addDriverTag` and
        // `removeDriverTag` add it to the unprefixed addresses they receive.
        return "_Meta:";
    }

    /**
     * Takes an unprefixed address. For device "Plc1" and "[Diagnostics]/Is Connected" the tree
     * address is "_Meta:[Diagnostics]/Is Connected", and the node id is
     * "[Plc1]_Meta:[Diagnostics]/Is Connected" in namespace 1. An existing tag at that address is
     * removed first.
     */
    @Override
    public void addDriverTag(DriverTag tag) {

        String address = getDriverTagAddressPrefix() + tag.getAddress();

        if (metaTagTree.findTag(address) != null) {
            removeDriverTag(tag.getAddress());
        }

        TagTree.TagTreeNode<DriverTag> node = metaTagTree.addTag(address, tag);

        UaNode uaNode =
            UaVariableNode.builder(nodeContext)
                .setNodeId(new NodeId(1, String.format("[%s]%s", getName(), address)))
                .setBrowseName(new QualifiedName(1, node.getAddressElement()))
                .setDisplayName(LocalizedText.english(displayNameForNode(node)))
                .setDataType(tag.getDataType().getNodeId())
                .setTypeDefinition(Identifiers.BaseDataVariableType)
                .setAccessLevel(getTagAccessLevel(tag))
                .setUserAccessLevel(getTagAccessLevel(tag))
                .build();

        nodeContext.getNodeManager().addNode(uaNode);

        uaNodes.put(address, uaNode);

        // Walks up from the new tag, stopping below the root. A folder node is created only where
        // the parent has no UA node and is not itself a tag.
        while (node.getParent() != metaTagTree.getRoot()) {
            TagTree.TagTreeNode<DriverTag> parent = node.getParent();
            String parentAddress = parent.getAddress();

            NodeId nodeId = new NodeId(1, String.format("[%s]%s", getName(), parentAddress));
            UaNode parentUANode = nodeManager.get(nodeId);

            if (parentUANode == null && parent.getTag() == null) {
                UaFolderNode node1 =
                    new UaFolderNode(
                        nodeContext,
                        nodeId,
                        new QualifiedName(1, parent.getAddressElement()),
                        new LocalizedText(displayNameForNode(parent)));

                nodeManager.addNode(node1);

                uaNodes.put(parentAddress, node1);
            }

            node = parent;
        }

        // A new GUID tells browsers that the browse data has changed.
        nextGuid();
    }

    /**
     * Writable tags are exposed as read/write and all others as read-only, matching what
     * `writeItems` accepts.
     */
    private UByte getTagAccessLevel(DriverTag tag) {
        Set<AccessLevel> accessLevels =
            tag instanceof WritableDriverTag
                ? AccessLevel.READ_WRITE
                : AccessLevel.READ_ONLY;

        return AccessLevel.toValue(accessLevels);
    }

    /**
     * Drops the meta prefix from an address element that starts with it, so display names show the
     * plain element.
     */
    private String displayNameForNode(TagTree.TagTreeNode<?> node) {
        String displayName = node.getAddressElement();

        String prefix = getDriverTagAddressPrefix();

        if (displayName.startsWith(prefix)) {
            displayName = displayName.substring(prefix.length());
        }

        return displayName;
    }

    /**
     * Takes an unprefixed address. The tag's UA node is removed along with those of its whole
     * subtree, and the GUID changes even when nothing was found.
     */
    @Override
    public void removeDriverTag(String address) {

        address = getDriverTagAddressPrefix() + address;

        TagTree.TagTreeNode<DriverTag> node = metaTagTree.removeTag(address);
        if (node != null) {
            removeNode(node);
        }

        nextGuid();
    }

    /**
     * Unlike add and remove, this expects the full prefixed address. It returns null for unknown
     * addresses and for folder nodes.
     */
    @Override
    public DriverTag findTag(String address) {
        TagTree.TagTreeNode<DriverTag> node = metaTagTree.findTag(address);
        return node != null ? node.getTag() : null;
    }

    /**
     * Depth-first: the node's own UA node goes first, then each child's.
     */
    private void removeNode(TagTree.TagTreeNode<DriverTag> node) {
        UaNode uaNode = uaNodes.get(node.getAddress());
        if (uaNode != null) {
            nodeManager.removeNode(uaNode.getNodeId());
        }

        for (TagTree.TagTreeNode<DriverTag> child : node.getChildren()) {
            removeNode(child);
        }
    }
    //endregion

    private <T extends DriverItem> List<T> findAndRemoveMetaTagItems(List<T> items) {
        // Removes meta items from the caller's list through its iterator and returns them, so the
        // list passed in must support removal.
        List<T> metaTagItems = new ArrayList<>();
        for (Iterator<T> iter = items.iterator(); iter.hasNext(); ) {
            T item = iter.next();

            if (item.getAddress().startsWith(getDriverTagAddressPrefix())) {
                metaTagItems.add(item);
                iter.remove();
            }
        }

        return metaTagItems;
    }

    /**
     * This guid represents the last time browse data changed for the device this driver represents.
     * <p>
     * Generates and returns a new guid.
     */
    public UUID nextGuid() {
        // Called from the constructor and from every add or remove of a meta tag.
        synchronized (guidLock) {
            browseGuid = UUID.randomUUID();
            return browseGuid;
        }
    }

    /**
     * This guid represents the last time browse data changed for the device this driver represents.
     */
    public UUID currentGuid() {
        // Used in meta-tag browse replies, so the GUID changes only when the meta tags change.
        synchronized (guidLock) {
            return browseGuid;
        }
    }

}
