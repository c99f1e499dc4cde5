package com.garvozo.xopc.driver.api.tags;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * A {@link DriverTag} whose value is computed each time it is asked for; subclasses implement {@link #getValue()}.
 */
public abstract class DynamicDriverTag implements DriverTag {

    private final String address;
    private final OpcUaDataType dataType;

    /**
     * @param address  the address of the tag, elements separated by "/".
     * @param dataType the data type of the tag's value.
     */
    public DynamicDriverTag(String address, OpcUaDataType dataType) {
        this.address = address;
        this.dataType = dataType;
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
    public abstract DataValue getValue();

    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), address);
    }

}
