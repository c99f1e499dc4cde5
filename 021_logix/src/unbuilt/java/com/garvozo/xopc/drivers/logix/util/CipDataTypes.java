/*
 * Named integer codes for CIP elementary data types, from 0xC1 for BOOL through 0xD4 for LWORD.
 */
package com.garvozo.xopc.drivers.logix.util;

/**
 * Each code fits in the low 12 bits that LogixAtomicTag.getTagType keeps, so it can be compared
 * directly with that result; a tag type of 0xC4 matches CIP_DINT.
 */
public class CipDataTypes {

    public static final int CIP_BOOL = 0xC1;
    public static final int CIP_SINT = 0xC2;
    public static final int CIP_INT = 0xC3;
    public static final int CIP_DINT = 0xC4;
    public static final int CIP_LINT = 0xC5;
    public static final int CIP_USINT = 0xC6;
    public static final int CIP_UINT = 0xC7;
    public static final int CIP_UDINT = 0xC8;
    public static final int CIP_ULINT = 0xC9;
    public static final int CIP_REAL = 0xCA;
    public static final int CIP_LREAL = 0xCB;
    public static final int CIP_STIME = 0xCC;
    public static final int CIP_DATE = 0xCD;
    public static final int CIP_TIME_OF_DAY = 0xCE;
    public static final int CIP_DATE_AND_TIME = 0xCF;
    public static final int CIP_STRING = 0xD0;
    public static final int CIP_BYTE = 0xD1;
    public static final int CIP_WORD = 0xD2;
    public static final int CIP_DWORD = 0xD3;
    public static final int CIP_LWORD = 0xD4;

}
