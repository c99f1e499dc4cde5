package com.garvozo.ignition.gateway.licensing;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Modules run in trial, and the end of the trial reaches the modules' listeners.
 */
class LicenseManagerTest {

    @Test
    void trialExpiryReachesTheListeners() throws Exception {
        LicenseManager manager = new LicenseManager(Duration.ofMillis(300));
        try {
            assertFalse(manager.getLicenseState("module").isTrialExpired());

            CompletableFuture<LicenseStateUpdateEvent> expired = new CompletableFuture<>();
            manager.addLicenseStateUpdateListener("module", expired::complete);

            assertTrue(expired.get(5, TimeUnit.SECONDS).getLicenseState().isTrialExpired());
        } finally {
            manager.shutdown();
        }
    }
}
