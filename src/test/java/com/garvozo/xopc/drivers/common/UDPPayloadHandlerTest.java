package com.garvozo.xopc.drivers.common;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.common.nodes.FieldNode;
import com.garvozo.xopc.drivers.common.nodes.LastChangeNode;
import com.garvozo.xopc.drivers.common.nodes.MessageBytesNode;
import com.garvozo.xopc.drivers.common.nodes.MessageNode;

import java.nio.charset.StandardCharsets;

import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * How the UDP driver puts a received message into the nodes of its port.
 */
class UDPPayloadHandlerTest {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("UDPPayloadHandlerTest");

    private final PortGroup group = new PortGroup(5000);

    UDPPayloadHandlerTest() {
        // as UDPDriver builds a port with two fields
        group.setMessageNode(new MessageNode(5000));
        group.setMessageBytesNode(new MessageBytesNode(5000));
        group.setLastChangeNode(new LastChangeNode("LastChange_5000", "Last Receive Time"));
        group.addFieldNode(new FieldNode("5000/Field0", "Field0"));
        group.addFieldNode(new FieldNode("5000/Field1", "Field1"));
    }

    private void receive(UDPPayloadHandler handler, String payload) {
        handler.handlePayload(payload.getBytes(StandardCharsets.UTF_8), payload);
    }

    private static Object valueOf(DataValue value) {
        assertTrue(value.getStatusCode().isGood());
        return value.getValue().getValue();
    }

    @Test
    void messageOfTheFieldCountFillsMessageAndFields() {
        // the setting holds the delimiter as escaped text
        UDPPayloadHandler handler = new UDPPayloadHandler(group, "\\t", 2, LOG);

        receive(handler, "12.5\tOK");

        assertEquals("12.5\tOK", valueOf(group.getMessageNode().getValue()));
        assertEquals("12.5", valueOf(group.getFieldNodes().get(0).getValue()));
        assertEquals("OK", valueOf(group.getFieldNodes().get(1).getValue()));
        assertArrayEquals("12.5\tOK".getBytes(StandardCharsets.UTF_8),
            ((ByteString) valueOf(group.getMessageBytesNode().getValue())).bytesOrEmpty());
        assertTrue(valueOf(group.getLastChangeNode().getValue()) instanceof DateTime);
    }

    @Test
    void messageOfAnotherFieldCountUpdatesOnlyBytesAndTime() {
        UDPPayloadHandler handler = new UDPPayloadHandler(group, ",", 2, LOG);

        receive(handler, "c,d,e");

        assertTrue(group.getMessageNode().getValue().getStatusCode().isBad());
        assertTrue(group.getFieldNodes().get(0).getValue().getStatusCode().isBad());
        assertArrayEquals("c,d,e".getBytes(StandardCharsets.UTF_8),
            ((ByteString) valueOf(group.getMessageBytesNode().getValue())).bytesOrEmpty());
        assertTrue(valueOf(group.getLastChangeNode().getValue()) instanceof DateTime);
    }

    @Test
    void withoutFieldDelimiterOnlyTheMessageIsSet() {
        UDPPayloadHandler handler = new UDPPayloadHandler(group, "", 2, LOG);

        receive(handler, "a,b");

        assertEquals("a,b", valueOf(group.getMessageNode().getValue()));
        assertTrue(group.getFieldNodes().get(0).getValue().getStatusCode().isBad());
    }
}
