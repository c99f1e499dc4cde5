package com.garvozo.xopc.drivers.logix.browse;

/**
 * How tag paths are addressed: by symbol and member names, or (firmware 21 and later) by symbol instance id and
 * member index.
 */
public enum TagPathType {
    SYMBOLIC,
    INSTANCE
}
