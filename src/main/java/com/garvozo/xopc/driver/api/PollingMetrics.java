package com.garvozo.xopc.driver.api;

import com.codahale.metrics.Snapshot;

import java.util.List;

/**
 * Polling statistics of a driver: one aggregate over all requests plus one entry per polling rate.
 *
 * @param aggregateStats     statistics over all requests.
 * @param rateStats          statistics per polling rate.
 * @param concurrentRequests the number of requests the driver may have outstanding at once.
 */
public record PollingMetrics(AggregateStats aggregateStats, List<RateStats> rateStats, int concurrentRequests) {

    /**
     * @param itemCount           the number of subscribed items.
     * @param requestCount        the number of scheduled requests.
     * @param snapshot            request durations, in nanoseconds.
     * @param meanThroughput      mean requests per second.
     * @param oneMinuteThroughput requests per second over the last minute.
     * @param medianMillis        the median request duration in milliseconds.
     */
    public record AggregateStats(int itemCount,
                                 int requestCount,
                                 Snapshot snapshot,
                                 double meanThroughput,
                                 double oneMinuteThroughput,
                                 double medianMillis) {}

    /**
     * @param rate                the polling rate in milliseconds.
     * @param requestCount        the number of scheduled requests at this rate.
     * @param snapshot            request durations, in nanoseconds.
     * @param meanThroughput      mean requests per second.
     * @param oneMinuteThroughput requests per second over the last minute.
     * @param medianMillis        the median request duration in milliseconds.
     */
    public record RateStats(int rate,
                            int requestCount,
                            Snapshot snapshot,
                            double meanThroughput,
                            double oneMinuteThroughput,
                            double medianMillis) {}

}
