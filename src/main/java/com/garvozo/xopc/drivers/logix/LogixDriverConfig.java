/*
 * Holds a Logix device's settings as two nested records, one for connection parameters and one for
 * tuning parameters, and their annotations drive the generated settings form. DEFAULT supplies the
 * starting values for a new device. validate flags a blank hostname, and DEFAULT's hostname is
 * empty, so a default config is flagged until a hostname is entered.
 */
package com.garvozo.xopc.drivers.logix;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

public record LogixDriverConfig(
    Connectivity connectivity,
    Advanced advanced
) {

    public static final LogixDriverConfig DEFAULT = new LogixDriverConfig(
        new Connectivity(
            "",
            44818,
            "",
            2_000,
            ""
        ),
        new Advanced(
            true,
            5_000,
            500,
            16_000,
            0,
            2
        )
    );

    /**
     * Only the hostname is checked, so ports, timeouts and counts pass as given, including zero or
     * negative numbers. The key is the dotted field path, the same path the hook's migration
     * encoder maps the legacy hostname column to.
     */
    public void validate(ValidationErrors.Builder errors) {
        errors.requireNotBlank("connectivity.hostname", connectivity.hostname());
    }

    /**
     * The component order is the constructor's positional order, and DEFAULT relies on it.
     * Reordering two components of the same type, such as the int port and timeout, would silently
     * swap DEFAULT's values.
     */
    record Connectivity(
        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Hostname *")
        @Required
        String hostname,

        @FormCategory("CONNECTIVITY")
        @Label("Port *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("44818")
        int port,

        @FormCategory("CONNECTIVITY")
        @Label("Local Address")
        @FormField(FormFieldType.TEXT)
        @Description("Address of network adapter to connect from.")
        String localAddress,

        @FormCategory("CONNECTIVITY")
        @Label("Timeout *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2000")
        @Description("Max amount of time to wait, in milliseconds, for responses from the processor.")
        int timeout,

        @FormCategory("CONNECTIVITY")
        @Label("Connection Path")
        @FormField(FormFieldType.TEXT)
        @Description("Optionally, the connection path to the processor. If specified, the slot number setting is ignored, so be sure to terminate the path with backplane and slot number.")
        String connectionPath
    ) { }

    /**
     * Every component is tagged with the "ADVANCED" category, the name the hook's settings form
     * passes in its category set. Per its description, concurrentRequests caps both unconnected
     * requests and connected requests, and therefore the number of CIP connections.
     */
    record Advanced(
        @FormCategory("ADVANCED")
        @Label("Automatic Rebrowse")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("true")
        @Description("Monitor for tag additions and UDT changes and automatically initiate a re-browse when detected. " +
            "If this is disabled tags will only be browsed when connecting and reconnecting.")
        boolean automaticRebrowseEnabled,

        @FormCategory("ADVANCED")
        @Label("Identity Request Frequency *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("5000")
        @Description("Frequency, in milliseconds, that the request to read CIP Identity Object attributes occurs at.")
        int identityRequestFrequency,

        @FormCategory("ADVANCED")
        @Label("CIP Connection Size *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("500")
        @Description("The CIP connection size to use during Forward Open requests.")
        int cipConnectionSize,

        @FormCategory("ADVANCED")
        @Label("CIP Connection Timeout *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("16000")
        @Description("Target timeout, in milliseconds, for CIP connections and RPI.")
        int cipConnectionTimeout,

        @FormCategory("ADVANCED")
        @Label("Slot Number *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("0")
        @Description("The slot number in which the processor resides. If not in a rack, usually 0.")
        int slotNumber,

        @FormCategory("ADVANCED")
        @Label("Max Concurrent Requests *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2")
        @Description("Controls both the max number of concurrent unconnected requests and the max number of concurrent " +
            "connected requests (and therefore CIP connections) allowed.")
        int concurrentRequests
    ) { }

}
