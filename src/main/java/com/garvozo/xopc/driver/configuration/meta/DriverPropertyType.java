package com.garvozo.xopc.driver.configuration.meta;

import java.io.Serializable;

/**
 * The types of properties
 */
@SuppressWarnings("serial")
public enum DriverPropertyType implements Serializable {
    /**
     * The constant names shadow java.lang types inside this enum, so the class literals must be
     * fully qualified.
     */
    String(java.lang.String.class),
    Integer(java.lang.Integer.class),
    Long(java.lang.Long.class),
    Float(java.lang.Float.class),
    Boolean(java.lang.Boolean.class),
    /**
     * Blob values are raw byte arrays.
     */
    Blob(byte[].class);

    private Class<?> clazz;

    DriverPropertyType(Class<?> clazz) {
        this.clazz = clazz;
    }

    public Class<?> getPropertyClass() {
        return clazz;
    }

    /**
     * Return which enum type the string should be. Equality comparison is case insensitive.
     * <p/>
     * If the string cannot be resolved to DriverPropertyType, null will be returned.
     *
     * @param s the string to resolve.
     * @return the type represented by the string, or null if unknown.
     */
    public static DriverPropertyType fromString(java.lang.String s) {
        // Matches constant names ignoring case, so "integer" and "INTEGER" both give Integer. A
        // null or unknown string gives null.
        for (DriverPropertyType type : values()) {
            if (type.toString().equalsIgnoreCase(s)) {
                return type;
            }
        }
        return null;
    }
}
