/* Stand-in for the DNP3 master library: application layer function codes. */
package com.garvozo.dnp3.application;

/**
 * The DNP3 application layer function codes the master and the outstation stand-in use.
 */
public final class FunctionCode {

    public static final int CONFIRM = 0x00;
    public static final int READ = 0x01;
    public static final int WRITE = 0x02;
    public static final int SELECT = 0x03;
    public static final int OPERATE = 0x04;
    public static final int DIRECT_OPERATE = 0x05;
    public static final int DIRECT_OPERATE_NR = 0x06;
    public static final int IMMED_FREEZE = 0x07;
    public static final int IMMED_FREEZE_NR = 0x08;
    public static final int FREEZE_AT_TIME = 0x0B;
    public static final int ENABLE_UNSOLICITED = 0x14;
    public static final int DISABLE_UNSOLICITED = 0x15;
    public static final int RESPONSE = 0x81;
    public static final int UNSOLICITED_RESPONSE = 0x82;

    /** Application control bits. */
    public static final int FIR = 0x80;
    public static final int FIN = 0x40;
    public static final int CON = 0x20;
    public static final int UNS = 0x10;

    private FunctionCode() {
    }
}
