/*
 * Lists UNKNOWN followed by levels ONE through FOUR in ascending ordinal order.
 */
package com.garvozo.xopc.drivers.dnp3.util;

public enum ImplementationLevel {
    UNKNOWN,
    ONE,
    TWO,
    THREE,
    FOUR
}
