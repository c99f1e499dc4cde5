/* Stand-in for the Ignition platform's LicenseState: the state a module is started with. */
package com.garvozo.ignition.common.licensing;

import java.time.Instant;

/**
 * A module's licence state. There is no licensed state: a module runs in trial, which ends at its expiry.
 */
public final class LicenseState {

    private final Instant trialExpiry;

    private LicenseState(Instant trialExpiry) {
        this.trialExpiry = trialExpiry;
    }

    /**
     * The state of a module running in trial until {@code expiry}.
     */
    public static LicenseState trial(Instant expiry) {
        return new LicenseState(expiry);
    }

    public boolean isTrialExpired() {
        return !Instant.now().isBefore(trialExpiry);
    }
}
