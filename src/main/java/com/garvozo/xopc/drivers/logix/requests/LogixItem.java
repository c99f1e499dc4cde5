/*
 * Common view of read and subscription items: the tag, its address, and a sink for values read
 * from the tag.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public interface LogixItem {

    LogixTag getTag();

    String getAddress();

    void setValue(DataValue value);

}
