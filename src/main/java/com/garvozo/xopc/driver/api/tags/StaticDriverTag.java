package com.garvozo.xopc.driver.api.tags;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * A {@link DriverTag} with a fixed value.
 */
public class StaticDriverTag implements DriverTag {

    private final String address;
    private final OpcUaDataType dataType;
    private final DataValue value;

    /**
     * @param address  the address of the tag, elements separated by "/".
     * @param dataType the data type of the tag's value.
     * @param value    the value of the tag.
     */
    public StaticDriverTag(String address, OpcUaDataType dataType, DataValue value) {
        this.address = address;
        this.dataType = dataType;
        this.value = value;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public OpcUaDataType getDataType() {
        return dataType;
    }

    @Override
    public DataValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("StaticDriverTag[%s]", address);
    }

}
