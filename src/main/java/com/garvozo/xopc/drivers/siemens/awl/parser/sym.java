/*
 * Maps each terminal of the AWL data-block grammar to the integer code that a CUP scanner returns
 * and the parser matches on. The 26 constants take each value from 0 to 25 exactly once, so no two
 * terminals share a code.
 */
package com.garvozo.xopc.drivers.siemens.awl.parser;

/**
 * CUP generated class containing symbol constants.
 */
public class sym {
    /* terminals */
    public static final int DATA_TYPE = 10;
    public static final int STRUCT = 6;
    public static final int IDENTIFIER = 8;
    public static final int SEMI_COLON = 12;
    public static final int COLON = 9;
    public static final int UDT = 2;
    public static final int OF = 18;
    public static final int BEGIN = 23;
    public static final int END_UDT = 20;
    public static final int COMMA = 16;
    public static final int END_DATA_BLOCK = 25;
    /**
     * In CUP, code 0 is reserved for end of input and code 1 is reserved for the error terminal.
     */
    public static final int EOF = 0;
    public static final int INITIAL_VALUE = 22;
    public static final int END_STRUCT = 19;
    public static final int LEFT_BRACKET = 13;
    public static final int error = 1;
    public static final int DIMENSION_SIZE = 14;
    public static final int DB = 24;
    public static final int ASSIGN = 21;
    public static final int INTEGER_LITERAL = 4;
    public static final int VERSION = 7;
    public static final int DOT_DOT = 15;
    public static final int DATA_BLOCK = 3;
    public static final int ARRAY = 11;
    public static final int RIGHT_BRACKET = 17;
    public static final int DOUBLE_LITERAL = 5;
}
