package com.garvozo.xopc.drivers.modbus2.address.parser;

import java.io.Reader;
import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class ModbusAddressParser extends lr_parser {

    protected static final short PRODUCTION_TABLE[][] = unpackFromStrings(new String[]{""});

    public short[][] production_table() {
        return PRODUCTION_TABLE;
    }

    protected static final short[][] ACTION_TABLE = unpackFromStrings(new String[]{""});

    public short[][] action_table() {
        return ACTION_TABLE;
    }

    protected static final short[][] REDUCE_TABLE = unpackFromStrings(new String[]{""});

    public short[][] reduce_table() {
        return REDUCE_TABLE;
    }

    public ModbusAddressParser() {
        super();
    }

    protected void init_actions() {
        actionObj = new CUP$ModbusAddressParser$actions(this);
    }

    public Symbol do_action(
            int act_num,
            lr_parser parser,
            Stack stack,
            int top)
            throws Exception {
        /* call code in generated class */
        return actionObj.CUP$ModbusAddressParser$do_action(act_num, parser, stack, top);
    }

    protected CUP$ModbusAddressParser$actions actionObj;

    public int start_state() {
        return 0;
    }

    public int start_production() {
        return 1;
    }

    public int EOF_sym() {
        return 0;
    }

    public int error_sym() {
        return 1;
    }


    public ModbusAddressParser(Scanner s) {
        super(s);
    }


    public ModbusAddressParser(Reader f) {
        super(new ModbusAddressLexer(f));
    }
}
