package com.garvozo.xopc.drivers.common.meta.properties;

/**
 * MessageDelimiterType
 *
 * An enum for messagedelimitertype values.
 */
public enum MDT {
    /**
     * Same constant names as Delimiter, but with no display labels attached.
     */
    PacketBased, CharacterBased, FixedSize
}
