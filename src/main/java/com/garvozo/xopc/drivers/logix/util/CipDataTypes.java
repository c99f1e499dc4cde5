package com.garvozo.xopc.drivers.logix.util;

/**
 * Constants for Logix data types.
 */
@SuppressWarnings("unused")
public class CipDataTypes {

    /* Atomic = high bit 0, structured = high bit 1 */
    /* bit 12 is reserved */

    /* Atomic data types with reserved bit 12 = 0 (elementary data types) */
    public static final int CIP_UTIME = 0xC0;
    public static final int CIP_BOOL = 0xC1; //bool
    public static final int CIP_SINT = 0xC2; //int8
    public static final int CIP_INT = 0xC3; //int16
    public static final int CIP_DINT = 0xC4; //int32
    public static final int CIP_LINT = 0xC5; //int64
    public static final int CIP_USINT = 0xC6; //uint8
    public static final int CIP_UINT = 0xC7; //uint16
    public static final int CIP_UDINT = 0xC8; //uint32
    public static final int CIP_ULINT = 0xC9; //uint64
    public static final int CIP_REAL = 0xCA; //float, 32-bit
    public static final int CIP_LREAL = 0xCB; //double, 64-bit
    public static final int CIP_STIME = 0xCC; //short time
    public static final int CIP_DATE = 0xCD; //uint16, calendar date
    //bits0-3 milliseconds (0-999), bits 4-9 seconds (0-59), bits 10-15 minutes (0-59), bits 16-20 hours (0-23)
    public static final int CIP_TIME_OF_DAY = 0xCE;
    public static final int CIP_DATE_AND_TIME = 0xCF;
    public static final int CIP_STRING = 0xD0; //character string 1 byte per character
    public static final int CIP_BYTE = 0xD1; //byte string 8-bits
    public static final int CIP_WORD = 0xD2; //byte string 16-bits
    public static final int CIP_DWORD = 0xD3; //byte string 32-bits
    public static final int CIP_LWORD = 0xD4; //byte string 64-bits
    /**
     * No constant here uses 0xD5.
     */
    public static final int CIP_FTIME = 0xD6; //high resolution duration
    public static final int CIP_LTIME = 0xD7; //long duration nanosecond
    public static final int CIP_NTIME = 0xDF; //nanosecond duration

}
