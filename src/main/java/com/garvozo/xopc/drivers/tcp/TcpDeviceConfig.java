/*
 * Holds a TCP device's settings as three nested records: connectivity, message framing and field
 * splitting, and writeback. The annotations on each record component give its form category,
 * label, field type, description and default. DEFAULT supplies starting values, and validate
 * checks the required connection fields.
 */
package com.garvozo.xopc.drivers.tcp;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;
import com.garvozo.xopc.drivers.common.meta.properties.MDT;

public record TcpDeviceConfig(TcpDeviceConfig.Connectivity connectivity,
                              TcpDeviceConfig.Message message,
                              TcpDeviceConfig.Write write) {

    /**
     * Arguments are positional and follow component order, so in Connectivity the first "" is
     * ports, then address, then local address; with both required strings blank, DEFAULT itself
     * fails validate.
     */
    public static final TcpDeviceConfig DEFAULT = new TcpDeviceConfig(
        new Connectivity(
            "",
            "",
            "",
            5000,
            0
        ),
        new Message(
            MDT.PacketBased,
            "",
            0,
            ""
        ),
        new Write(
            false,
            "",
            5000
        )
    );

    /**
     * Only address and ports are checked for non-blank; local address, timeouts and every message
     * and write setting pass unchecked. The error keys use the record nesting as a dotted path.
     */
    public void validate(ValidationErrors.Builder errors) {
        errors.requireNotBlank("connectivity.address", connectivity().address())
              .requireNotBlank("connectivity.ports", connectivity().ports());
    }

    /**
     * Ports is free text labelled "Port(s)", so it may list more than one port; its format is not
     * parsed or checked here.
     */
    public record Connectivity(@FormCategory("CONNECTIVITY")
                               @FormField(FormFieldType.TEXT)
                               @Label("Port(s) *")
                               @Required
                               @Description("The port(s) to connect to.")
                               String ports,
                               @FormCategory("CONNECTIVITY")
                               @Label("Address *")
                               @FormField(FormFieldType.TEXT)
                               @Description("The IP address to connect to.")
                               @Required
                               String address,
                               @FormCategory("CONNECTIVITY")
                               @Label("Local Address")
                               @FormField(FormFieldType.TEXT)
                               @Description("Address of network adapter to connect from.")
                               String localAddress,
                               @FormCategory("CONNECTIVITY")
                               @Label("Connect Timeout *")
                               @FormField(FormFieldType.NUMBER)
                               @DefaultValue("5000")
                               @Description("The timeout, in milliseconds, when opening a socket connection to a remote host. Set to 0 to disable.")
                               int connectTimeout,
                               @FormCategory("CONNECTIVITY")
                               @Label("Inactivity Timeout *")
                               @FormField(FormFieldType.NUMBER)
                               @DefaultValue("0")
                               @Description("The number of milliseconds without receiving data from the source before a disconnect/reconnect is made. Set to 0 to disable.")
                               int inactivityTimeout) {
    }

    /**
     * The meaning of messageDelimiter depends on messageDelimiterType: it is a character for
     * character-based delimiting or a size for fixed-size delimiting, and DEFAULT leaves it empty.
     */
    public record Message(@FormCategory("MESSAGE")
                          @Label("Message Delimiter Type")
                          @Description("The method used to determine how much or what data constitutes a full message.")
                          @DefaultValue("PacketBased")
                          @FormField(FormFieldType.SELECT)
                          MDT messageDelimiterType,
                          @FormCategory("MESSAGE")
                          @Label("Message Delimiter")
                          @FormField(FormFieldType.TEXT)
                          @Description("The character to use for character-based delimiters OR the size to use for a fixed-size delimiter, depending on the chosen Message Delimiter Type.")
                          String messageDelimiter,
                          @FormCategory("MESSAGE")
                          @Label("Field Count")
                          @FormField(FormFieldType.NUMBER)
                          @DefaultValue("0")
                          @Description("The number of fields in a message.")
                          int fieldCount,
                          @FormCategory("MESSAGE")
                          @Label("Field Delimiter")
                          @FormField(FormFieldType.TEXT)
                          @Description("The character(s) that are to be used as a field delimiter.")
                          String fieldDelimiter) {
    }

    /**
     * Writeback is off by default; delimiter is the end-of-message marker the device expects, and
     * timeout is in milliseconds, 5000 by default.
     */
    public record Write(@FormCategory("WRITING")
                        @Label("Writeback Enabled")
                        @FormField(FormFieldType.CHECKBOX)
                        @DefaultValue("false")
                        @Description("Enable writeback capabilities for the device.")
                        boolean enabled,
                        @FormCategory("WRITING")
                        @Label("Writeback Message Delimiter")
                        @FormField(FormFieldType.TEXT)
                        @Description("The delimiter expected by the device signaling the end of an incoming message.")
                        String delimiter,
                        @FormCategory("WRITING")
                        @Label("Write Timeout *")
                        @DefaultValue("5000")
                        @FormField(FormFieldType.NUMBER)
                        @Description("Duration, in milliseconds, to wait for writes to complete before returning.")
                        int timeout) {
    }

}
