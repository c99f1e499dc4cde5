package com.garvozo.xopc.drivers.siemens.address.parser;

import java.io.Reader;
import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

import org.apache.log4j.Logger;

public class S7AddressParser extends lr_parser {


    protected static final short[][] _production_table =
            unpackFromStrings(new String[]{
                    "",});

    public short[][] production_table() {
        return _production_table;
    }

    protected static final short[][] _action_table =
            unpackFromStrings(new String[]{
                    "",});

    public short[][] action_table() {
        return _action_table;
    }

    protected static final short[][] _reduce_table =
            unpackFromStrings(new String[]{
                    "",});

    protected CUP$S7AddressParser$actions action_obj;

    public short[][] reduce_table() {
        return _reduce_table;
    }

    protected void init_actions() {
        action_obj = new CUP$S7AddressParser$actions(this);
    }

    public Symbol do_action(int act_num, lr_parser parser, Stack stack, int top)
            throws Exception {
        return action_obj.CUP$S7AddressParser$do_action(act_num, parser, stack, top);
    }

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

    final Logger log;


    public S7AddressParser(Reader in, Logger log) {
        super(new S7AddressLexer(in));
        this.log = log;
    }

    public void report_error(String message, Object info) {
        if (log != null) {
            log.debug(String.format("", message, info));
        }
    }

}
