/*
 * Maps processor mode codes to named modes. lookup keeps only the bits in 0x7000, so 0x6123, for
 * example, masks to 0x6000 and returns RUN. Any masked value without a case, including 0x0000,
 * 0x2000 and 0x3000, returns UNKNOWN.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;

import org.apache.log4j.Logger;

public enum ABControlLogixModes {
    UNKNOWN(0x0000, "Unknown"),
    PROGRAM(0x7000, "Program Mode"),
    RUN(0x6000, "Run Mode"),
    FAULTED(0x5000, "Faulted Mode"),
    BAD_FLASH(0x4000, "Bad Flash Mode"),
    UPDATING_FLASH(0x1000, "Updating Flash Mode"),
    // never returned by lookup
    DOWNLOADING(0x0001, "Download Mode");

    private int mode;
    private String description;
    /**
     * One static logger shared by all constants, used only to log lookup input at debug level.
     */
    private final static LoggerEx classLog = new LoggerEx(Logger.getLogger(ABControlLogixModes.class.getName()));

    ABControlLogixModes(int mode, String description) {
        this.mode = mode;
        this.description = description;
    }

    public int getMode() {
        return mode;
    }

    public String getDescription() {
        return description;
    }


    public static ABControlLogixModes lookup(int mode) {
        classLog.debugf("Mode = %h", mode);
        switch (mode & 0x7000) {
            case 0x6000:
                return RUN;
            case 0x7000:
                return PROGRAM;
            case 0x5000:
                return FAULTED;
            case 0x4000:
                return BAD_FLASH;
            case 0x1000:
                return UPDATING_FLASH;
            default:
                return UNKNOWN;
        }
    }

}
