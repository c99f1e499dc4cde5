/*
 * Lists the element types an AWL declaration can have. UDT and STRING carry per-declaration data,
 * namely the UDT name and the string length, in per-thread slots. fromString and the setters fill
 * those slots, and Assignment copies them out when it is built. fromString maps any text
 * containing UDT to UDT, taking the word after the first space as the name. Other text is looked
 * up by constant name, ignoring case.
 */
package com.garvozo.xopc.drivers.siemens.awl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum Type implements Serializable {
    BOOL, BYTE, CHAR, WORD, INT, DWORD, DINT, REAL, STRUCT, STRING, UDT;

    // The parser sets these for each declaration, so each parsing thread keeps its own.
    private final ThreadLocal<String> udtName = new ThreadLocal<>();

    /**
     * Starts at -1 in each thread until setLength is called.
     */
    private final ThreadLocal<Integer> length = ThreadLocal.withInitial(() -> -1);

    public String getUdtName() {
        return udtName.get();
    }

    /**
     * Returns the shared constant, so this thread sees the value until the next call replaces it.
     */
    public Type setUdtName(String udtName) {
        this.udtName.set(udtName);
        return this;
    }

    public int getLength() {
        return length.get();
    }

    public Type setLength(int length) {
        this.length.set(length);
        return this;
    }

    @Override
    public String toString() {
        // UDT and STRING print their per-thread value, e.g. String[254].
        if (this == UDT)
            return String.format("UDT %s", udtName.get());

        else if (this == STRING)
            return String.format("String[%s]", length.get());

        else {
            return super.toString();
        }
    }

    private static Map<String, Type> stringMap = null;

    public static Type fromString(String s) {
        if (s.toUpperCase().contains("UDT")) {
            // e.g. "UDT 5" splits into "UDT" and "5", giving the name "5".
            String[] ss = s.split(" ");
            return UDT.setUdtName(ss[1]);
        } else {
            synchronized (Type.class) {
                // The map is built once, under the class lock; names that match no constant return
                // null.
                if (stringMap == null) {
                    stringMap = new HashMap<>();
                    for (Type type : Type.values()) {
                        stringMap.put(type.name(), type);
                    }
                }

                // A STRING declared without a length holds 254 characters.
                Type type = stringMap.get(s.toUpperCase());
                return type == STRING ? STRING.setLength(254) : type;
            }
        }
    }
}
