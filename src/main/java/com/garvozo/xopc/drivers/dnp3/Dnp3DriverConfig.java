/*
 * Holds the gateway settings for one DNP3 driver connection as three nested records: connection
 * addressing and timing, protocol behaviour, and the default value type for each point kind. The
 * annotations on each component describe how the settings form shows it, with its category, label,
 * widget, default and bounds. validate re-checks the numeric bounds in code and reports each
 * failure into one shared ValidationErrors builder under a dotted key such as connectivity.port.
 * Only Connectivity and Advanced are validated. DEFAULT supplies a full instance whose numeric,
 * boolean and enum values match the @DefaultValue annotations.
 */
package com.garvozo.xopc.drivers.dnp3;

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
import com.garvozo.xopc.drivers.dnp3.util.Dnp3ValueType;
import com.garvozo.xopc.drivers.dnp3.util.ImplementationLevel;

/**
 * Components are positional, so the constructor order is connectivity, advanced, defaults.
 * validate dereferences the first two, so neither may be null when it is called.
 */
public record Dnp3DriverConfig(
    Connectivity connectivity,
    Advanced advanced,
    Defaults defaults
) {

    /**
     * Delegates to each section in turn, and both write into the same builder, so one call gathers
     * the errors from both sections. Defaults is not visited, because its components are enum
     * selections with no range to check.
     */
    public void validate(ValidationErrors.Builder errors) {
        connectivity.validate(errors);
        advanced.validate(errors);
    }

    public static final Dnp3DriverConfig DEFAULT = new Dnp3DriverConfig(
        new Connectivity("", 20000, "", 3, 4, 5000),
        new Advanced(3600_000, true, false, 249, 0, true, ImplementationLevel.FOUR),
        new Defaults(
            Dnp3ValueType.Analog.INTEGER,
            Dnp3ValueType.Analog.INTEGER,
            Dnp3ValueType.Analog.INTEGER,
            Dnp3ValueType.Counter.INTEGER,
            Dnp3ValueType.Counter.INTEGER,
            Dnp3ValueType.Binary.WITH_FLAGS,
            Dnp3ValueType.Binary.WITH_FLAGS,
            Dnp3ValueType.Binary.WITH_FLAGS
        )
    );


    public record Connectivity(
        @FormCategory("CONNECTIVITY") @FormField(FormFieldType.TEXT) @Label("Hostname *")
            @Required
            @Description("The IP Address of the device.")
            String hostname,

        @FormCategory("CONNECTIVITY") @FormField(FormFieldType.NUMBER) @Label("Port *")
            @DefaultValue("20000")
            @Required
            @Description("The port to use when connecting to a DNP3 device.")
            @Minimum("1")
            @Maximum("65535")
            int port,

        @FormCategory("CONNECTIVITY") @FormField(FormFieldType.TEXT) @Label("Local Address")
            @Description("Address of network adapter to connect from.")
            String localAddress,

        @FormCategory("CONNECTIVITY") @FormField(FormFieldType.NUMBER) @Label("Source Address *")
            @DefaultValue("3")
            @Required
            @Description("Address of the (local) master station.")
            @Minimum("0")
            @Maximum("65535")
            int sourceAddress,

        @FormCategory("CONNECTIVITY") @FormField(FormFieldType.NUMBER) @Label("Destination Address *")
            @DefaultValue("4")
            @Required
            @Description("Address of the (remote) outstation.")
            @Minimum("0")
            @Maximum("65535")
            int destinationAddress,

        @FormCategory("CONNECTIVITY") @FormField(FormFieldType.NUMBER) @Label("Message Timeout *")
            @DefaultValue("5000")
            @Required
            @Description("The amount of time to wait for a message response from the outstation.")
            @Minimum("1")
            int timeout
    ) {
        // Each condition is true for a valid value, and the message is the text reported under the
        // dotted key when the condition is false.
        public void validate(ValidationErrors.Builder errors) {
            errors.requireNotBlank("connectivity.hostname", hostname);
            // Inclusive range: ports 1 and 65535 pass, while 0 and 65536 fail.
            errors.checkField(port >= 1 && port <= 65535, "connectivity.port", "must be between 1 and 65,535");
            // timeout only needs to be positive. It has no upper bound, matching the single
            // @Minimum("1") on the component.
            errors.checkField(timeout > 0, "connectivity.timeout", "must be greater than 0");
            // Both station addresses accept 0 through 65535 inclusive, the full unsigned 16-bit
            // range, so 65535 passes while 65536 and -1 fail.
            errors.checkField(sourceAddress >= 0 && sourceAddress <= 65535, "connectivity.sourceAddress",
                "must be between 0 and 65,535");
            errors.checkField(destinationAddress >= 0 && destinationAddress <= 65535, "connectivity.destinationAddress",
                "must be between 0 and 65,535");
        }
    }

    /**
     * integrityPollInterval has no range check here, so any int passes validation, including zero
     * and negative values. The three booleans and the enum need no check either.
     */
    public record Advanced(
        @FormCategory("ADVANCED") @FormField(FormFieldType.NUMBER) @Label("Integrity Poll Interval *")
            @DefaultValue("3600000")
            @Required
            @Description("The interval at which to perform an integrity poll, in millis. A value <= 0 disables polling.")
            int integrityPollInterval,

        @FormCategory("ADVANCED") @FormField(FormFieldType.CHECKBOX) @Label("Direct Operate enabled")
            @DefaultValue("true")
            @Description("When true, the Direct-Operate function code is used on a write, otherwise Select-Operate is used.")
            boolean directOperateEnabled,

        @FormCategory("ADVANCED") @FormField(FormFieldType.CHECKBOX) @Label("Unsolicited Messages Enabled")
            @DefaultValue("false")
            @Description("When true, the outstation may send unsolicited messages for Class 1, 2, and 3 data.")
            boolean unsolicitedMessagingEnabled,

        @FormCategory("ADVANCED") @FormField(FormFieldType.NUMBER) @Label("Message Fragment Size *")
            @DefaultValue("249")
            @Required
            @Description("The maximum size of a message fragment in the application layer.")
            @Minimum("1")
            int maxMessageFragmentSize,

        @FormCategory("ADVANCED") @FormField(FormFieldType.NUMBER) @Label("Retries *")
            @DefaultValue("0")
            @Required
            @Description("The number of retries on a message timeout.")
            @Minimum("0")
            int retries,

        @FormCategory("ADVANCED") @FormField(FormFieldType.CHECKBOX) @Label("Time Synchronization Enabled")
            @DefaultValue("true")
            @Description("When true, automatically synchronizes the gateway time to the outstation when requested.")
            boolean timeSynchronizationEnabled,

        @FormCategory("ADVANCED") @FormField(FormFieldType.SELECT) @Label("Default Outstation Conformance Level")
            @DefaultValue("FOUR")
            @Description("The default DNP3 Application Layer level subset to use when communicating with the outstation.")
            ImplementationLevel implementationLevel
    ) {
        public void validate(ValidationErrors.Builder errors) {
            // Matches @Minimum("1"): a fragment size of 0 or less is reported, and 1 passes.
            errors.checkField(maxMessageFragmentSize > 0, "advanced.maxMessageFragmentSize",
                "must be greater than 0");
            // Zero retries is valid and is also the value in DEFAULT.
            errors.checkField(retries >= 0, "advanced.retries", "must be non-negative");
        }
    }

    /**
     * Has no validate method. Each component is an enum from Dnp3ValueType: analog points use
     * Analog, counters use Counter, and binary-style points use Binary. DEFAULT picks INTEGER for
     * the analog and counter kinds and WITH_FLAGS for the binary kinds.
     */
    public record Defaults(
        @FormCategory("DEFAULT VALUE TYPES") @FormField(FormFieldType.SELECT) @Label("Analog Input Points")
            @DefaultValue("INTEGER")
            @Description("The default value type to use when reading an analog input point.")
            Dnp3ValueType.Analog analogInput,

        @FormCategory("DEFAULT VALUE TYPES") @FormField(FormFieldType.SELECT) @Label("Analog Input Frozen Points")
            @DefaultValue("INTEGER")
            @Description("The default value type to use when reading a frozen analog input point.")
            Dnp3ValueType.Analog frozenAnalogInput,

        @FormCategory("DEFAULT VALUE TYPES") @FormField(FormFieldType.SELECT) @Label("Analog Output Points")
            @DefaultValue("INTEGER")
            @Description("The default value type to use when reading/writing an analog output point.")
            Dnp3ValueType.Analog analogOutput,

        @FormCategory("DEFAULT VALUE TYPES") @FormField(FormFieldType.SELECT) @Label("Counter Points")
            @DefaultValue("INTEGER")
            @Description("The default value type to use when reading a counter point.")
            Dnp3ValueType.Counter counter,

        @FormCategory("DEFAULT VALUE TYPES") @FormField(FormFieldType.SELECT) @Label("Counter Frozen Points")
            @DefaultValue("INTEGER")
            @Description("The default value type to use when reading a frozen counter point.")
            Dnp3ValueType.Counter frozenCounter,

        @FormCategory("DEFAULT VALUE TYPES") @FormField(FormFieldType.SELECT) @Label("Binary Input Points")
            @DefaultValue("WITH_FLAGS")
            @Description("The default value type to use when reading a binary input point.")
            Dnp3ValueType.Binary binaryInput,

        @FormCategory("DEFAULT VALUE TYPES") @FormField(FormFieldType.SELECT)
            @Label("Double-Bit Binary Input Points")
            @DefaultValue("WITH_FLAGS")
            @Description("The default value type to use when reading a double-bit binary input point.")
            Dnp3ValueType.Binary doubleBitBinaryInput,

        @FormCategory("DEFAULT VALUE TYPES") @FormField(FormFieldType.SELECT) @Label("Binary Output Points")
            @DefaultValue("WITH_FLAGS")
            @Description("The default value type to use when reading a binary output point.")
            Dnp3ValueType.Binary binaryOutput
    ) {}

}
