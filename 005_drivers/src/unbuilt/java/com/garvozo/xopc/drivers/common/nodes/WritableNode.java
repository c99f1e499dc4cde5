/*
 * Variable node whose entire DataValue, status and timestamps included, is replaced exactly as
 * given by setValue, with no checks and no restamping.
 */
package com.garvozo.xopc.drivers.common.nodes;

import com.garvozo.xopc.driver.api.browsing.DataVariableNode;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class WritableNode extends DataVariableNode {
    public WritableNode(String address, String name, DataValue value, BuiltinDataType type) {
        super(address, name, value, type);
    }

    public void setValue(DataValue value) {
        this.value = value;
    }
}
