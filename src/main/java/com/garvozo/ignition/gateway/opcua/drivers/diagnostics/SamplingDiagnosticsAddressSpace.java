package com.garvozo.ignition.gateway.opcua.drivers.diagnostics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.SlidingTimeWindowArrayReservoir;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * The sampling diagnostics of a device: a driver sends {@link SamplingDiagnosticsEvent}s on the
 * {@link #getDiagnosticsBus() bus} (its sampling groups, and the queue and execution time of each request), from
 * which {@link #getSamplingMetrics()} gives the device's {@link SamplingMetrics}. The aggregate figures are also
 * served as variables in the device's {@code [Diagnostics]/Sampling} folder.
 * <p>
 * Durations are kept in nanoseconds (the histograms' unit); throughputs are requests per second.
 */
public class SamplingDiagnosticsAddressSpace extends SampledAddressSpaceFragment {

    private static final String SAMPLING_FOLDER = DIAGNOSTICS_FOLDER + "/Sampling";

    private final AddressSpaceFilter filter;

    private final DeviceContext deviceContext;

    private final SamplingDiagnosticsBus diagnosticsBus;

    private final Object lock = new Object();

    /**
     * Execution times of all requests, scheduled and ad hoc.
     */
    private final Timer aggregateTimer = new Timer();

    /**
     * The current sampling groups, by sampling interval.
     */
    private final Map<Long, SamplingGroup> samplingGroups = new HashMap<>();

    /**
     * Execution times of the scheduled requests, by sampling interval.
     */
    private final Map<Long, Timer> groupTimers = new HashMap<>();

    /**
     * Queue times of the scheduled requests, by sampling interval.
     */
    private final Map<Long, Histogram> groupQueueDurations = new HashMap<>();

    /**
     * @param server        the server.
     * @param composite     the composite of the device.
     * @param deviceContext the context of the device.
     */
    public SamplingDiagnosticsAddressSpace(OpcUaServer server,
                                           AddressSpaceComposite composite,
                                           DeviceContext deviceContext) {
        super(server, composite);

        this.deviceContext = deviceContext;
        this.filter = SimpleAddressSpaceFilter.create(getNodeManager()::containsNode);
        this.diagnosticsBus = new SamplingDiagnosticsBus(event -> {
            onEvent(event);
            return Unit.INSTANCE;
        });

        getLifecycleManager().addStartupTask(this::addDiagnosticNodes);
    }

    @Override
    public AddressSpaceFilter getFilter() {
        return filter;
    }

    /**
     * @return the bus the driver sends its sampling events on.
     */
    public SamplingDiagnosticsBus getDiagnosticsBus() {
        return diagnosticsBus;
    }

    private void onEvent(SamplingDiagnosticsEvent event) {
        if (event instanceof SamplingDiagnosticsEvent.ScheduledTimingData timingData) {
            synchronized (lock) {
                long interval = timingData.getSamplingInterval();

                groupTimers.computeIfAbsent(interval, i -> new Timer())
                    .update(timingData.getExecutionDurationNanos(), TimeUnit.NANOSECONDS);
                groupQueueDurations.computeIfAbsent(interval, i -> newQueueHistogram())
                    .update(timingData.getQueueDurationNanos());
                aggregateTimer.update(timingData.getExecutionDurationNanos(), TimeUnit.NANOSECONDS);
            }
        } else if (event instanceof SamplingDiagnosticsEvent.AdhocTimingData timingData) {
            synchronized (lock) {
                aggregateTimer.update(timingData.getExecutionDurationNanos(), TimeUnit.NANOSECONDS);
            }
        } else if (event instanceof SamplingDiagnosticsEvent.SamplingGroupChange change) {
            synchronized (lock) {
                samplingGroups.clear();
                for (SamplingGroup group : change.getSamplingGroups()) {
                    samplingGroups.put(group.getSamplingInterval(), group);
                }

                Set<Long> intervals = new HashSet<>(samplingGroups.keySet());
                groupTimers.keySet().retainAll(intervals);
                groupQueueDurations.keySet().retainAll(intervals);
            }
        } else if (event instanceof SamplingDiagnosticsEvent.GetSamplingMetrics request) {
            request.getMetrics().complete(getSamplingMetrics());
        }
    }

    /**
     * @return the sampling metrics of the device: the aggregate of all requests, and one entry per current sampling
     * group, by increasing sampling interval.
     */
    public SamplingMetrics getSamplingMetrics() {
        synchronized (lock) {
            int requestCount = 0;
            List<SamplingMetrics.SamplingGroupStats> groupStats = new ArrayList<>();

            List<SamplingGroup> groups = new ArrayList<>(samplingGroups.values());
            groups.sort(Comparator.comparingLong(SamplingGroup::getSamplingInterval));

            for (SamplingGroup group : groups) {
                long interval = group.getSamplingInterval();
                Timer timer = groupTimers.computeIfAbsent(interval, i -> new Timer());
                Histogram queueDurations = groupQueueDurations.computeIfAbsent(interval, i -> newQueueHistogram());

                double meanExecutionMillis = timer.getSnapshot().getMean() / 1_000_000.0;

                // the share of the sampling interval the group's requests take, one after another
                double overloadFactor = interval > 0
                    ? group.getRequestCount() * meanExecutionMillis / interval
                    : 0.0;

                groupStats.add(new SamplingMetrics.SamplingGroupStats(
                    group.getRequestCount(),
                    (int) interval,
                    queueDurations.getSnapshot().getMean() / 1_000_000.0,
                    overloadFactor,
                    timer.getSnapshot(),
                    timer.getMeanRate(),
                    timer.getOneMinuteRate()
                ));

                requestCount += group.getRequestCount();
            }

            SamplingMetrics.AggregateStats aggregateStats = new SamplingMetrics.AggregateStats(
                requestCount,
                monitoredItemCount(),
                aggregateTimer.getSnapshot(),
                aggregateTimer.getMeanRate(),
                aggregateTimer.getOneMinuteRate()
            );

            return new SamplingMetrics(aggregateStats, groupStats);
        }
    }

    private int monitoredItemCount() {
        return deviceContext.getSubscriptionModel().getDataItems(deviceContext.getName()).size();
    }

    private static Histogram newQueueHistogram() {
        return new Histogram(new SlidingTimeWindowArrayReservoir(1, TimeUnit.MINUTES));
    }

    private void addDiagnosticNodes() {
        NodeId folderNodeId = deviceContext.nodeId(SAMPLING_FOLDER);

        UaFolderNode folder = new UaFolderNode(
            getNodeContext(),
            folderNodeId,
            deviceContext.qualifiedName("Sampling"),
            LocalizedText.english("Sampling")
        );
        getNodeManager().addNode(folder);
        folder.addReference(new Reference(
            folderNodeId,
            NodeIds.Organizes,
            deviceContext.nodeId(DIAGNOSTICS_FOLDER).expanded(),
            Reference.Direction.INVERSE
        ));

        addVariable(deviceContext, SAMPLING_FOLDER, "RequestCount", NodeIds.Int32,
            () -> getSamplingMetrics().getAggregateStats().getRequestCount());
        addVariable(deviceContext, SAMPLING_FOLDER, "MonitoredItemCount", NodeIds.Int32,
            () -> getSamplingMetrics().getAggregateStats().getMonitoredItemCount());
        addVariable(deviceContext, SAMPLING_FOLDER, "MeanThroughput", NodeIds.Double,
            () -> getSamplingMetrics().getAggregateStats().getMeanThroughput());
        addVariable(deviceContext, SAMPLING_FOLDER, "OneMinuteThroughput", NodeIds.Double,
            () -> getSamplingMetrics().getAggregateStats().getOneMinuteThroughput());
    }

}
