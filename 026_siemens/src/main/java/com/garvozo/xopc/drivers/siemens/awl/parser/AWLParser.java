package com.garvozo.xopc.drivers.siemens.awl.parser;

import java.io.Reader;
import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class AWLParser extends lr_parser {


    /**
     * Default constructor.
     */
    public AWLParser() {
        super();
    }

    /**
     * Constructor which sets the default scanner.
     */
    public AWLParser(Scanner s) {
        super(s);
    }


    /**
     * Production table.
     */
    protected static final short _production_table[][] =
        unpackFromStrings(new String[] {""});

    /**
     * Access to production table.
     */
    public short[][] production_table() {
        return _production_table;
    }

    /**
     * Parse-action table.
     */
    protected static final short[][] _action_table =
        unpackFromStrings(new String[] {""});

    /**
     * Access to parse-action table.
     */
    public short[][] action_table() {
        return _action_table;
    }

    /**
     * &lt;reduce_goto&gt; table.
     */
    protected static final short[][] _reduce_table =
        unpackFromStrings(new String[] {""});

    /**
     * Access to &lt;reduce_goto&gt; table.
     */
    public short[][] reduce_table() {
        return _reduce_table;
    }

    /**
     * Instance of action encapsulation class.
     */
    protected CUP$AWLParser$actions action_obj;

    /**
     * Action encapsulation object initializer.
     */
    protected void init_actions() {
        action_obj = new CUP$AWLParser$actions(this);
    }

    /**
     * Invoke a user supplied parse action.
     */
    public Symbol do_action(int act_num,
                            lr_parser parser, Stack stack,
                            int top) throws Exception {
        /* call code in generated class */
        return action_obj.CUP$AWLParser$do_action(act_num, parser, stack, top);
    }

    /**
     * Indicates start state.
     */
    public int start_state() {
        return 0;
    }

    /**
     * Indicates start production.
     */
    public int start_production() {
        return 1;
    }

    /**
     * &lt;EOF&gt; Symbol index.
     */
    public int EOF_sym() {
        return 0;
    }

    /**
     * &lt;error&gt; Symbol index.
     */
    public int error_sym() {
        return 1;
    }

    public AWLParser(Reader in) {
        super(new AWLLexer(in));
    }
}
