/*
 * Holds the user-editable settings of a Modbus TCP driver as one immutable record made of six
 * nested records, one per form category. The nested records carry the field annotations: category,
 * label, field type, default and description text. The outer record implements
 * ModbusDriverSettings by flattening them through one-line getters, each reading a single nested
 * component. DEFAULT supplies a full starting configuration, and validate records problems into a
 * caller-supplied ValidationErrors.Builder rather than throwing. Every getter and validate
 * dereference the nested records, so those must be non-null before either is used.
 */
package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;
import com.garvozo.xopc.drivers.modbus2.configuration.settings.ModbusDriverSettings;

/**
 * Component order matches the positional arguments used by DEFAULT, so reordering components
 * changes every positional construction of this record.
 */
public record ModbusTcpConfig(
    Connectivity connectivity,
    RequestOptimization requestOptimization,
    WriteRequests writeRequests,
    ReadRequests readRequests,
    Advanced advanced,
    StringHandling stringHandling
) implements ModbusDriverSettings {

    public static final ModbusTcpConfig DEFAULT = new ModbusTcpConfig(
        new Connectivity("", 502, "", 2000),
        new RequestOptimization(125, 123, 125, 2000, 2000, 1, true),
        new WriteRequests(true, false, true),
        new ReadRequests(true, true, true),
        new Advanced(true, false, false, 1),
        new StringHandling(false, false, false)
    );

    /**
     * Adds errors to the builder instead of throwing, keyed by dotted paths that name the nested
     * record and its component. Only the hostname and the concurrent request count are checked
     * here; every other value passes through as given. A null connectivity or requestOptimization
     * makes this method throw NullPointerException before any error is recorded.
     */
    public void validate(ValidationErrors.Builder errors) {

        // A blank hostname, such as the empty string in DEFAULT, is recorded under
        // connectivity.hostname.
        errors.requireNotBlank("connectivity.hostname", connectivity().hostname());

        // The range is inclusive: 1 and 16 pass, while 0 or 17 records the message under
        // requestOptimization.concurrentRequests. The condition comes first, so true means the
        // field is valid. DEFAULT uses 1 and passes.
        errors.checkField(
            requestOptimization.concurrentRequests() >= 1 && requestOptimization.concurrentRequests() <= 16,
            "requestOptimization.concurrentRequests",
            "must be between 1 and 16");
    }

    public record Connectivity(
        @FormCategory("CONNECTIVITY")
        @FormField(FormFieldType.TEXT)
        @Label("Hostname *")
        @Description("Hostname/IP address of the Modbus device.")
        @Required String hostname,
        @FormCategory("CONNECTIVITY")
        @Label("Port *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("502")
        @Description("Port to connect to.")
        int port,
        @FormCategory("CONNECTIVITY")
        @Label("Local Address")
        @FormField(FormFieldType.TEXT)
        @Description("Address of network adapter to connect from.")
        String localAddress,
        @FormCategory("CONNECTIVITY")
        @Label("Communication Timeout *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2000")
        @Description("Maximum amount of time to wait for a response.")
        int communicationTimeout
    ) {}

    /**
     * Per-request size limits for each data area, plus concurrency and gap spanning.
     * concurrentRequests is the only one bounded by validate. Holding registers have separate read
     * and write limits, with the write limit defaulting to 123 against 125 for reads.
     */
    public record RequestOptimization(
        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Max Holding Registers Per Read Request *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("125")
        @Description("Maximum number of Holding Registers allowed per read request.")
        int maxHoldingRegistersPerRequest,
        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Max Holding Registers Per Write Request *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("123")
        @Description("Maximum number of Holding Registers allowed per write request.")
        int maxHoldingRegistersPerWriteRequest,
        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Max Input Registers Per Request *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("125")
        @Description("Maximum number of Input Registers allowed per read request.")
        int maxInputRegistersPerRequest,
        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Max Coils Per Request *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2000")
        @Description("Maximum number of Coils allowed per read request.")
        int maxCoilsPerRequest,
        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Max Discrete Inputs Per Request *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("2000")
        @Description("Maximum number of Discrete Inputs allowed per read request.")
        int maxDiscreteInputsPerRequest,
        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Concurrent Requests *")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("1")
        @Description("Number of concurrent requests allowed."
        )int concurrentRequests,
        @FormCategory("REQUEST OPTIMIZATION")
        @Label("Span Gaps")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("true")
        @Description("Whether or not to span address gaps when optimizing requests, " +
            "reducing the number of requests but increasing the amount of data requested at once.")
        boolean spanGaps
    ) {}

    /**
     * Switches for the multi-item write function codes named in the descriptions.
     * forceMultipleRegisterWritesEnabled defaults to false, while the two allow flags default to
     * true, both here and in DEFAULT.
     */
    public record WriteRequests(
        @FormCategory("WRITE REQUESTS")
        @Label("Allow Write Multiple Registers Request")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("true")
        @Description("Enable or disable Modbus function code 0x10, Write Multiple Registers. Some devices may not " +
            "support this function code. Caution, disabling this option will break the ability to write 32-bit and String values correctly to registers.")
        boolean writeMultipleRegistersRequestAllowed,
        @FormCategory("WRITE REQUESTS")
        @Label("Force Multiple Register Writes")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("false")
        @Description("Force the use of Modbus function code 0x10, Write Multiple Registers, on write requests.")
        boolean forceMultipleRegisterWritesEnabled,
        @FormCategory("WRITE REQUESTS")
        @Label("Allow Write Multiple Coils Request")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("true")
        @Description("Enable or disable Modbus function code 0x0F, Write Multiple Coils. Some devices may not " +
            "support this function code.")
        boolean writeMultipleCoilsRequestAllowed
    ) {}

    /**
     * Each flag, when false, is described as splitting reads of that area into single-item
     * requests. All three default to true in both the annotations and DEFAULT.
     */
    public record ReadRequests(
        @FormCategory("READ REQUESTS")
        @Label("Allow Read Multiple Registers Request")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("true")
        @Description("If disabled all registers will be read in individual read requests. Disable with caution.")
        boolean readMultipleRegistersRequestAllowed,
        @FormCategory("READ REQUESTS")
        @Label("Allow Read Multiple Coils")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("true")
        @Description("If disabled all coils will be read in individual read requests. Disable with caution.")
        boolean readMultipleCoilsAllowed,
        @FormCategory("READ REQUESTS")
        @Label("Allow Read Multiple Discrete Inputs")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("true")
        @Description("If disabled all discrete inputs will be read in individual read requests. Disable with " +
            "caution.")
        boolean readMultipleDiscreteInputsAllowed
    ) {}

    /**
     * Connection recovery, word order, address base and retry behaviour. maxRetryCount defaults to
     * 1 and, like the other fields here, is not range-checked by validate.
     */
    public record Advanced(
        @FormCategory("ADVANCED")
        @Label("Reconnect After Consecutive Timeouts")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("true")
        @Description("Force a reconnect after 3 consecutive timeouts.")
        boolean reconnectAfterConsecutiveTimeouts,
        @FormCategory("ADVANCED")
        @Label("Reverse Word Order")
        @Description("If true, the low word comes before the high word.")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("false")
        boolean reverseWordOrder,
        @FormCategory("ADVANCED")
        @Label("Zero-based Addressing")
        @FormField(FormFieldType.CHECKBOX)
        @DefaultValue("false")
        @Description("If true, the address range for each area starts at 0. If false, the range starts at 1.")
        boolean zeroBasedAddressing,
        @FormCategory("ADVANCED")
        @Label("Max Retry Count")
        @FormField(FormFieldType.NUMBER)
        @DefaultValue("1")
        @Description(
            "Maximum number of times to retry a read request after receiving a response containing an " +
            "allowable Exception Code (GatewayPathUnavailable, GatewayTargetDeviceFailToRespond, " +
            "SlaveDeviceBusy, or SlaveDeviceFailure)."
        )
        int maxRetryCount
    ) {}

    public record StringHandling(
        @FormCategory("STRING HANDLING")
        @Label("Reverse String Byte Order")
        @FormField(FormFieldType.CHECKBOX)
        boolean reverseByteOrder,
        @FormCategory("STRING HANDLING")
        @Label("Right Justify Strings")
        @FormField(FormFieldType.CHECKBOX)
        boolean rightJustifyStrings,
        @FormCategory("STRING HANDLING")
        @Label("Read Raw Strings")
        @FormField(FormFieldType.CHECKBOX)
        @Description("Whether or not to read the entire length of a string, ignoring any null bytes encountered.")
        boolean readRawStrings
    ) {}

    /**
     * Each override from here on returns one component of one nested record and adds no logic of
     * its own. A null nested record makes the matching getter throw NullPointerException.
     */
    @Override
    public int getCommunicationTimeout() {
        return connectivity.communicationTimeout();
    }

    @Override
    public int getMaxCoilsPerRequest() {
        return requestOptimization.maxCoilsPerRequest();
    }

    @Override
    public int getMaxHoldingRegistersPerRequest() {
        // This is the read limit only; write requests use the separate value returned by
        // getMaxHoldingRegistersPerWriteRequest, which defaults to 123 rather than 125.
        return requestOptimization.maxHoldingRegistersPerRequest();
    }

    @Override
    public int getMaxHoldingRegistersPerWriteRequest() {
        return requestOptimization.maxHoldingRegistersPerWriteRequest();
    }

    @Override
    public int getMaxInputRegistersPerRequest() {
        return requestOptimization.maxInputRegistersPerRequest();
    }

    @Override
    public int getMaxDiscreteInputsPerRequest() {
        return requestOptimization.maxDiscreteInputsPerRequest();
    }

    @Override
    public int getMaxRetryCount() {
        // Comes from Advanced rather than RequestOptimization, because maxRetryCount sits in the
        // ADVANCED form category.
        return advanced.maxRetryCount();
    }

    @Override
    public boolean isReverseWordOrder() {
        return advanced.reverseWordOrder();
    }

    @Override
    public boolean isZeroBasedAddressing() {
        return advanced.zeroBasedAddressing();
    }

    @Override
    public boolean isSpanGaps() {
        // Comes from RequestOptimization rather than Advanced, because spanGaps sits in that form
        // category.
        return requestOptimization.spanGaps();
    }

    @Override
    public boolean isWriteMultipleRegistersRequestAllowed() {
        return writeRequests.writeMultipleRegistersRequestAllowed();
    }

    @Override
    public boolean isWriteMultipleCoilsRequestAllowed() {
        return writeRequests.writeMultipleCoilsRequestAllowed();
    }

    @Override
    public boolean isForceMultipleRegisterWritesEnabled() {
        // The force flag and the allow flag for multiple register writes are stored and returned
        // independently; this record does not combine them.
        return writeRequests.forceMultipleRegisterWritesEnabled();
    }

    @Override
    public boolean isReadMultipleRegistersRequestAllowed() {
        return readRequests.readMultipleRegistersRequestAllowed();
    }

    @Override
    public boolean isReadMultipleCoilsAllowed() {
        return readRequests.readMultipleCoilsAllowed();
    }

    @Override
    public boolean isReadMultipleDiscreteInputsAllowed() {
        return readRequests.readMultipleDiscreteInputsAllowed();
    }

    @Override
    public boolean isReconnectAfterConsecutiveTimeouts() {
        return advanced.reconnectAfterConsecutiveTimeouts();
    }

    @Override
    public boolean isReverseStringByteOrder() {
        // Maps the interface name isReverseStringByteOrder onto the component
        // StringHandling.reverseByteOrder. The names differ, so a rename must follow the accessor
        // rather than the name.
        return stringHandling.reverseByteOrder();
    }

    @Override
    public boolean isReadRawStrings() {
        return stringHandling.readRawStrings();
    }

    @Override
    public boolean isRightJustifyStrings() {
        // Right justification and raw string reading are independent flags, and DEFAULT leaves
        // both off.
        return stringHandling.rightJustifyStrings();
    }
}
