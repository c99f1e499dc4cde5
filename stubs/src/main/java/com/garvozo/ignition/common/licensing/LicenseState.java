/* Stand-in for the Ignition platform's LicenseState: the state a module is started with. */
package com.garvozo.ignition.common.licensing;

import java.time.Duration;
import java.time.Instant;

/**
 * A module's licence state. There is no licensed state: a module runs in trial, which ends at its expiry.
 */
public final class LicenseState {

    /**
     * How long a trial runs at the most, as on an unlicensed gateway.
     */
    public static final Duration TRIAL_PERIOD = Duration.ofHours(2);

    private final Instant trialExpiry;

    private LicenseState(Instant trialExpiry) {
        this.trialExpiry = trialExpiry;
    }

    /**
     * The state of a module running in trial until {@code expiry}, but no longer than {@link #TRIAL_PERIOD} from now.
     */
    public static LicenseState trial(Instant expiry) {
        Instant latest = Instant.now().plus(TRIAL_PERIOD);
        return new LicenseState(expiry.isAfter(latest) ? latest : expiry);
    }

    public boolean isTrialExpired() {
        return !Instant.now().isBefore(trialExpiry);
    }
}
