package com.garvozo.xopc.driver.api.tags;

import com.garvozo.ignition.common.StatMetric;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * A {@link DriverTag} showing one figure of a {@link StatMetric} (throughput or a duration in milliseconds) as a
 * Double.
 */
public class StatMetricDriverTag implements DriverTag {

    private final String address;
    private final StatMetric statMetric;
    private final StatMetric.Metric metric;

    /**
     * @param address    the address of the tag, elements separated by "/".
     * @param statMetric the statistics to show.
     * @param metric     which figure of the statistics to show.
     */
    public StatMetricDriverTag(String address, StatMetric statMetric, StatMetric.Metric metric) {
        this.address = address;
        this.statMetric = statMetric;
        this.metric = metric;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public OpcUaDataType getDataType() {
        return OpcUaDataType.Double;
    }

    @Override
    public DataValue getValue() {
        double value;

        switch (metric) {
            case Throughput:
                value = statMetric.getThroughput();
                break;
            case MinDuration:
                value = statMetric.getMin();
                break;
            case MaxDuration:
                value = statMetric.getMax();
                break;
            case AverageDuration:
                value = statMetric.getAvg();
                break;
            case LastDuration:
                value = statMetric.getLast();
                break;
            default:
                throw new IllegalArgumentException("unknown metric: " + metric);
        }

        return new DataValue(new Variant(value));
    }

    @Override
    public String toString() {
        return String.format("StatMetricDriverTag[%s, %s]", address, metric);
    }

}
