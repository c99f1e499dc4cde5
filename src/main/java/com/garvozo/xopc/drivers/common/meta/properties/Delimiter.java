/*
 * Enumerates the three message delimiting modes, pairing each constant with the label that
 * toString returns and fromString maps back.
 */
package com.garvozo.xopc.drivers.common.meta.properties;

public enum Delimiter {
    PacketBased("Packet Based"), CharacterBased("Character Based"), FixedSize("Fixed Size");

    private String toString;

    Delimiter(String toString) {
        this.toString = toString;
    }

    /**
     * Matches the exact, case-sensitive labels, so "fixed size" or null both yield null rather
     * than an exception.
     */
    public static Delimiter fromString(String from) {
        if ("Packet Based".equals(from)) {
            return PacketBased;
        } else if ("Character Based".equals(from)) {
            return CharacterBased;
        } else if ("Fixed Size".equals(from)) {
            return FixedSize;
        } else {
            return null;
        }
    }

    /**
     * Returns the spaced label, so fromString(FixedSize.toString()) gives back FixedSize.
     */
    public String toString() {
        return toString;
    }
}
