/*
 * An LR parser on the java_cup runtime that reads S7 address text from S7AddressLexer and reduces
 * it to a value through a separate actions object. The three packed tables drive the runtime's
 * shift and reduce steps. The accessor methods hand the runtime these tables, the start state, the
 * start production and the EOF and error symbol ids. S7Address.fromString builds one parser per
 * string, calls parse, and takes the value of the resulting symbol. Errors the runtime reports go
 * to the supplied logger at debug level.
 */
package com.garvozo.xopc.drivers.siemens.address.parser;

import java.io.Reader;
import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

import org.apache.log4j.Logger;

public class S7AddressParser extends lr_parser {


    /**
     * Packed production table, unpacked once when the class loads and shared by every instance; it
     * must stay consistent with the action and reduce tables and with the numbering in the actions
     * class.
     */
    protected static final short[][] _production_table =
            unpackFromStrings(new String[]{
                    "\000\020\000\002\002\004\000\002\002\004\000\002\002" +
                    "\005\000\002\002\006\000\002\002\006\000\002\002\007" +
                    "\000\002\002\006\000\002\002\007\000\002\002\007\000" +
                    "\002\002\010\000\002\003\003\000\002\003\004\000\002" +
                    "\005\003\000\002\005\004\000\002\004\003\000\002\004" +
                    "\004"});

    public short[][] production_table() {
        return _production_table;
    }

    /**
     * Packed action table that tells the runtime, for each state and lookahead terminal, whether
     * to shift, reduce or signal an error.
     */
    protected static final short[][] _action_table =
            unpackFromStrings(new String[]{
                    "\000\027\000\006\004\004\005\006\001\002\000\006\006" +
                    "\012\010\016\001\002\000\004\002\023\001\002\000\004" +
                    "\007\007\001\002\000\006\006\ufff3\007\ufff3\001\002\000" +
                    "\006\006\012\007\011\001\002\000\006\006\ufff2\007\ufff2" +
                    "\001\002\000\006\006\ufff7\010\ufff7\001\002\000\006\006" +
                    "\014\010\016\001\002\000\006\006\ufff6\010\ufff6\001\002" +
                    "\000\012\002\ufffb\010\017\011\021\012\020\001\002\000" +
                    "\012\002\ufff5\010\ufff5\011\ufff5\012\ufff5\001\002\000\012" +
                    "\002\ufff4\010\ufff4\011\ufff4\012\ufff4\001\002\000\006\002" +
                    "\ufff9\013\022\001\002\000\004\002\ufffa\001\002\000\004" +
                    "\002\ufff8\001\002\000\004\002\000\001\002\000\006\002" +
                    "\001\010\017\001\002\000\006\006\014\010\016\001\002" +
                    "\000\012\002\uffff\010\017\011\030\012\027\001\002\000" +
                    "\006\002\ufffd\013\031\001\002\000\004\002\ufffe\001\002" +
                    "\000\004\002\ufffc\001\002"});

    public short[][] action_table() {
        return _action_table;
    }

    /**
     * Packed reduce table that gives the state to move to after a reduction, for each state and
     * nonterminal.
     */
    protected static final short[][] _reduce_table =
            unpackFromStrings(new String[]{
                    "\000\027\000\004\002\004\001\001\000\006\003\024\005" +
                    "\023\001\001\000\002\001\001\000\004\004\007\001\001" +
                    "\000\002\001\001\000\004\003\012\001\001\000\002\001" +
                    "\001\000\002\001\001\000\004\005\014\001\001\000\002" +
                    "\001\001\000\002\001\001\000\002\001\001\000\002\001" +
                    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
                    "\000\002\001\001\000\002\001\001\000\004\005\025\001" +
                    "\001\000\002\001\001\000\002\001\001\000\002\001\001" +
                    "\000\002\001\001"});

    /**
     * Set by init_actions, so do_action depends on init_actions having run first.
     */
    protected CUP$S7AddressParser$actions action_obj;

    public short[][] reduce_table() {
        return _reduce_table;
    }

    protected void init_actions() {
        action_obj = new CUP$S7AddressParser$actions(this);
    }

    /**
     * Passes each reduction number to the actions object, which builds the left-hand-side symbol
     * from the stack entries at and below top.
     */
    public Symbol do_action(int act_num, lr_parser parser, Stack stack, int top)
            throws Exception {
        return action_obj.CUP$S7AddressParser$do_action(act_num, parser, stack, top);
    }

    /**
     * Parsing starts in state 0.
     */
    public int start_state() {
        return 0;
    }

    /**
     * Production 1 is the start production; EOF is symbol 0 and error is symbol 1, the same ids
     * that sym declares.
     */
    public int start_production() {
        return 1;
    }

    public int EOF_sym() {
        return 0;
    }

    public int error_sym() {
        return 1;
    }

    /**
     * May be null, in which case report_error stays silent.
     */
    final Logger log;


    public S7AddressParser(Reader in, Logger log) {
        // The lexer reads from the given Reader, so one parser handles one input.
        super(new S7AddressLexer(in));
        this.log = log;
    }

    /**
     * Overrides the runtime's error report so messages go to debug logging instead of standard
     * error.
     */
    public void report_error(String message, Object info) {
        if (log != null) {
            log.debug(String.format("%s: %s", message, info));
        }
    }

}
