/*
 * Holds a driver's connection and advanced settings as two nested records and exposes them through
 * the flat LogixDriverConfig getters. validate passes one shared error builder to each nested
 * record in turn. DEFAULT supplies a 2000 timeout, a status poll rate of 1000 and two concurrent
 * requests, with blank text fields.
 */
package com.garvozo.xopc.drivers.allenbradley.config;

import com.garvozo.ignition.gateway.config.ValidationErrors;

public record CompactLogixConfig(
    Connectivity connectivity,
    Advanced advanced
) implements LogixDriverConfig {

    public static final CompactLogixConfig DEFAULT = new CompactLogixConfig(
        new Connectivity("", "", 2000, ""),
        new Advanced(false, false, 1000, 2)
    );

    /**
     * Adds problems to the caller's builder, connectivity checks first and then advanced checks.
     */
    public void validate(ValidationErrors.Builder errors) {
        connectivity.validate(errors);
        advanced.validate(errors);
    }

    public record Connectivity(
        String hostname,
        String localAddress,
        int timeout,
        String path
    ) {
        private void validate(ValidationErrors.Builder errors) {
            // Only the hostname is checked here; timeout, path and local address are accepted as
            // given.
            errors.requireNotBlank("connectivity.hostname", hostname);
        }
    }

    public record Advanced(
        boolean disableAutomaticBrowse,
        boolean showStringArrays,
        int statusPollRate,
        int concurrentRequests
    ) {
        private void validate(ValidationErrors.Builder errors) {
            // The checks are chained on the builder. The second one accepts 1 through 12
            // inclusive: 0 and 13 are flagged, while 1 and 12 pass. A poll rate of 0 is also
            // flagged.
            errors.checkField(statusPollRate > 0, "advanced.statusPollRate", "must be greater than 0")
                .checkField(concurrentRequests >= 1 && concurrentRequests <= 12, "advanced.concurrentRequests", "must be between 1 and 12");
        }
    }

    @Override
    public String getHostname() {
        return connectivity.hostname();
    }

    @Override
    public String getLocalAddress() {
        return connectivity.localAddress();
    }

    @Override
    public int getTimeout() {
        return connectivity.timeout();
    }

    @Override
    public int getSlotNumber() {
        // This record has no slot field, so the slot is reported as 0 in every case.
        return 0;
    }

    @Override
    public String getPath() {
        return connectivity.path;
    }

    @Override
    public int getConcurrentRequests() {
        return advanced.concurrentRequests();
    }

    @Override
    public boolean isDisableAutomaticBrowse() {
        return advanced.disableAutomaticBrowse();
    }

    @Override
    public boolean isShowStringArrays() {
        return advanced.showStringArrays();
    }

    @Override
    public int getStatusPollRate() {
        return advanced.statusPollRate();
    }
}
