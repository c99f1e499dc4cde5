/*
 * Exposes a message's raw bytes as a ByteString variable node at address "<port>/MessageBytes",
 * starting with a BAD status and no value.
 */
package com.garvozo.xopc.drivers.common.nodes;

import com.garvozo.xopc.driver.api.browsing.DataVariableNode;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * This will show all of the raw byte data for a given message.
 */
public class MessageBytesNode extends DataVariableNode {

    private static final DataValue initialValue = new DataValue(StatusCode.BAD);

    public MessageBytesNode(int port) {
        // The address is built from the port, so port 5020 gives "5020/MessageBytes"; two nodes
        // made for one port get the same address.
        super(String.format("%s/MessageBytes", port), "MessageBytes", initialValue, OpcUaDataType.ByteString);
    }

    public void setValue(byte[] value) {
        // Wraps the array with ByteString.of, marks it GOOD and keeps the earlier server time.
        this.value = new DataValue(new Variant(ByteString.of(value)), StatusCode.GOOD, DateTime.now(), this.value.getServerTime());
    }

    public void setQuality(StatusCode quality) {
        // Changes only the status; the last byte value stays in place.
        this.value = new DataValue(this.value.getValue(), quality, DateTime.now(), this.value.getServerTime());
    }
}
