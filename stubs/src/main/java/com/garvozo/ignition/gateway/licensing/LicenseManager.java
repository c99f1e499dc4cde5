/*
 * Stand-in for the Ignition gateway's LicenseManager. It never grants a licence: every module runs in trial, as on an
 * unlicensed gateway, and when the trial period ends the listeners are told that the trial has expired.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LicenseManager {

    private static final Duration TRIAL_PERIOD = LicenseState.TRIAL_PERIOD;

    private final Map<String, List<LicenseStateUpdateListener>> listeners = new ConcurrentHashMap<>();

    private final LicenseState trial;

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "license-trial-timer");
        thread.setDaemon(true);
        return thread;
    });

    public LicenseManager() {
        trial = LicenseState.trial(Instant.now().plus(TRIAL_PERIOD));
        timer.schedule(this::trialExpired, TRIAL_PERIOD.toMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * The state a module is started with.
     */
    public LicenseState getLicenseState(String moduleId) {
        return trial;
    }

    public void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        listeners.computeIfAbsent(moduleId, id -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        listeners.getOrDefault(moduleId, List.of()).remove(listener);
    }

    private void trialExpired() {
        listeners.forEach((moduleId, list) -> list.forEach(
            listener -> listener.licenseStateUpdated(new LicenseStateUpdateEvent(moduleId, trial))));
    }

    public void shutdown() {
        timer.shutdownNow();
    }
}
