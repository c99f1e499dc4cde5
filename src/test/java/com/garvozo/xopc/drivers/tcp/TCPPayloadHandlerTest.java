package com.garvozo.xopc.drivers.tcp;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.tags.DriverTag;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * How the TCP driver splits a message into its fields and shows it in the tags of its port.
 */
class TCPPayloadHandlerTest {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("TCPPayloadHandlerTest");

    private static Map<String, DriverTag> tags(TCPPayloadHandler handler) {
        return handler.getDriverTags().stream().collect(Collectors.toMap(DriverTag::getAddress, t -> t));
    }

    private static Object value(Map<String, DriverTag> tags, String address) {
        return tags.get(address).getValue().getValue().getValue();
    }

    private static void receive(TCPPayloadHandler handler, String payload) {
        handler.handlePayload(payload.getBytes(StandardCharsets.UTF_8), payload);
    }

    @Test
    void messageOfTheFieldCountUpdatesMessageAndFields() {
        // the setting holds the delimiter as escaped text: "\s" is a space
        TCPPayloadHandler handler = new TCPPayloadHandler(3, "\\s", 7000, () -> StatusCode.GOOD, LOG);
        Map<String, DriverTag> tags = tags(handler);
        assertEquals(List.of("7000/Message", "7000/MessageBytes", "7000/Last Receive Time",
            "7000/Field0", "7000/Field1", "7000/Field2"),
            handler.getDriverTags().stream().map(DriverTag::getAddress).toList());

        receive(handler, "A 12 ");

        assertEquals("A 12 ", value(tags, "7000/Message"));
        assertEquals("A", value(tags, "7000/Field0"));
        assertEquals("12", value(tags, "7000/Field1"));
        assertEquals("", value(tags, "7000/Field2"));
        assertArrayEquals("A 12 ".getBytes(StandardCharsets.UTF_8), ((ByteString) value(tags, "7000/MessageBytes")).bytesOrEmpty());
        assertNotEquals(DateTime.MIN_VALUE, value(tags, "7000/Last Receive Time"));
    }

    @Test
    void messageOfAnotherFieldCountUpdatesOnlyBytesAndTime() {
        TCPPayloadHandler handler = new TCPPayloadHandler(2, ",", 7000, () -> StatusCode.GOOD, LOG);
        Map<String, DriverTag> tags = tags(handler);

        receive(handler, "a,b,c");

        assertEquals("", value(tags, "7000/Message"));
        assertNull(value(tags, "7000/Field0"));
        assertArrayEquals("a,b,c".getBytes(StandardCharsets.UTF_8), ((ByteString) value(tags, "7000/MessageBytes")).bytesOrEmpty());
        assertNotEquals(DateTime.MIN_VALUE, value(tags, "7000/Last Receive Time"));
    }

    @Test
    void withoutFieldsTheWholeMessageIsSetWithTheConnectionQuality() {
        StatusCode notConnected = new StatusCode(StatusCodes.Bad_NotConnected);
        TCPPayloadHandler handler = new TCPPayloadHandler(0, "", 7000, () -> notConnected, LOG);
        Map<String, DriverTag> tags = tags(handler);

        receive(handler, "a,b");

        assertEquals("a,b", value(tags, "7000/Message"));
        assertEquals(notConnected, tags.get("7000/Message").getValue().getStatusCode());
    }
}
