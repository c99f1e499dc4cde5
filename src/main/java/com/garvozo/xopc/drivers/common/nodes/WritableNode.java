package com.garvozo.xopc.drivers.common.nodes;

import com.garvozo.xopc.driver.api.browsing.DataVariableNode;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * A node whose value is replaced as a whole when new data arrives.
 */
public class WritableNode extends DataVariableNode {

    public WritableNode(String address, String name, DataValue initialValue, OpcUaDataType dataType) {
        super(address, name, initialValue, dataType);
    }

    public void setValue(DataValue value) {
        // Replaces status and timestamps too; nothing carries over from the previous value, unlike
        // the other nodes here.
        this.value = value;
    }


}
