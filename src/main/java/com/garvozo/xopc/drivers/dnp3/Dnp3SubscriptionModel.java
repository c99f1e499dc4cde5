/*
 * Keeps track of subscribed items, runs periodic DNP3 reads for them and copies incoming point
 * values back into them. Item creation, deletion, connect errors and shutdown are each submitted
 * as tasks to the executionQueue. Those tasks update three indexes: wrappers keyed by parsed
 * address, the same wrappers keyed by indexed point, and internal-indicator items. After each
 * change, eventuallyOptimize waits 500 ms and then rebuilds the read schedule. The rebuild cancels
 * every current request and groups items by sampling interval into optimized scheduled requests,
 * one-time reads and indicator reads. The DataListener callbacks look up wrappers by indexed point
 * and set their values.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.garvozo.dnp3.InternalIndicator;
import com.garvozo.dnp3.master.Dnp3Master;
import com.garvozo.dnp3.master.events.DataListener;
import com.garvozo.dnp3.master.util.ExecutionQueue;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.points.AnalogInput;
import com.garvozo.dnp3.points.AnalogOutput;
import com.garvozo.dnp3.points.BinaryOutput;
import com.garvozo.dnp3.points.Counter;
import com.garvozo.dnp3.points.DoubleBitBinaryInput;
import com.garvozo.dnp3.points.FrozenAnalogInput;
import com.garvozo.dnp3.points.FrozenCounter;
import com.garvozo.dnp3.points.OctetString;
import com.garvozo.dnp3.points.Point;
import com.garvozo.dnp3.points.SingleBitBinaryInput;
import com.garvozo.xopc.driver.api.RequestExecutor;
import com.garvozo.xopc.driver.api.RequestExecutor.ScheduledRequest;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;
import com.garvozo.xopc.drivers.dnp3.addressing.Dnp3Address;
import com.garvozo.xopc.drivers.dnp3.addressing.MetaAddress;
import com.garvozo.xopc.drivers.dnp3.requests.ReadIndicatorsRequest;
import com.garvozo.xopc.drivers.dnp3.requests.optimizer.ReadOptimizer;
import com.garvozo.xopc.drivers.dnp3.util.PointUtil;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dnp3SubscriptionModel implements DataListener {

    private final Logger logger = LoggerFactory.getLogger("drivers.dnp3.SubscriptionModel");

    /**
     * Holds one wrapper per distinct parsed address. Client items with the same address share that
     * wrapper through addItem and removeItem.
     */
    private final Map<Dnp3Address, Dnp3SubscriptionItem> itemsByAddress = Maps.newConcurrentMap();
    /**
     * Reverse index used by updatePoints to find wrappers from a point's index and type. A list
     * multimap is used because several addresses can resolve to the same indexed point.
     */
    private final ListMultimap<IndexedPoint, Dnp3SubscriptionItem> itemsByIp =
        Multimaps.synchronizedListMultimap(ArrayListMultimap.create());
    /**
     * Holds items whose address parses as an internal-indicator meta address. These are read
     * through ReadIndicatorsRequest, not through point reads.
     */
    private final ListMultimap<InternalIndicator, SubscriptionItem> indicatorItems =
        Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

    /**
     * Holds one metrics Timer per sampling rate in milliseconds, shared by every scheduled request
     * at that rate. An entry is dropped once no remaining item uses that rate.
     */
    private final Map<Long, Timer> scheduledTimers = Maps.newConcurrentMap();

    /**
     * Holds the requests currently handed to requestCycle. Every rebuild and shutdown cancels and
     * clears them, and it is only touched inside tasks submitted to executionQueue.
     */
    private final List<ScheduledRequest> currentSchedule = Lists.newArrayList();

    /**
     * Set while a rebuild is pending, so a burst of changes within the 500 ms window leads to a
     * single rebuild. It is cleared only after optimizeAndSchedule returns.
     */
    private volatile boolean optimizeScheduled = false;

    private final ReadOptimizer optimizer;

    private final ScheduledExecutorService scheduler;
    private final ExecutionQueue executionQueue;

    private final Dnp3Driver driver;
    private final RequestExecutor requestCycle;

    public Dnp3SubscriptionModel(Dnp3Driver driver, Dnp3Master master, RequestExecutor requestCycle) {
        this.driver = driver;
        this.requestCycle = requestCycle;

        this.optimizer = new ReadOptimizer(driver);

        executionQueue = new ExecutionQueue(master.getConfig().getExecutor());
        scheduler = Dnp3GatewayHook.SCHEDULER;
    }

    /**
     * Registration runs later on the execution queue, not on the caller's thread. An item whose
     * aliased address has no point yet gets BAD and is not registered, so no request is built for
     * it.
     */
    public void onItemsCreated(List<? extends SubscriptionItem> items) {
        executionQueue.submit(() -> {
            for (var item : items) {
                var addressStr = item.getAddress();

                // check if item is using an aliased address,
                // but the address doesn't exist yet!
                if (driver.isAliasedAddress(addressStr) && !driver.aliasedPointExists(addressStr)) {
                    logger.debug("Unable to add item to subscription. Aliased address does not exist: {}", addressStr);
                    item.setValue(new DataValue(StatusCode.BAD));
                    continue;
                }

                var addressOpt = Dnp3Address.parse(addressStr);
                if (addressOpt.isPresent()) {
                    var address = addressOpt.get();
                    var ip = address.getIndexedPoint();

                    // The first item for an address creates the wrapper, and later items with the
                    // same address join it.
                    var dnp3Item = itemsByAddress.computeIfAbsent(address, Dnp3SubscriptionItem::new);
                    dnp3Item.addItem(item);

                    // ArrayListMultimap keeps duplicate key-value pairs. Without this check, a
                    // second item at the same address would add the wrapper twice, and
                    // updatePoints would set its value twice per point.
                    if (!itemsByIp.containsEntry(ip, dnp3Item)) {
                        itemsByIp.put(ip, dnp3Item);
                    }
                }
                else {
                    // An address that is not a point address is tried as an indicator meta
                    // address. If that parse fails, or it names no indicator, the item gets BAD
                    // and is not tracked.
                    MetaAddress.parseIndicatorAddress(addressStr)
                        .flatMap(MetaAddress::getIndicator)
                        .ifPresentOrElse(
                            indicator -> indicatorItems.put(indicator, item),
                            () -> item.setValue(new DataValue(StatusCode.BAD))
                        );
                }
            }

            // The flag tells the event processor whether this batch added anything. The call is
            // submitted as its own queued task.
            applyEvents(!items.isEmpty());
            eventuallyOptimize();
        });
    }

    private void applyEvents(boolean haveItems) {
        executionQueue.submit(() -> {
            driver.getEventProcessor().applyEventsToSubscriptions(haveItems);
        });
    }

    /**
     * Marks every point-address wrapper BAD. Indicator items in indicatorItems are not changed
     * here.
     */
    public void onConnectError() {
        executionQueue.submit(() -> {
            itemsByIp.values().forEach(
                item -> item.setValue(new DataValue(StatusCode.BAD))
            );

            itemsByAddress.values().forEach(
                item -> item.setValue(new DataValue(StatusCode.BAD))
            );
        });
    }

    /**
     * Collects the sampling rates of the deleted items, so that their timers can be released once
     * no remaining item uses those rates.
     */
    public void onItemsDeleted(List<? extends SubscriptionItem> items) {
        var ratesToRemove = Sets.<Long>newHashSet();

        executionQueue.submit(() -> {
            for (var item : items) {
                var addressOpt = Dnp3Address.parse(item.getAddress());
                if (addressOpt.isPresent()) {
                    var dnp3Item = itemsByAddress.get(addressOpt.get());
                    if (dnp3Item != null) {
                        dnp3Item.removeItem(item);

                        // A wrapper leaves both indexes only when its last client item is gone, so
                        // other items at the same address keep receiving values.
                        if (dnp3Item.isEmpty()) {
                            itemsByAddress.remove(addressOpt.get());
                            itemsByIp.remove(addressOpt.get().getIndexedPoint(), dnp3Item);
                        }

                        ratesToRemove.add((long) item.getSamplingRate());
                    }
                }
                else {
                    MetaAddress.parseIndicatorAddress(item.getAddress())
                        .flatMap(MetaAddress::getIndicator)
                        .ifPresent(indicator -> {
                            indicatorItems.remove(indicator, item);
                            ratesToRemove.add((long) item.getSamplingRate());
                        }
                    );
                }
            }

            // A rate is released only when no remaining point or indicator item uses it. For
            // example, deleting one 1000 ms item while another item still samples at 1000 ms keeps
            // that timer; deleting the last 1000 ms item removes it.
            if (!ratesToRemove.isEmpty()) {
                Set<Long> ratesToKeep = Sets.newHashSet();

                ratesToKeep.addAll(
                    itemsByAddress.values()
                        .stream()
                        .map(Dnp3SubscriptionItem::getSamplingInterval)
                        .collect(Collectors.toSet())
                );

                ratesToKeep.addAll(
                    indicatorItems.values()
                        .stream()
                        .map(i -> (long) i.getSamplingRate())
                        .collect(Collectors.toSet())
                );

                ratesToRemove.stream()
                    .filter(r -> !ratesToKeep.contains(r))
                    .forEach(r -> {
                        if (scheduledTimers.containsKey(r)) {
                            scheduledTimers.get(r).time().stop();
                            // Unregisters the timer under the same name computeTimer used, then
                            // drops it from the map, so a later computeTimer for this rate
                            // registers a new one.
                            Dnp3GatewayHook.METRIC_REGISTRY.remove(getTimerName(r));
                            scheduledTimers.remove(r);
                        }
                    });
            }

            eventuallyOptimize();
        });
    }

    /**
     * Debounces rebuilds. For example, three calls within 200 ms schedule a single rebuild about
     * 500 ms after the first call. The rebuild runs as a task on executionQueue, not on the
     * scheduler thread.
     */
    private void eventuallyOptimize() {
        if (!optimizeScheduled) {
            optimizeScheduled = true;

            scheduler.schedule(() -> {
                executionQueue.submit(() -> {
                    optimizeAndSchedule();
                    optimizeScheduled = false;
                });
            }, 500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Old requests are cancelled before new ones are built, so requests from an older layout do
     * not keep polling alongside the new ones.
     */
    private void optimizeAndSchedule() {
        Optional<List<Dnp3SubscriptionItem>> itemsToSchedule = Optional.empty();
        Optional<List<Dnp3SubscriptionItem>> itemsToRunOnce = Optional.empty();

        // cancel and clear the current schedule.
        currentSchedule.forEach(ScheduledRequest::cancel);
        currentSchedule.clear();

        synchronized (itemsByAddress) {
            // Works on a copied snapshot of the wrappers, so additions or removals made while the
            // rebuild runs do not change the lists being grouped.
            itemsToSchedule = Optional.of(Lists.newArrayList(itemsByAddress.values()));
        }

        // With unsolicited messaging on, items whose indexed point is in the driver's integrity
        // set are read once instead of being polled. All other items stay on the periodic
        // schedule.
        if (driver.getConfig().advanced().unsolicitedMessagingEnabled()) {
            logger.debug("Unsolicited messaging enabled.  Searching for known items.");

            // if unsolicited is enabled, we don't need to schedule items that perform an integrity poll
            Map<Boolean, List<Dnp3SubscriptionItem>> knownItems = itemsToSchedule.get()
                .stream()
                .collect(Collectors.groupingBy(item -> {
                    var address = item.getAddress();
                    return driver.getIntegritySet().contains(address.getIndexedPoint());
                }));

            // `true` means the items will still do an integrity poll.
            itemsToSchedule = Optional.ofNullable(knownItems.get(false));
            itemsToSchedule.ifPresent(
                i -> logger.debug("{} unknown items will ignore unsolicited messaging.", i.size())
            );

            // items that are already known run once instead of being scheduled
            itemsToRunOnce = Optional.ofNullable(knownItems.get(true));
        }

        logger.debug("Optimizing and scheduling {} items.", itemsToSchedule.map(List::size).orElse(0));

        if (itemsToSchedule.isPresent()) {
            // need to first group by rate
            Map<Long, List<Dnp3SubscriptionItem>> byRate = itemsToSchedule.get()
                .stream()
                .collect(Collectors.groupingBy(Dnp3SubscriptionItem::getSamplingInterval));

            byRate.forEach((rate, items) -> {
                var newSchedule = optimizer.optimize(items)
                    .stream()
                    .map(r -> {
                        // The millisecond rate is converted to nanoseconds for ScheduledRequest;
                        // 1000 ms becomes 1,000,000,000 ns.
                        var rateNanos = Duration.ofMillis(rate).toNanos();
                        var timer = computeTimer(rate);
                        return new ScheduledRequest(r, rateNanos, timer);
                    })
                    .collect(Collectors.toList());

                currentSchedule.addAll(newSchedule);

                newSchedule.forEach(requestCycle::execute);

                logger.debug("Scheduled {} requests @ {}ms.", newSchedule.size(), rate);
            });
        }

        logger.debug("Optimizing {} items to run once.", itemsToRunOnce.map(List::size).orElse(0));

        // execute immediate, one-time requests
        itemsToRunOnce.ifPresent(
            dnp3SubscriptionItems -> optimizer.optimize(dnp3SubscriptionItems)
                .forEach(requestCycle::execute)
        );

        // Builds one ReadIndicatorsRequest per sampling rate, covering every indicator item at
        // that rate.
        if (!indicatorItems.isEmpty()) {
            List<ScheduledRequest> indicatorSchedule = Lists.newArrayList();

            Map<Long, List<ReadItem>> byRate = (Map) indicatorItems.values()
                .stream()
                .collect(Collectors.groupingBy(item -> (long) item.getSamplingRate()));

            byRate.forEach((rate, items) -> {
                long rateNanos = Duration.ofMillis(rate).toNanos();
                var timer = computeTimer(rate);

                indicatorSchedule.add(
                    new ScheduledRequest(
                        new ReadIndicatorsRequest(items, driver),
                        rateNanos,
                        timer
                    )
                );
            });

            currentSchedule.addAll(indicatorSchedule);
            indicatorSchedule.forEach(requestCycle::execute);
        }
    }

    /**
     * Returns the cached timer for a rate. On first use for that rate, it registers a new timer in
     * the shared metric registry.
     */
    private Timer computeTimer(long rateMillis) {
        return scheduledTimers.computeIfAbsent(
            rateMillis,
            (r) -> Dnp3GatewayHook.METRIC_REGISTRY.timer(getTimerName(rateMillis))
        );
    }

    /**
     * MetricRegistry.name joins the parts with dots, so device "rtu1" at 1000 ms gives
     * "rtu1.request-throughput@1000ms".
     */
    private String getTimerName(long rateMillis) {
        String timerName = String.format("request-throughput@%sms", rateMillis);
        return MetricRegistry.name(driver.getDeviceName(), timerName);
    }

    public void shutdown() {
        logger.debug("Shutting down Dnp3 subscriptions.");

        // Runs as a queued task, so it takes effect after tasks already queued ahead of it. It
        // also unregisters every per-rate timer from the shared registry.
        executionQueue.submit(() -> {
            currentSchedule.forEach(ScheduledRequest::cancel);
            currentSchedule.clear();
            itemsByAddress.clear();
            itemsByIp.clear();
            indicatorItems.clear();
            scheduledTimers.forEach((rate, timer) -> Dnp3GatewayHook.METRIC_REGISTRY.remove(getTimerName(rate)));
            scheduledTimers.clear();
        });
    }

    // DataListener implementation

    @Override
    public void handleAnalogInputEvent(Dnp3ObjectHeader header, List<AnalogInput> analogInputs) {
        // Each typed event callback passes its header and points unchanged to updatePoints.
        updatePoints(header, analogInputs);
    }

    @Override
    public void handleFrozenAnalogInputEvent(Dnp3ObjectHeader header, List<FrozenAnalogInput> frozenAnalogInputs) {
        updatePoints(header, frozenAnalogInputs);
    }

    @Override
    public void handleAnalogOutputEvent(Dnp3ObjectHeader header, List<AnalogOutput> analogOutputs) {
        updatePoints(header, analogOutputs);
    }

    @Override
    public void handleBinaryOutputEvent(Dnp3ObjectHeader header, List<BinaryOutput> binaryOutputs) {
        updatePoints(header, binaryOutputs);
    }

    @Override
    public void handleCounterEvent(Dnp3ObjectHeader header, List<Counter> counters) {
        updatePoints(header, counters);
    }

    @Override
    public void handleFrozenCounterEvent(Dnp3ObjectHeader header, List<FrozenCounter> frozenCounters) {
        updatePoints(header, frozenCounters);
    }

    @Override
    public void handleSingleBitBinaryInputEvent(Dnp3ObjectHeader header, List<SingleBitBinaryInput> binaryInputs) {
        updatePoints(header, binaryInputs);
    }

    @Override
    public void handleDoubleBitBinaryInputEvent(Dnp3ObjectHeader header, List<DoubleBitBinaryInput> binaryInputs) {
        updatePoints(header, binaryInputs);
    }

    @Override
    public void handleOctetStringEvent(Dnp3ObjectHeader header, List<OctetString> octetStrings) {
        updatePoints(header, octetStrings);
    }

    @Override
    public void handleIntegrityPollUpdate(List<? extends Point<?>> points) {
        // Integrity-poll updates have no object header, so null is passed; updatePoints does not
        // read the header.
        updatePoints(null, points);
    }

    /**
     * Builds an IndexedPoint from each point's index and type and sets that point's DataValue on
     * every wrapper at that key. A point with no subscribers gets an empty list from the multimap
     * and is skipped.
     */
    private void updatePoints(Dnp3ObjectHeader header, List<? extends Point<?>> points) {
        for (var point : points) {
            var ip = new IndexedPoint(point.getPointIndex(), point.getPointType());

            // Iterating a view returned by a Guava synchronized multimap requires holding the
            // multimap's lock. Without it, concurrent create or delete tasks could change the list
            // during forEach.
            synchronized (itemsByIp) {
                var items = itemsByIp.get(ip);
                items.forEach(i -> i.setValue(PointUtil.getDataValue(point)));
            }
        }
    }
}
