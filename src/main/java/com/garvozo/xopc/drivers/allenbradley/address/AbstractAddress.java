package com.garvozo.xopc.drivers.allenbradley.address;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public interface AbstractAddress {

    /**
     * Returns the OPC UA data type returned by this address
     * @return OPC UA data type returned by this tag
     */
    OpcUaDataType getDataType();
    
    boolean isReadOnly();

    /**
     * The getValue overloads run in opposite directions: Variant to bytes, and bytes starting at
     * index i back to a Variant.
     */
    byte[] getValue(Variant v, Object[] objs) throws Exception;

    Variant getValue(byte[] b, int i, Object[] objs);
    
    int compareTo(AbstractAddress other);
    
}
