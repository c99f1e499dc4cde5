/*
 * Keeps the result of the subclass's refresh() and returns it until it reaches the configured age
 * or is invalidated; the next getValue call then recomputes it.
 */
package com.garvozo.xopc.drivers.tcp;

import java.util.concurrent.TimeUnit;

public abstract class CachedValue<T> {
    private final long validFor;
    private final TimeUnit timeUnit;

    private volatile T cachedValue;
    private volatile long lastUpdate = -1;

    public CachedValue(long validFor, TimeUnit timeUnit) {
        this.validFor = validFor;
        this.timeUnit = timeUnit;
    }

    public final T getValue() {
        if (cachedValue == null || isExpired()) {
            cachedValue = refresh();
            lastUpdate = System.nanoTime();
        }

        return cachedValue;
    }

    private boolean isExpired() {
        var timeSinceLastUpdate = System.nanoTime() - lastUpdate;
        // Elapsed time is truncated to the unit, so with a one-second lifetime a value aged 1.9 s
        // counts as 1 and expires.
        return timeUnit.convert(timeSinceLastUpdate, TimeUnit.NANOSECONDS) >= validFor;
    }

    public void invalidate() {
        cachedValue = null;
    }

    protected abstract T refresh();

}
