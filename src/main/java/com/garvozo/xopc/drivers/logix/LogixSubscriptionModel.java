/*
 * Tracks which controller tags the driver's subscription items refer to and turns them into
 * batched read requests. itemsAdded and itemsRemoved resolve each item's address against the
 * browse state, either as a whole tag or as a bit of a host tag. They then update a shared map of
 * per-address subscription entries, doing all of this as tasks on executionQueue. After any
 * change, a delayed optimization pass cancels the current schedule, groups entries by sampling
 * rate and asks ReadOptimizer for requests per rate. It then hands those requests to the
 * RequestExecutor and reports the sampling groups on the diagnostics bus.
 */
package com.garvozo.xopc.drivers.logix;

import com.digitalpetri.enip.cip.CipClient;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SerialExecutionQueue;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingGroup;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseState;
import com.garvozo.xopc.drivers.logix.cip.CipConnectionPool;
import com.garvozo.xopc.drivers.logix.requests.AbstractRequest;
import com.garvozo.xopc.drivers.logix.requests.LogixSubscriptionItem;
import com.garvozo.xopc.drivers.logix.requests.ReadOptimizer;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class LogixSubscriptionModel {

    private final LoggerEx logger;

    /**
     * Keyed by the whole-tag address or, for bit items, the host tag address, so all bit
     * subscriptions on one tag share one entry. It is a plain HashMap, and every read and write of
     * it happens inside a task on executionQueue.
     */
    private final Map<String, LogixSubscriptionItem> logixItems = Maps.newHashMap();
    /**
     * Requests handed out by the last optimization pass, kept so the next pass or shutdown can
     * flag them canceled.
     */
    private final List<AbstractRequest> currentSchedule = Lists.newCopyOnWriteArrayList();

    /**
     * True from the moment a delayed optimization is scheduled until optimizeAndSchedule starts,
     * so a burst of adds and removes shares one pass.
     */
    private volatile boolean optimizeScheduled = false;

    private final SerialExecutionQueue<Runnable> executionQueue;
    private final LogixDriver driver;
    private final CipClient client;
    private final CipConnectionPool connectionPool;
    private final RequestExecutor requestExecutor;
    private final LogixBrowseState browseState;

    public LogixSubscriptionModel(LogixDriver driver,
                                  CipClient client,
                                  CipConnectionPool connectionPool,
                                  RequestExecutor requestExecutor,
                                  LogixBrowseState browseState,
                                  ExecutorService executor) {

        this.driver = driver;
        this.client = client;
        this.connectionPool = connectionPool;
        this.requestExecutor = requestExecutor;
        this.browseState = browseState;

        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", driver.getDriverContext().getDeviceName())
            .build(String.format("drivers.LogixDriver.%s", getClass().getSimpleName()));

        executionQueue = new SerialExecutionQueue<>(SerialExecutionQueue.RUNNABLE_EXECUTOR, executor);
    }

    public void itemsAdded(List<? extends SubscriptionItem> items) {
        logger.debugf("submitting itemsAdded for %s items", items.size());

        executionQueue.submit(() -> {
            logger.debugf("handling itemsAdded for %s items", items.size());

            for (SubscriptionItem item : items) {
                // A direct tag match is tried before bit parsing, so an address that names a known
                // tag is never treated as a bit reference.
                Optional<LogixTag> tag = browseState.tag(item.getAddress());

                if (tag.isPresent()) {
                    LogixSubscriptionItem lsi = logixItems.computeIfAbsent(
                            item.getAddress(),
                            a -> new LogixSubscriptionItem(tag.get())
                    );

                    lsi.addTagItem(item);
                } else {
                    Matcher matcher = LogixDriver.BIT_PATTERN.matcher(item.getAddress());

                    if (matcher.matches()) {
                        // Group 1 is the host tag address and group 2 the bit number. parseInt
                        // throws NumberFormatException if group 2 is not a decimal int, which
                        // would end this task before the remaining items and eventuallyOptimize.
                        String hostAddress = matcher.group(1);
                        int bitIndex = Integer.parseInt(matcher.group(2));

                        Optional<LogixTag> hostTag = browseState.tag(hostAddress);

                        if (hostTag.isPresent()) {
                            LogixSubscriptionItem logixItem = logixItems.computeIfAbsent(
                                    hostAddress,
                                    a -> new LogixSubscriptionItem(hostTag.get())
                            );

                            // The bit number is stored on the item itself, since the shared entry
                            // is keyed by the host address only.
                            item.setAddressObject(bitIndex);

                            logixItem.addBitItem(item);
                        } else {
                            // host tag unknown: report a bad status
                            DataValue badValue = new DataValue(2156462080L);
                            item.setValue(badValue);
                        }
                    } else {
                        // address unknown: report a bad status
                        DataValue badValue = new DataValue(2156462080L);
                        item.setValue(badValue);
                    }
                }
            }

            // Called once per batch, after all items are in the map.
            eventuallyOptimize();
        });
    }

    public void itemsRemoved(List<? extends SubscriptionItem> items) {
        logger.debugf("submitting itemsRemoved for %s items", items.size());

        executionQueue.submit(() -> {
            logger.debugf("handling itemsRemoved for %s items", items.size());

            for (SubscriptionItem item : items) {
                Matcher matcher = LogixDriver.BIT_PATTERN.matcher(item.getAddress());

                // Removal tests the bit pattern first and then the plain address. A missing entry
                // is ignored, and an entry is dropped once its last item leaves so the next pass
                // no longer builds reads for it.
                if (matcher.matches()) {
                    String hostAddress = matcher.group(1);

                    Optional.ofNullable(logixItems.get(hostAddress)).ifPresent(lsi -> {
                        lsi.removeBitItem(item);

                        if (lsi.isEmpty()) {
                            logixItems.remove(hostAddress);
                        }
                    });
                } else {
                    Optional.ofNullable(logixItems.get(item.getAddress())).ifPresent(lsi -> {
                        lsi.removeTagItem(item);

                        if (lsi.isEmpty()) {
                            logixItems.remove(item.getAddress());
                        }
                    });
                }
            }

            eventuallyOptimize();
        });
    }

    public void shutdown() {
        executionQueue.submit(() -> {
            // Runs as a queue task, so it takes effect after any add or remove tasks already
            // submitted.
            currentSchedule.forEach(r -> r.setCanceled(true));
            currentSchedule.clear();
            logixItems.clear();
        });
    }

    private void eventuallyOptimize() {
        // Example: items are added at 0 ms and 200 ms. The first call schedules a pass at about
        // 500 ms, and the second sees the flag set, so one pass covers both. The timer only
        // submits the pass to executionQueue, so the pass runs as a queue task like adds and
        // removes.
        if (!optimizeScheduled) {
            OpcUa.SHARED_SCHEDULED_EXECUTOR.schedule(() -> {

                executionQueue.submit(this::optimizeAndSchedule);
            }, 500, TimeUnit.MILLISECONDS);

            optimizeScheduled = true;
        }
    }

    private void optimizeAndSchedule() {
        // Cleared first, so any change queued after this pass starts schedules a new one.
        optimizeScheduled = false;

        logger.debugf("Cancelling %s scheduled requests.", currentSchedule.size());
        // Requests from the previous layout are flagged canceled before the new layout is built
        // and offered.
        currentSchedule.forEach(r -> r.setCanceled(true));
        currentSchedule.clear();

        long startNanos = System.nanoTime();

        logger.debugf("Optimizing and scheduling %s items.", logixItems.size());

        ReadOptimizer optimizer = new ReadOptimizer(
                driver,
                connectionPool.getConnectionSize()
        );

        Set<SamplingGroup> samplingGroups = new HashSet<>();

        // Entries are grouped by sampling rate in milliseconds. With no entries the map is empty,
        // nothing is scheduled and an empty set of sampling groups is sent.
        Map<Long, List<LogixSubscriptionItem>> byRate = logixItems.values().stream()
                .collect(Collectors.groupingBy(item -> (long) item.getSamplingRate()));

        byRate.forEach((rate, items) -> {
            // For example, 1000 ms becomes 1,000,000,000 ns for the optimizer.
            long rateNanos = TimeUnit.NANOSECONDS.convert((long) rate, TimeUnit.MILLISECONDS);
            // This local shadows the field. Collectors.toMap throws IllegalStateException if two
            // entries in one rate group return the same address.
            Map<String, LogixSubscriptionItem> logixItems = items.stream()
                    .collect(Collectors.toMap(LogixSubscriptionItem::getAddress, item -> item));
            List<AbstractRequest> optimized = optimizer.optimize(Lists.newArrayList(logixItems.values()), browseState, rateNanos);

            currentSchedule.addAll(optimized);
            optimized.forEach(requestExecutor::offer);

            logger.debugf("Scheduled %s requests @ %sms.", optimized.size(), rate);

            // One group per rate, holding the number of requests built for it.
            samplingGroups.add(new SamplingGroup((long) rate, optimized.size()));
        });

        long elapsedNanos = System.nanoTime() - startNanos;

        logger.debugf("Optimizing and scheduling %s items took %sms.",
                logixItems.size(), TimeUnit.MILLISECONDS.convert(elapsedNanos, TimeUnit.NANOSECONDS));

        // Sent at the end of each pass with the complete set of groups for the new schedule.
        driver.getDiagnosticsBus().send(new SamplingDiagnosticsEvent.SamplingGroupChange(samplingGroups));
    }

    public void addToSchedule(List<AbstractRequest> requests) {
        // Queued like other schedule changes; the next optimization pass cancels and clears these
        // requests along with the rest.
        executionQueue.submit(() -> currentSchedule.addAll(requests));
    }

    public void removeFromSchedule(List<AbstractRequest> requests) {
        // This only drops the requests from the list; it does not flag them canceled.
        executionQueue.submit(() -> currentSchedule.removeAll(requests));
    }

}
