package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@link DriverDiagnostics} of a driver: categories created on first use. Categories of a polling rate are named
 * "@&lt;rate&gt;ms" and are dropped by {@link #clearRateCategories()} when the request schedule changes.
 */
public class DriverDiagnosticsImpl implements DriverDiagnostics {

    private static final String RATE_CATEGORY_PREFIX = "@";

    private final Map<String, DiagnosticsCategory> categories = new ConcurrentHashMap<>();

    private final String deviceName;
    private final LoggerEx log;

    /**
     * @param deviceName the name of the driver's device.
     * @param log        the driver's logger.
     */
    public DriverDiagnosticsImpl(String deviceName, LoggerEx log) {
        this.deviceName = deviceName;
        this.log = log;
    }

    @Override
    public Collection<DiagnosticsCategory> getCategories() {
        return new ArrayList<>(categories.values());
    }

    /**
     * @param name the name of the category.
     * @return the category, created if it did not exist.
     */
    public DiagnosticsCategory getCategory(String name) {
        return categories.computeIfAbsent(name, DiagnosticsCategory::new);
    }

    /**
     * Drop the categories of polling rates.
     */
    public void clearRateCategories() {
        categories.keySet().removeIf(name -> name.startsWith(RATE_CATEGORY_PREFIX));

        if (log.isTraceEnabled()) {
            log.trace(String.format("Cleared rate categories of %s.", deviceName));
        }
    }

}
