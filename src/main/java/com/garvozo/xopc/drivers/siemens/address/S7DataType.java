/*
 * Lists the S7 data types accepted in address text, each with its text code and the OPC UA type
 * its values map to. S7Address prints the code in toString and exposes the OPC UA type through
 * getDataType. fromString looks a code up case-insensitively in a map that is built lazily while
 * holding the class lock.
 */
package com.garvozo.xopc.drivers.siemens.address;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public enum S7DataType {

    BIT("X", OpcUaDataType.Boolean),
    BYTE("B", OpcUaDataType.Byte),
    CHAR("C", OpcUaDataType.SByte),
    WORD("W", OpcUaDataType.UInt16),
    INT("I", OpcUaDataType.Int16),
    DWORD("D", OpcUaDataType.UInt32),
    DINT("DI", OpcUaDataType.Int32),
    REAL("REAL", OpcUaDataType.Float),
    LINT("LI", OpcUaDataType.Int64),
    LREAL("LREAL", OpcUaDataType.Double),
    STRING("STRING", OpcUaDataType.String),
    DATE_AND_TIME("DT", OpcUaDataType.DateTime);

    private final String code;
    private final OpcUaDataType type;
    private static Map<String, S7DataType> stringMap;

    S7DataType(String code, OpcUaDataType type) {
        this.code = code;
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public OpcUaDataType getDataType() {
        return type;
    }

    public synchronized static S7DataType fromString(String s) {
        if (stringMap == null) {
            stringMap = new HashMap<>();
            for (S7DataType type : S7DataType.values()) {
                // Every code is distinct, so no entry overwrites another.
                stringMap.put(type.getCode(), type);
            }
        }

        // Codes not listed return null, e.g. "dint" maps to DINT but "Q" maps to nothing.
        return stringMap.get(s.toUpperCase());
    }
}
