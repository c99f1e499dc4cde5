/*
 * Holds the settings of a Modbus RTU serial driver as one immutable record made of six nested
 * records, each annotated so that it renders as a form section with labels, defaults and
 * descriptions. It implements ModbusDriverSettings by flattening those groups through one-line
 * getters, so driver code reads each value without knowing which group holds it. DEFAULT gives a
 * complete instance whose values match every field's @DefaultValue except that the serial port is
 * left empty, the one field validate checks. The enums pair each serial option with an int config
 * value and map an int back through a linear lookup that falls back to a fixed constant when
 * nothing matches.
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
 * Each component is a nested group record, and the getters below dereference these components
 * directly, so a null group makes the matching getter throw NullPointerException. Build partial
 * configurations from DEFAULT's groups rather than passing null.
 */
public record ModbusRtuConfig(
        Connectivity connectivity,
        RequestOptimization requestOptimization,
        WriteRequests writeRequests,
        ReadRequests readRequests,
        Advanced advanced,
        StringHandling stringHandling
) implements ModbusDriverSettings {

    public static final ModbusRtuConfig DEFAULT = new ModbusRtuConfig(
            new Connectivity("", BitRate.BitRate_115200, DataBits.DataBits_8, Parity.None, StopBits.StopBits_1,
                    Handshake.None, 2000, false),
            new RequestOptimization(125, 123, 125, 2000, 2000, true),
            new WriteRequests(true, false, true),
            new ReadRequests(true, true, true),
            new Advanced(true, false, false, 1),
            new StringHandling(false, false, false)
    );

    /**
     * Only the serial port is checked here, and the error key "connectivity.serialPort" follows
     * the component path so it can be tied to that form field. Numeric limits such as the timeout
     * or per-request maximums get no range check in this method, so zero or negative values pass
     * through unchanged.
     */
    public void validate(ValidationErrors.Builder errors) {
        errors.requireNotBlank("connectivity.serialPort", connectivity().serialPort());
    }

    public record Connectivity(
            @FormCategory("CONNECTIVITY") @FormField(FormFieldType.TEXT) @Label("Serial Port *") @Required String serialPort,
            @FormCategory("CONNECTIVITY") @Label("Bit Rate") @DefaultValue("BitRate_115200") @FormField(FormFieldType.SELECT) BitRate bitRate,
            @FormCategory("CONNECTIVITY") @Label("Data Bits") @DefaultValue("DataBits_8") @FormField(FormFieldType.SELECT) DataBits dataBits,
            @FormCategory("CONNECTIVITY") @Label("Parity") @DefaultValue("None") @FormField(FormFieldType.SELECT) Parity parity,
            @FormCategory("CONNECTIVITY") @Label("Stop Bits") @DefaultValue("StopBits_1") @FormField(FormFieldType.SELECT) StopBits stopBits,
            @FormCategory("CONNECTIVITY") @Label("Handshake") @DefaultValue("None") @FormField(FormFieldType.SELECT) Handshake handshake,
            @FormCategory("CONNECTIVITY") @Label("Communication Timeout *") @FormField(FormFieldType.NUMBER) @DefaultValue("2000") @Description("Maximum amount of time to wait for a response.") int communicationTimeout,
            @FormCategory("CONNECTIVITY") @Label("RS-485 Mode") @FormField(FormFieldType.CHECKBOX) @DefaultValue("false") @Description("Enable if using RS-485 instead of RS-232.") boolean rs485Mode
    ){}

    /**
     * These limits cap how many registers, coils or discrete inputs one request may cover. The
     * getters below hand them to the driver unchanged, with no clamping.
     */
    public record RequestOptimization(
            @FormCategory("REQUEST OPTIMIZATION") @Label("Max Holding Registers Per Read Request *") @FormField(FormFieldType.NUMBER) @DefaultValue("125") @Description("Maximum number of Holding Registers allowed per read request.") int maxHoldingRegistersPerRequest,
            @FormCategory("REQUEST OPTIMIZATION") @Label("Max Holding Registers Per Write Request *") @FormField(FormFieldType.NUMBER) @DefaultValue("123") @Description("Maximum number of Holding Registers allowed per write request.") int maxHoldingRegistersPerWriteRequest,
            @FormCategory("REQUEST OPTIMIZATION") @Label("Max Input Registers Per Request *") @FormField(FormFieldType.NUMBER) @DefaultValue("125") @Description("Maximum number of Input Registers allowed per read request.") int maxInputRegistersPerRequest,
            @FormCategory("REQUEST OPTIMIZATION") @Label("Max Coils Per Request *") @FormField(FormFieldType.NUMBER) @DefaultValue("2000") @Description("Maximum number of Coils allowed per read request.") int maxCoilsPerRequest,
            @FormCategory("REQUEST OPTIMIZATION") @Label("Max Discrete Inputs Per Request *") @FormField(FormFieldType.NUMBER) @DefaultValue("2000") @Description("Maximum number of Discrete Inputs allowed per read request.") int maxDiscreteInputsPerRequest,
            @FormCategory("REQUEST OPTIMIZATION") @Label("Span Gaps") @FormField(FormFieldType.CHECKBOX) @DefaultValue("true") @Description("Whether or not to span address gaps when optimizing requests, reducing the number of requests but increasing the amount of data requested at once.") boolean spanGaps
    ) {}

    /**
     * The three write flags are independent booleans, and nothing here stops
     * forceMultipleRegisterWritesEnabled from being true while
     * writeMultipleRegistersRequestAllowed is false. Any interplay between them is left to the
     * code that reads these settings.
     */
    public record WriteRequests(
            @FormCategory("WRITE REQUESTS") @Label("Allow Write Multiple Registers Request") @FormField(FormFieldType.CHECKBOX) @DefaultValue("true") @Description("Enable or disable Modbus function code 0x10, Write Multiple Registers. Some devices may not support this function code. Caution, disabling this option will break the ability to write 32-bit and String values correctly to registers.") boolean writeMultipleRegistersRequestAllowed,
            @FormCategory("WRITE REQUESTS") @Label("Force Multiple Register Writes") @FormField(FormFieldType.CHECKBOX) @DefaultValue("false") @Description("Force the use of Modbus function code 0x10, Write Multiple Registers, on write requests.") boolean forceMultipleRegisterWritesEnabled,
            @FormCategory("WRITE REQUESTS") @Label("Allow Write Multiple Coils Request") @FormField(FormFieldType.CHECKBOX) @DefaultValue("true") @Description("Enable or disable Modbus function code 0x0F, Write Multiple Coils. Some devices may not support this function code.") boolean writeMultipleCoilsRequestAllowed
    ) {}

    /**
     * Each flag covers one data area, so disabling multiple-register reads leaves coils and
     * discrete inputs batched as before.
     */
    public record ReadRequests(
            @FormCategory("READ REQUESTS") @Label("Allow Read Multiple Registers Request") @FormField(FormFieldType.CHECKBOX) @DefaultValue("true") @Description("If disabled all registers will be read in individual read requests. Disable with caution.") boolean readMultipleRegistersRequestAllowed,
            @FormCategory("READ REQUESTS") @Label("Allow Read Multiple Coils") @FormField(FormFieldType.CHECKBOX) @DefaultValue("true") @Description("If disabled all coils will be read in individual read requests. Disable with caution.") boolean readMultipleCoilsAllowed,
            @FormCategory("READ REQUESTS") @Label("Allow Read Multiple Discrete Inputs") @FormField(FormFieldType.CHECKBOX) @DefaultValue("true") @Description("If disabled all discrete inputs will be read in individual read requests. Disable with caution.") boolean readMultipleDiscreteInputsAllowed
    ) {}

    /**
     * maxRetryCount is a plain int with a default of 1, and no bound is applied to it in this
     * record or in validate.
     */
    public record Advanced(
            @FormCategory("ADVANCED") @Label("Reconnect After Consecutive Timeouts") @FormField(FormFieldType.CHECKBOX) @DefaultValue("true") @Description("Force a reconnect after 3 consecutive timeouts.") boolean reconnectAfterConsecutiveTimeouts,
            @FormCategory("ADVANCED") @Label("Reverse Word Order") @Description("If true, the low word comes before the high word.") @FormField(FormFieldType.CHECKBOX)
            @DefaultValue("false") boolean reverseWordOrder,
            @FormCategory("ADVANCED") @Label("Zero-based Addressing") @FormField(FormFieldType.CHECKBOX) @DefaultValue("false") @Description("If true, the address range for each area starts at 0. If false, the range starts at 1.") boolean zeroBasedAddressing,
            @FormCategory("ADVANCED") @Label("Max Retry Count") @FormField(FormFieldType.NUMBER) @DefaultValue("1") @Description("Maximum number of times to retry a read request after receiving a response containing an allowable Exception Code (GatewayPathUnavailable, GatewayTargetDeviceFailToRespond, SlaveDeviceBusy, or SlaveDeviceFailure).") int maxRetryCount
    ) {}

    /**
     * These string flags are exposed through getters whose names differ slightly from the
     * components: reverseByteOrder is read by isReverseStringByteOrder.
     */
    public record StringHandling(
            @FormCategory("STRING HANDLING") @Label("Reverse String Byte Order") @FormField(FormFieldType.CHECKBOX) @DefaultValue("false") boolean reverseByteOrder,
            @FormCategory("STRING HANDLING") @Label("Right Justify Strings") @FormField(FormFieldType.CHECKBOX) @DefaultValue("false") boolean rightJustifyStrings,
            @FormCategory("STRING HANDLING") @Label("Read Raw Strings") @FormField(FormFieldType.CHECKBOX) @Description("Whether or not to read the entire length of a string, ignoring any null bytes encountered.") @DefaultValue("false") boolean readRawStrings
    ) {}

    /**
     * The getters read the nested records' fields directly instead of calling their accessors.
     * This compiles because the records are nested in this type, and it gives the same values
     * because record accessors are not overridden here.
     */
    @Override public int getCommunicationTimeout()                  { return connectivity.communicationTimeout; }
    @Override public int getMaxCoilsPerRequest()                    { return requestOptimization.maxCoilsPerRequest; }
    @Override public int getMaxHoldingRegistersPerRequest()         { return requestOptimization.maxHoldingRegistersPerRequest; }
    @Override public int getMaxHoldingRegistersPerWriteRequest()    { return requestOptimization.maxHoldingRegistersPerWriteRequest; }
    @Override public int getMaxInputRegistersPerRequest()           { return requestOptimization.maxInputRegistersPerRequest; }
    @Override public int getMaxDiscreteInputsPerRequest()           { return requestOptimization.maxDiscreteInputsPerRequest; }
    @Override public int getMaxRetryCount()                         { return advanced.maxRetryCount; }

    @Override public boolean isReverseWordOrder()                   { return advanced.reverseWordOrder; }
    @Override public boolean isZeroBasedAddressing()                { return advanced.zeroBasedAddressing; }
    @Override public boolean isSpanGaps()                           { return requestOptimization.spanGaps; }

    /**
     * The write and read flags pass straight through. A new component added to any group needs
     * both a matching getter here and a new entry in DEFAULT's constructor call.
     */
    @Override public boolean isWriteMultipleRegistersRequestAllowed()  { return writeRequests.writeMultipleRegistersRequestAllowed; }
    @Override public boolean isWriteMultipleCoilsRequestAllowed()      { return writeRequests.writeMultipleCoilsRequestAllowed; }
    @Override public boolean isForceMultipleRegisterWritesEnabled()    { return writeRequests.forceMultipleRegisterWritesEnabled; }

    @Override public boolean isReadMultipleRegistersRequestAllowed()   { return readRequests.readMultipleRegistersRequestAllowed; }
    @Override public boolean isReadMultipleCoilsAllowed()              { return readRequests.readMultipleCoilsAllowed; }
    @Override public boolean isReadMultipleDiscreteInputsAllowed()     { return readRequests.readMultipleDiscreteInputsAllowed; }

    @Override public boolean isReconnectAfterConsecutiveTimeouts()  { return advanced.reconnectAfterConsecutiveTimeouts; }

    @Override public boolean isReverseStringByteOrder()             { return stringHandling.reverseByteOrder; }
    @Override public boolean isReadRawStrings()                     { return stringHandling.readRawStrings; }
    @Override public boolean isRightJustifyStrings()                { return stringHandling.rightJustifyStrings; }

    /**
     * Each configValue equals the bit rate it names, and the constants are listed in ascending
     * order.
     */
    public enum BitRate {
        BitRate_110(110),
        BitRate_150(150),
        BitRate_300(300),
        BitRate_600(600),
        BitRate_1200(1200),
        BitRate_2400(2400),
        BitRate_4800(4800),
        BitRate_9600(9600),
        BitRate_19200(19200),
        BitRate_38400(38400),
        BitRate_57600(57600),
        BitRate_115200(115200),
        BitRate_230400(230400),
        BitRate_460800(460800),
        BitRate_921600(921600);

        private final int configValue;

        BitRate(int configValue) {
            this.configValue = configValue;
        }

        public int getConfigValue() {
            return configValue;
        }

        /**
         * Scans values() for an exact match, so an unlisted rate such as 14400 returns
         * BitRate_115200, the same rate DEFAULT uses.
         */
        public static BitRate forConfigValue(int configValue) {
            for (BitRate bitRate : values()) {
                if (bitRate.getConfigValue() == configValue) {
                    return bitRate;
                }
            }

            return BitRate_115200;
        }

    }

    /**
     * configValue is the number of data bits, from 5 through 8.
     */
    public enum DataBits {
        DataBits_5(5),
        DataBits_6(6),
        DataBits_7(7),
        DataBits_8(8);

        private final int configValue;

        DataBits(int configValue) {
            this.configValue = configValue;
        }

        public int getConfigValue() {
            return configValue;
        }

        /**
         * Any value outside 5 to 8, for example 9 or 0, falls back to DataBits_8.
         */
        public static DataBits forConfigValue(int configValue) {
            for (DataBits dataBits : values()) {
                if (dataBits.getConfigValue() == configValue) {
                    return dataBits;
                }
            }

            return DataBits_8;
        }
    }

    /**
     * Unlike the other enums, these config values are neither consecutive nor in declaration
     * order. Keep them exactly as written, because forConfigValue matches only these four ints.
     */
    public enum Handshake {
        None(0),
        XonXoff(1114112),
        CtsRts(17),
        DsrDtr(4352);

        private final int configValue;

        Handshake(int configValue) {
            this.configValue = configValue;
        }

        public int getConfigValue() {
            return configValue;
        }

        /**
         * Any int that equals none of the four stored values returns None, so an unknown value
         * quietly turns handshaking off rather than failing.
         */
        public static Handshake forConfigValue(int configValue) {
            for (Handshake handshake : values()) {
                if (handshake.getConfigValue() == configValue) {
                    return handshake;
                }
            }

            return None;
        }
    }

    /**
     * Declaration order differs from configValue order: Even has ordinal 0 but configValue 2.
     * Persist configValue, not ordinal() or position in values(), or stored settings will map to
     * the wrong parity.
     */
    public enum Parity {
        Even(2),
        Mark(3),
        None(0),
        Odd(1),
        Space(4);

        private final int configValue;

        Parity(int configValue) {
            this.configValue = configValue;
        }

        public int getConfigValue() {
            return configValue;
        }

        /**
         * Because every configValue is distinct, the order of the scan does not change the result.
         * For example, 1 returns Odd, and an unlisted value such as 7 returns None.
         */
        public static Parity forConfigValue(int configValue) {
            for (Parity parity : values()) {
                if (parity.getConfigValue() == configValue) {
                    return parity;
                }
            }

            return None;
        }
    }

    /**
     * StopBits_2 stores 3, not 2, so the stored value does not equal the number of stop bits.
     */
    public enum StopBits {
        StopBits_1(1),
        StopBits_2(3);

        private final int configValue;

        StopBits(int configValue) {
            this.configValue = configValue;
        }

        public int getConfigValue() {
            return configValue;
        }

        /**
         * Tracing the lookup, forConfigValue(3) returns StopBits_2, while forConfigValue(2) finds
         * no match and returns StopBits_1.
         */
        public static StopBits forConfigValue(int configValue) {
            for (StopBits stopBits : values()) {
                if (stopBits.getConfigValue() == configValue) {
                    return stopBits;
                }
            }

            return StopBits_1;
        }
    }

}
