package com.garvozo.xopc.drivers.siemens.awl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum Type implements Serializable {
    BOOL, BYTE, CHAR, WORD, INT, DWORD, DINT, REAL, STRUCT, STRING, UDT;

    private String udtName = null;

    private int length = -1;

    public String getUdtName() {
        return udtName;
    }

    public Type setUdtName(String udtName) {
        this.udtName = udtName;
        return this;
    }

    public int getLength() {
        return length;
    }

    public Type setLength(int length) {
        this.length = length;
        return this;
    }

    @Override
    public String toString() {
        if (this == UDT)
            return String.format("UDT %s", udtName);

        else if (this == STRING)
            return String.format("String[%s]", length);

        else {
            return super.toString();
        }
    }

    private static Map<String, Type> stringMap = null;

    public static Type fromString(String s) {
        if (s.toUpperCase().contains("UDT")) {
            String[] ss = s.split(" ");
            return UDT.setUdtName(ss[1]);
        } else {
            synchronized (Type.class) {
                if (stringMap == null) {
                    stringMap = new HashMap<>();
                    for (Type type : Type.values()) {
                        stringMap.put(type.toString(), type);
                    }
                }

                return stringMap.get(s.toUpperCase());
            }
        }
    }
}
