/*
 * Holds the connection and protocol settings for the driver as two nested records, whose
 * annotations describe the form fields shown in the CONNECTIVITY and ADVANCED categories. The
 * outer record implements S7DriverSettings by forwarding each getter to the matching nested
 * component. Validation runs only on the connectivity group and reports problems into a
 * caller-supplied ValidationErrors builder.
 */
package com.garvozo.xopc.drivers.siemens;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S7DriverSettings;

public record S7DriverConfig(
        Connectivity connectivity,
        S7DriverConfig.Advanced advanced
) implements S7DriverSettings {

    /**
     * Preset with port 102, timeout 2000 ms, PDU size 240, rack 0, CPU slot 2 and reconnect
     * enabled; hostname and local address are left empty for the user to fill in.
     */
    public static final S7DriverConfig DEFAULT_300_400 = new S7DriverConfig(
            new Connectivity("", 102, "", 2000),
            new Advanced(240, 0, 2, true)
    );

    /**
     * Identical to the 300/400 preset except the CPU slot is 1, matching the slot named in the
     * cpuSlotNumber description.
     */
    public static final S7DriverConfig DEFAULT_1200_1500 = new S7DriverConfig(
            new Connectivity("", 102, "", 2000),
            new Advanced(240, 0, 1, true)
    );

    /**
     * Delegates only to connectivity, so advanced values such as pduSize and rackNumber are never
     * range-checked; a null connectivity component throws NullPointerException here.
     */
    public void validate(ValidationErrors.Builder errors) {
        connectivity.validate(errors);
    }

    public record Connectivity(

            @FormCategory("CONNECTIVITY")
            @FormField(FormFieldType.TEXT)
            @Label("Hostname *")
            @Required
            @Description("The IP Address of the device.")
            String hostname,

            @FormCategory("CONNECTIVITY")
            @FormField(FormFieldType.NUMBER)
            @Label("Port *")
            @DefaultValue("102")
            @Required
            @Description("Port to connect to.")
            int port,

            @FormCategory("CONNECTIVITY")
            @FormField(FormFieldType.TEXT)
            @Label("Local Address")
            @Description("Address of network adapter to connect from.")
            String localAddress,

            @FormCategory("CONNECTIVITY")
            @FormField(FormFieldType.NUMBER)
            @Label("Timeout *")
            @DefaultValue("2000")
            @Required
            @Description("The request timeout in milliseconds.")
            int timeout

    ) {
        /**
         * Checks hostname and port only; localAddress and timeout are accepted as given, so a zero
         * or negative timeout passes.
         */
        public void validate(ValidationErrors.Builder errors) {
            errors.requireNotBlank(
                    "connectivity.hostname",
                    hostname
            );

            // The bounds are inclusive: 0 and 65536 fail the condition, while 1, 65535 and the
            // default 102 satisfy it.
            errors.checkField(
                    port >= 1 && port <= 65535,
                    "connectivity.port",
                    "must be between 1 and 65,535"
            );
        }
    }

    /**
     * cpuSlotNumber is the only numeric field without a DefaultValue; the right value depends on
     * the CPU family, which the description and the two presets set to 2 or 1.
     */
    public record Advanced(

            @FormCategory("ADVANCED")
            @FormField(FormFieldType.NUMBER)
            @Label("PDU Size *")
            @DefaultValue("240")
            @Required
            @Description("Protocol Data Unit size.")
            int pduSize,

            @FormCategory("ADVANCED")
            @FormField(FormFieldType.NUMBER)
            @Label("Rack Number *")
            @DefaultValue("0")
            @Required
            @Description("Rack number in the PLC configuration.")
            int rackNumber,

            @FormCategory("ADVANCED")
            @FormField(FormFieldType.NUMBER)
            @Label("CPU Slot Number *")
            @Required
            @Description("CPU slot number in the rack. S7-300/400 default slot 2, S7-1200/1500 default slot 1.")
            int cpuSlotNumber,

            @FormCategory("ADVANCED")
            @FormField(FormFieldType.CHECKBOX)
            @Label("Reconnect After Consecutive Timeouts")
            @DefaultValue("true")
            @Description("Reconnect to the device after consecutive request timeouts.")
            boolean reconnectAfterConsecutiveTimeouts
    ) {
    }


    /**
     * Each getter reads through the nested record's accessor, so a null connectivity or advanced
     * component makes the matching getters throw NullPointerException.
     */
    @Override
    public String getHostname() {
        return connectivity().hostname();
    }

    @Override
    public String getLocalAddress() {
        return connectivity().localAddress();
    }

    @Override
    public int getTimeout() {
        return connectivity().timeout();
    }

    @Override
    public int getPort() {
        return connectivity().port();
    }

    /**
     * The advanced-group values reach callers exactly as entered, since validate never inspects
     * them.
     */
    @Override
    public int getPDUSize() {
        return advanced().pduSize();
    }

    @Override
    public int getRackNumber() {
        return advanced().rackNumber();
    }

    @Override
    public int getCPUSlotNumber() {
        return advanced().cpuSlotNumber();
    }

    @Override
    public boolean isReconnectAfterConsecutiveTimeouts() {
        return advanced().reconnectAfterConsecutiveTimeouts();
    }
}
