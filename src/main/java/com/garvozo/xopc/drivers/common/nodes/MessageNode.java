/*
 * Exposes the latest message as a string variable node at address "<port>/Message", beside
 * MessageBytesNode's "<port>/MessageBytes" for the same port number.
 */
package com.garvozo.xopc.drivers.common.nodes;

import com.garvozo.xopc.driver.api.browsing.DataVariableNode;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * The most recent message received for this port, as a String. Read-Only.
 */
public class MessageNode extends DataVariableNode {

    private static final DataValue initialValue = new DataValue(StatusCode.BAD);

    public MessageNode(int port) {
        // Port 5020 yields the address "5020/Message" with the display name "Message".
        super(String.format("%s/Message", port), "Message", initialValue, OpcUaDataType.String);
    }

    public void setValue(String value) {
        // Each call replaces the whole DataValue with the new text, a GOOD status, the current
        // source time and the earlier server time.
        this.value = new DataValue(new Variant(value), StatusCode.GOOD, DateTime.now(), this.value.getServerTime());
    }

    public void setQuality(StatusCode quality) {
        // Keeps the last text, so a client can read a stale message under a bad status.
        this.value = new DataValue(this.value.getValue(), quality, DateTime.now(), this.value.getServerTime());
    }

}
