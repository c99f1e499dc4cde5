/* Stand-in for the DNP3 master library: the kinds of DNP3 points. */
package com.garvozo.dnp3.points;

public enum PointType {
    BINARY_OUTPUT,
    SINGLE_BIT_BINARY_INPUT,
    DOUBLE_BIT_BINARY_INPUT,
    ANALOG_OUTPUT,
    ANALOG_INPUT,
    FROZEN_ANALOG_INPUT,
    COUNTER,
    FROZEN_COUNTER,
    OCTET_STRING,
    VIRTUAL_TERMINAL,
    SECURITY_STATISTICS
}
