package com.garvozo.xopc.driver.api.tags;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * A tag the driver itself serves (diagnostics, connection state, values it keeps), as opposed to an address of the
 * device. Its address is a path with elements separated by "/".
 */
public interface DriverTag {

    /**
     * @return the address of the tag, elements separated by "/".
     */
    String getAddress();

    /**
     * @return the data type of the tag's value.
     */
    OpcUaDataType getDataType();

    /**
     * @return the current value of the tag.
     */
    DataValue getValue();

}
