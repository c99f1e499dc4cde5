/* Stand-in for the Ignition platform's StatMetric: duration statistics and throughput of a repeated operation. */
package com.garvozo.ignition.common;

import com.codahale.metrics.Meter;

import java.util.concurrent.TimeUnit;

/**
 * Each {@link #update(long)} records one operation that started at {@code startTime} and ends now. The start time is
 * read in this metric's unit: {@link System#currentTimeMillis()} for milliseconds and coarser units,
 * {@link System#nanoTime()} for finer ones. Durations are reported in the same unit; throughput in operations per second.
 */
public class StatMetric {

    public enum Metric {
        Throughput,
        MinDuration,
        MaxDuration,
        AverageDuration,
        LastDuration
    }

    private final TimeUnit unit;
    private final Meter meter = new Meter();

    private long count;
    private double sum;
    private double min;
    private double max;
    private double last;

    public StatMetric(TimeUnit unit) {
        this.unit = unit;
    }

    public synchronized void update(long startTime) {
        double duration = Math.max(0, now() - startTime);

        if (count == 0 || duration < min) {
            min = duration;
        }
        if (count == 0 || duration > max) {
            max = duration;
        }
        count++;
        sum += duration;
        last = duration;
        meter.mark();
    }

    public double getThroughput() {
        return meter.getOneMinuteRate();
    }

    public synchronized double getMin() {
        return min;
    }

    public synchronized double getMax() {
        return max;
    }

    public synchronized double getAvg() {
        return count == 0 ? 0 : sum / count;
    }

    public synchronized double getLast() {
        return last;
    }

    private long now() {
        if (unit.compareTo(TimeUnit.MILLISECONDS) >= 0) {
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } else {
            return unit.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        }
    }
}
