/*
 * Holds the UDP device configuration as three nested records, whose annotations give each setting
 * a form category, label, field type and help text. UDPDriver reads every component in its
 * constructor. DEFAULT supplies the starting values, and validate reports a blank address or blank
 * ports.
 */
package com.garvozo.xopc.drivers.udp;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormCategory;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.FormField;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;
import com.garvozo.ignition.gateway.web.nav.FormFieldType;
import com.garvozo.xopc.drivers.common.meta.properties.MDT;

public record UdpDeviceConfig(
        Connectivity connectivity,
        Message message,
        Udp udp
) {

    /**
     * The empty address and ports would fail validate. The other defaults are PacketBased
     * delimiting, no fields and a 4096-byte unicast buffer.
     */
    public static final UdpDeviceConfig DEFAULT = new UdpDeviceConfig(
            new Connectivity("", ""),
            new Message(MDT.PacketBased, "", 0, ""),
            new Udp(4096, false)
    );

    /**
     * Checks only for blank text, so a ports value such as "abc" passes here and is dropped with a
     * warning when UDPDriver parses it.
     */
    public void validate(ValidationErrors.Builder errors) {
        errors
                .requireNotBlank("connectivity.address", connectivity().address())
                .requireNotBlank("connectivity.ports", connectivity().ports());
    }

    /**
     * ports is a comma-separated list. address is the bind address, or the multicast group when
     * Udp.multicast is set.
     */
    public record Connectivity(
            @FormCategory("CONNECTIVITY") @Label("Address *") @FormField(FormFieldType.TEXT) @Description("The IP address to connect to.") @Required String address,
            @FormCategory("CONNECTIVITY") @FormField(FormFieldType.TEXT) @Label("Port(s) *") @Required @Description("The port(s) to connect to.") String ports
    ) {
    }

    /**
     * fieldCount produces field nodes only when fieldDelimiter is non-empty. The evaluator
     * interprets messageDelimiter according to messageDelimiterType.
     */
    public record Message(
            @FormCategory("MESSAGE") @Label("Message Delimiter Type") @Description("The method used to determine how much or what data constitutes a full message.") @DefaultValue("PacketBased") @FormField(FormFieldType.SELECT) MDT messageDelimiterType,
            @FormCategory("MESSAGE") @Label("Message Delimiter") @FormField(FormFieldType.TEXT) @Description("The character to use for character-based delimiters OR the size to use for a fixed-size delimiter, depending on the chosen Message Delimiter Type.") String messageDelimiter,
            @FormCategory("MESSAGE") @Label("Field Count") @FormField(FormFieldType.NUMBER) @Description("The number of fields in a message.") int fieldCount,
            @FormCategory("MESSAGE") @Label("Field Delimiter") @FormField(FormFieldType.TEXT) @Description("The character(s) that are to be used as a field delimiter.") String fieldDelimiter
    ) {
    }

    /**
     * bufferSize sets the size of the array used for each receive, so larger datagrams are
     * truncated. multicast chooses MulticastListener instead of DatagramListener.
     */
    public record Udp(
            @FormCategory("UDP") @Label("Message Buffer Size") @DefaultValue("4096") @FormField(FormFieldType.NUMBER) @Description("The size of the message buffer in bytes.") int bufferSize,
            @FormCategory("UDP") @Label("Multicast") @Description("Enable multicast capabilities for the device.") @FormField(FormFieldType.CHECKBOX) boolean multicast
    ) {
    }
}
