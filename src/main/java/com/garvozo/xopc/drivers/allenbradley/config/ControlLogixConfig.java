/*
 * Holds a ControlLogix device's settings in the same two-section shape as the CompactLogix record.
 * The one difference is that the advanced section carries a slot number, which getSlotNumber
 * passes through instead of a fixed value. The form annotations set each field's category, label,
 * default and bounds, and validate enforces the hostname, poll-rate and concurrency rules into the
 * caller's builder. DEFAULT uses empty text fields, timeout 2000, poll rate 1000, slot 0 and two
 * concurrent requests.
 */
package com.garvozo.xopc.drivers.allenbradley.config;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

import java.util.Objects;

/**
 * Configuration for ControlLogix PLC devices.
 */
public record ControlLogixConfig(
    Connectivity connectivity,

    Advanced advanced
) implements LogixDriverConfig {
    /**
     * Rejects a null section at construction with a NullPointerException that names it. Because of
     * this, validate and the getters can reach into both sections freely.
     */
    public ControlLogixConfig {
        connectivity = Objects.requireNonNull(connectivity, "connectivity cannot be null");
        advanced = Objects.requireNonNull(advanced, "advanced cannot be null");
    }

    /**
     * Default values for a ControlLogix device configuration
     */
    public static final ControlLogixConfig DEFAULT = new ControlLogixConfig(
        new Connectivity("", "", 2000, ""),
        new Advanced(false, false, 1000, 0, 2)
    );

    /**
     * Both section checks always run, connectivity first, so a single pass collects every error
     * rather than stopping at the first one.
     */
    public void validate(ValidationErrors.Builder errors) {
        connectivity.validate(errors);
        advanced.validate(errors);
    }

    /**
     * Connectivity configuration for the device
     */
    public record Connectivity(
        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Hostname *")
        @Required
        @Description("The IP address or hostname of the device.")
        String hostname,

        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Local Address")
        @Description("Address of network adapter to connect from.")
        String localAddress,

        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.NUMBER)
        @Label("Timeout *")
        @Minimum("0")
        @DefaultValue("2000")
        @Required
        @Description("Request timeout in milliseconds.")
        int timeout,

        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Connection Path")
        String path
    ) {
        /**
         * Private to the nested record but reachable from the enclosing one. It requires a
         * hostname and leaves localAddress and path optional.
         */
        private void validate(ValidationErrors.Builder errors) {
            errors.requireNotBlank("connectivity.hostname", hostname);
        }
    }

    /**
     * Advanced configuration options
     */
    public record Advanced(
        @FormCategory("ADVANCED")
        @FormField(FormFieldType.CHECKBOX)
        @Label("Disable Automatic Browse")
        @DefaultValue("false")
        boolean disableAutomaticBrowse,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.CHECKBOX)
        @Label("Show String Arrays")
        @DefaultValue("false")
        boolean showStringArrays,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.NUMBER)
        @Label("Status Request Poll Rate *")
        @Minimum("1")
        @DefaultValue("1000")
        @Required
        @Description("Controls the poll rate for status requests, in milliseconds.")
        int statusPollRate,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.NUMBER)
        @Label("Slot Number")
        @Minimum("0")
        @DefaultValue("0")
        int slotNumber,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.NUMBER)
        @Label("Max Concurrent Requests *")
        @Minimum("1")
        @Maximum("12")
        @DefaultValue("2")
        @Required
        @Description("Number of concurrent requests allowed. Must be between 1 and 12.")
        int concurrentRequests
    ) {
        private void validate(ValidationErrors.Builder errors) {
            errors.checkField(statusPollRate > 0, "advanced.statusPollRate", "must be greater than 0")
                  .checkField(concurrentRequests >= 1 && concurrentRequests <= 12,
                      "advanced.concurrentRequests", "must be between 1 and 12");
        }
    }

    /**
     * The getters flatten the two sections into the LogixDriverConfig view, and each one reads
     * exactly one record component.
     */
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

    /**
     * Unlike the CompactLogix record, the slot comes from user configuration, defaulting to 0.
     */
    @Override
    public int getSlotNumber() {
        return advanced.slotNumber();
    }

    @Override
    public String getPath() {
        return connectivity.path();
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
