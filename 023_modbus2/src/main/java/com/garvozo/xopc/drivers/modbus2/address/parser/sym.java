package com.garvozo.xopc.drivers.modbus2.address.parser;

/**
 * Symbol constants for the generated parser.
 */
public class sym {
    public static final int error = 1;
    public static final int LETTER = 3;
    public static final int BIT_SEPARATOR = 4;
    public static final int PERIOD = 6;
    public static final int STRING_SEPARATOR = 5;
    public static final int EOF = 0;
    public static final int DIGIT = 2;
}
