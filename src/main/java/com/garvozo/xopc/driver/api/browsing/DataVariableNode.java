package com.garvozo.xopc.driver.api.browsing;

import java.lang.reflect.Array;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * A variable of the browse tree holding its current value; subclasses replace {@link #value} as new data arrives.
 */
public class DataVariableNode extends AbstractBrowseNode {

    protected volatile DataValue value;

    private final OpcUaDataType dataType;
    private final int arrayLength;

    /**
     * @param address  the driver address of the variable.
     * @param name     the browse and display name of the variable.
     * @param value    the initial value.
     * @param dataType the data type of the value.
     */
    public DataVariableNode(String address, String name, DataValue value, OpcUaDataType dataType) {
        this(address, name, name, "", value, dataType);
    }

    /**
     * A variable whose address, browse name and display name are all {@code name}.
     *
     * @param name     the name of the variable.
     * @param value    the initial value.
     * @param dataType the data type of the value.
     */
    public DataVariableNode(String name, DataValue value, OpcUaDataType dataType) {
        this(name, name, value, dataType);
    }

    /**
     * @param address     the driver address of the variable.
     * @param browseName  the browse name of the variable.
     * @param displayName the display name of the variable.
     * @param description the description of the variable; may be empty.
     * @param value       the initial value.
     * @param dataType    the data type of the value.
     */
    public DataVariableNode(String address,
                            String browseName,
                            String displayName,
                            String description,
                            DataValue value,
                            OpcUaDataType dataType) {
        super(address, browseName, displayName, description);

        this.value = value;
        this.dataType = dataType;
        this.arrayLength = arrayLengthOf(value);
    }

    /**
     * @return the current value.
     */
    public DataValue getValue() {
        return value;
    }

    /**
     * @return the data type of the value.
     */
    public OpcUaDataType getDataType() {
        return dataType;
    }

    /**
     * @return the length of the initial value if it is an array, otherwise 0 (a scalar).
     */
    public int getArrayLength() {
        return arrayLength;
    }

    @Override
    public BrowseNodeType getBrowseNodeType() {
        return BrowseNodeType.Variable;
    }

    private static int arrayLengthOf(DataValue value) {
        Object o = value != null ? value.getValue().getValue() : null;

        return o != null && o.getClass().isArray() ? Array.getLength(o) : 0;
    }

}
