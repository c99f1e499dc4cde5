/*
 * Holds MicroLogix device settings as connectivity and advanced records, with form annotations
 * that set each field's category, label, default and minimum. It does not implement
 * LogixDriverConfig, so callers read values through the record accessors, for example
 * connectivity().hostname(). Code validation covers only the hostname, and the other limits exist
 * only as form annotations. DEFAULT sets timeout 2000 and a browse cache timeout of 240000
 * milliseconds, with both checkboxes off.
 */
package com.garvozo.xopc.drivers.allenbradley.config;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;

import java.util.Objects;

public record MicroLogixDriverConfig(
    Connectivity connectivity,

    Advanced advanced
) {
    /**
     * A null section throws NullPointerException here. Because of this, validate can call
     * connectivity().hostname() without guarding against null.
     */
    public MicroLogixDriverConfig {
        connectivity = Objects.requireNonNull(connectivity, "connectivity cannot be null");
        advanced = Objects.requireNonNull(advanced, "advanced cannot be null");
    }

    /**
     * Default values for a MicroLogix device configuration
     */
    public static final MicroLogixDriverConfig DEFAULT = new MicroLogixDriverConfig(
        new Connectivity("", "", 2000, ""),
        new Advanced(false, false, 240000)
    );

    public void validate(ValidationErrors.Builder errors) {
        errors.requireNotBlank("connectivity.hostname", connectivity().hostname());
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
    ) {}

    /**
     * Advanced configuration options for the device
     */
    public record Advanced(
        @FormCategory("ADVANCED")
        @FormField(FormFieldType.CHECKBOX)
        @Label("Disable Processor Browse")
        @DefaultValue("false")
        boolean disableProcessorBrowse,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.CHECKBOX)
        @Label("Use Zero TNS Connections")
        @DefaultValue("false")
        boolean useZeroTnsConnections,

        @FormCategory("ADVANCED")
        @FormField(FormFieldType.NUMBER)
        @Label("Browse Cache Timeout *")
        @Minimum("0")
        @DefaultValue("240000")
        @Required
        @Description("Cache timeout in milliseconds.")
        int browseCacheTimeout
    ) {}
}
