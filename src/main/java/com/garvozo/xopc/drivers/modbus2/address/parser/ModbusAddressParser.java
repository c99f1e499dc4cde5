/*
 * Parses text with the java_cup LR runtime: the base lr_parser reads tokens from a Scanner and
 * drives its state machine from the three packed tables returned below. Each reduction is handed
 * to do_action, which forwards it to the action object that init_actions creates. The Reader
 * constructor wraps the text in a ModbusAddressLexer, so a caller can parse a character stream
 * directly. The start state, start production, EOF and error symbol numbers must agree with the
 * numbering encoded in the tables and returned by the lexer.
 */
package com.garvozo.xopc.drivers.modbus2.address.parser;

import java.io.Reader;
import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class ModbusAddressParser extends lr_parser {

    /**
     * Expanded once at class load by unpackFromStrings into one row per grammar production, which
     * the runtime consults when it reduces.
     */
    protected static final short PRODUCTION_TABLE[][] = unpackFromStrings(new String[]{
            "\000\013\000\002\002\004\000\002\002\004\000\002\002" +
            "\006\000\002\002\006\000\002\002\006\000\002\002\010" +
            "\000\002\002\010\000\002\003\003\000\002\003\004\000" +
            "\002\004\003\000\002\004\004"
    });

    public short[][] production_table() {
        return PRODUCTION_TABLE;
    }

    /**
     * Per-state table that the runtime looks up with the current lookahead symbol to decide
     * whether to shift, reduce or report an error.
     */
    protected static final short[][] ACTION_TABLE = unpackFromStrings(new String[]{
            "\000\025\000\012\006\006\007\012\010\010\011\007\001" +
            "\002\000\004\005\022\001\002\000\006\010\010\011\007" +
            "\001\002\000\004\007\015\001\002\000\010\002\ufff8\004" +
            "\ufff8\005\ufff8\001\002\000\004\011\014\001\002\000\004" +
            "\002\013\001\002\000\006\010\ufffa\011\ufffa\001\002\000" +
            "\004\002\000\001\002\000\010\002\ufff7\004\ufff7\005\ufff7" +
            "\001\002\000\006\010\ufff9\011\ufff9\001\002\000\006\002" +
            "\001\004\017\001\002\000\006\012\020\013\021\001\002" +
            "\000\004\002\uffff\001\002\000\004\002\ufffe\001\002\000" +
            "\006\006\006\007\012\001\002\000\006\010\010\011\007" +
            "\001\002\000\006\002\ufffd\004\025\001\002\000\006\012" +
            "\026\013\027\001\002\000\004\002\ufffc\001\002\000\004" +
            "\002\ufffb\001\002"
    });

    public short[][] action_table() {
        return ACTION_TABLE;
    }

    /**
     * Looked up after each reduction to find the state to enter for the reduced nonterminal in the
     * uncovered state.
     */
    protected static final short[][] REDUCE_TABLE = unpackFromStrings(new String[]{
            "\000\025\000\010\002\010\003\004\004\003\001\001\000" +
            "\002\001\001\000\004\004\015\001\001\000\002\001\001" +
            "\000\002\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\002\001\001\000\002\001\001\000\002" +
            "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
            "\001\000\002\001\001\000\004\003\022\001\001\000\004" +
            "\004\023\001\001\000\002\001\001\000\002\001\001\000" +
            "\002\001\001\000\002\001\001"
    });

    public short[][] reduce_table() {
        return REDUCE_TABLE;
    }

    public ModbusAddressParser() {
        super();
    }

    /**
     * The runtime calls this before parsing starts, so actionObj is set before do_action can use
     * it; without it do_action would fail on a null field.
     */
    protected void init_actions() {
        actionObj = new CUP$ModbusAddressParser$actions(this);
    }

    /**
     * act_num selects the production being reduced, and stack with top gives the action code
     * access to the symbols on the parse stack.
     */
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

    /**
     * The lexer must return symbol 0 at end of input, or the parser never sees the end.
     */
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
