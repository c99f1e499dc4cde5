package com.garvozo.xopc.drivers.modbus2.address.parser;

import java.io.Reader;
import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/** CUP generated parser. 
  */
public class ModbusAddressParser extends lr_parser {

  /** Default constructor. */
  public ModbusAddressParser() {super();}

  /** Constructor which sets the default scanner. */
  public ModbusAddressParser(Scanner s) {super(s);}

  /** Production table. */
  protected static final short[][] PRODUCTION_TABLE = 
    unpackFromStrings(new String[] {
    ""});
  public short[][] production_table() {return PRODUCTION_TABLE;}

  /** Access to action table. */
  protected static final short[][] ACTION_TABLE = 
    unpackFromStrings(new String[] {
    ""});
  public short[][] action_table() {return ACTION_TABLE;}

  /** <code>reduce_goto</code> table. */
  protected static final short[][] REDUCE_TABLE = 
    unpackFromStrings(new String[] {
    ""});
  public short[][] reduce_table() {return REDUCE_TABLE;}

  /** Instance of action encapsulation class. */
  protected CUP$ModbusAddressParser$actions actionObj;

  /** Action encapsulation object initializer. */
  protected void init_actions()
    {
      actionObj = new CUP$ModbusAddressParser$actions(this);
    }

  /** Invoke a user supplied parse action. */
  public Symbol do_action(
    int                        act_num,
    lr_parser                  parser,
    Stack                      stack,
    int                        top)
    throws Exception
  {
    return actionObj.CUP$ModbusAddressParser$do_action(
      act_num,
      parser,
      stack,
      top);
  }

  /** Indicates start state. */
  public int start_state() {return 0;}
  /** Indicates start production. */
  public int start_production() {return 1;}

  /** <code>EOF</code> Symbol index. */
  public int EOF_sym() {return 0;}

  /** <code>error</code> Symbol index. */
  public int error_sym() {return 1;}

  public ModbusAddressParser(Reader in) {
    super(new ModbusAddressLexer(in));
  }
}
