package com.garvozo.xopc.drivers.siemens.address;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public enum S7DataType {

    BIT("", OpcUaDataType.Boolean),
    BYTE("", OpcUaDataType.Byte),
    CHAR("", OpcUaDataType.SByte),
    WORD("", OpcUaDataType.UInt16),
    INT("", OpcUaDataType.Int16),
    DWORD("", OpcUaDataType.UInt32),
    DINT("", OpcUaDataType.Int32),
    REAL("REAL", OpcUaDataType.Float),
    LINT("", OpcUaDataType.Int64),
    LREAL("LREAL", OpcUaDataType.Double),
    STRING("STRING", OpcUaDataType.String),
    DATE_AND_TIME("", OpcUaDataType.DateTime);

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
                stringMap.put(type.getCode(), type);
            }
        }

        return stringMap.get(s.toUpperCase());
    }
}
