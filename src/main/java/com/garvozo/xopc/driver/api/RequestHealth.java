/*
 * Collects request timing statistics into StatMetric objects split by request rate. A rate of -1
 * marks unscheduled requests, which feed three fixed metrics. For any other rate, the first wire,
 * queue or total update creates a StatMetric, keeps it in a map keyed by that rate, and registers
 * driver tags under "[Diagnostics]/Requests/@<rate>ms/..." that read from it. Updates and getters
 * all synchronize on this instance. The getters return the live maps and metrics themselves.
 */
package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.xopc.driver.api.tags.DriverTagManager;
import com.garvozo.xopc.driver.api.tags.StatMetricDriverTag;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RequestHealth {

    /**
     * Metrics for rate -1; these are created once and are not affected by clearScheduled.
     */
    final StatMetric unscheduledWireMetric;
    final StatMetric unscheduledQueueMetric;
    final StatMetric unscheduledTotalMetric;

    /**
     * Per-rate metrics, keyed by the rate that the tag paths display in milliseconds.
     */
    final Map<Integer, StatMetric> wireMetrics;
    final Map<Integer, StatMetric> queueMetrics;
    final Map<Integer, StatMetric> totalMetrics;

    final StatMetric rawRpsMetrics;

    final DriverTagManager metaTagManager;

    public RequestHealth(DriverTagManager metaTagManager) {
        this.metaTagManager = metaTagManager;
        this.wireMetrics = new HashMap<Integer, StatMetric>();
        this.queueMetrics = new HashMap<Integer, StatMetric>();
        this.totalMetrics = new HashMap<Integer, StatMetric>();
        this.rawRpsMetrics = new StatMetric(TimeUnit.MILLISECONDS);
        this.unscheduledWireMetric = new StatMetric(TimeUnit.MILLISECONDS);
        this.unscheduledQueueMetric = new StatMetric(TimeUnit.MILLISECONDS);
        this.unscheduledTotalMetric = new StatMetric(TimeUnit.MILLISECONDS);
    }


    /**
     * The start timestamp is passed unchanged to StatMetric.update.
     */
    public synchronized void updateWireMetric(int rate, long startTime) {
        if (rate == -1) {
            updateUnscheduledWire(startTime);
        } else {
            updateScheduledWire(rate, startTime);
        }
    }

    private void updateUnscheduledWire(long startTime) {
        unscheduledWireMetric.update(startTime);
    }

    private void updateScheduledWire(int rate, long startTime) {
        StatMetric stat = wireMetrics.get(rate);
        if (stat == null) {
            stat = new StatMetric(TimeUnit.MILLISECONDS);
            wireMetrics.put(rate, stat);
            // Tags are registered only when the map has no entry for the rate. After
            // clearScheduled, the next update creates a fresh StatMetric and registers its tags
            // again.
            metaTagManager.addDriverTag(new StatMetricDriverTag(String.format("[Diagnostics]/Requests/@%sms/Average Wire Time",
                    rate), stat, StatMetric.Metric.AverageDuration));
        }
        stat.update(startTime);
    }


    public synchronized void updateQueueMetric(int rate, long startTime) {
        if (rate == -1) {
            updateUnscheduledQueue(startTime);
        } else {
            updateScheduledQueue(rate, startTime);
        }
    }

    private void updateUnscheduledQueue(long startTime) {
        unscheduledQueueMetric.update(startTime);
    }

    private void updateScheduledQueue(int rate, long startTime) {
        StatMetric stat = queueMetrics.get(rate);
        if (stat == null) {
            stat = new StatMetric(TimeUnit.MILLISECONDS);
            queueMetrics.put(rate, stat);
            metaTagManager.addDriverTag(new StatMetricDriverTag(String.format("[Diagnostics]/Requests/@%sms/Average Queue Time",
                    rate), stat, StatMetric.Metric.AverageDuration));
        }
        // The queue metric is only ever exposed through its average duration tag.
        stat.update(startTime);
    }


    public synchronized void updateTotalMetric(int rate, long startTime) {
        if (rate == -1) {
            updateUnscheduledTotal(startTime);
        } else {
            updateScheduledTotal(rate, startTime);
        }
    }

    private void updateUnscheduledTotal(long startTime) {
        unscheduledTotalMetric.update(startTime);
    }

    private void updateScheduledTotal(int rate, long startTime) {
        StatMetric stat = totalMetrics.get(rate);
        if (stat == null) {
            stat = new StatMetric(TimeUnit.MILLISECONDS);
            totalMetrics.put(rate, stat);
            // Total time per rate gets five tags, all reading the same StatMetric through
            // different metric views.
            metaTagManager.addDriverTag(new StatMetricDriverTag(String.format("[Diagnostics]/Requests/@%sms/Throughput", rate), stat, StatMetric.Metric.Throughput));
            metaTagManager.addDriverTag(new StatMetricDriverTag(String.format("[Diagnostics]/Requests/@%sms/Minimum Duration", rate), stat, StatMetric.Metric.MinDuration));
            metaTagManager.addDriverTag(new StatMetricDriverTag(String.format("[Diagnostics]/Requests/@%sms/Maximum Duration", rate), stat, StatMetric.Metric.MaxDuration));
            metaTagManager.addDriverTag(new StatMetricDriverTag(String.format("[Diagnostics]/Requests/@%sms/Average Duration", rate), stat, StatMetric.Metric.AverageDuration));
            metaTagManager.addDriverTag(new StatMetricDriverTag(String.format("[Diagnostics]/Requests/@%sms/Last Duration", rate), stat, StatMetric.Metric.LastDuration));
        }
        stat.update(startTime);
    }


    public synchronized void updateRawRpsMetrics(long startTime) {
        // Raw RPS metric gets no tag from this class; it is reachable only through
        // getRawRpsMetrics.
        rawRpsMetrics.update(startTime);
    }

    /**
     * Empties only the three per-rate maps; the unscheduled and raw RPS metrics keep their data,
     * and this method does not remove tags already registered.
     */
    public synchronized void clearScheduled(){
        wireMetrics.clear();
        queueMetrics.clear();
        totalMetrics.clear();
    }

    public synchronized StatMetric getUnscheduledWireMetric() {
        return unscheduledWireMetric;
    }

    public synchronized StatMetric getUnscheduledQueueMetric() {
        return unscheduledQueueMetric;
    }

    public synchronized StatMetric getUnscheduledTotalMetric() {
        return unscheduledTotalMetric;
    }


    /**
     * Returns the backing map itself, not a copy; later updates that add rates appear in it, and
     * they are made while holding this object's monitor.
     */
    public synchronized Map<Integer, StatMetric> getWireMetrics() {
        return wireMetrics;
    }

    public synchronized Map<Integer, StatMetric> getQueueMetrics() {
        return queueMetrics;
    }

    public synchronized Map<Integer, StatMetric> getTotalMetrics() {
        return totalMetrics;
    }

    public synchronized StatMetric getRawRpsMetrics() {
        return rawRpsMetrics;
    }
}
