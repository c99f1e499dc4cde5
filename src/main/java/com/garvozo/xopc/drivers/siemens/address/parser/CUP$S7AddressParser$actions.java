/*
 * Turns each reduction of an S7 address grammar into a value. The java_cup lr_parser calls
 * do_action with a rule number and its symbol stack. The matching case reads that rule's
 * right-hand Symbols from the top of the stack, builds a value, and returns it wrapped in a new
 * Symbol. Small rules build data-type strings by appending letters and build integers by joining
 * decimal digits. Larger rules combine an S7Area, an optional block number, a data-type string, an
 * address and an optional bit, row or column into an S7Address. Rule 1 accepts the finished
 * S7Address and ends parsing.
 */
package com.garvozo.xopc.drivers.siemens.address.parser;

import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7Area;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;

import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/**
 * Semantic actions of the S7 address grammar, run by the parser on each reduction.
 */
class CUP$S7AddressParser$actions {
  /**
   * Parser given at construction; the stack reads and the done_parsing call in do_action go
   * through the method's own lr_parser argument.
   */
  private final S7AddressParser parser;

  CUP$S7AddressParser$actions(S7AddressParser parser) {
    this.parser = parser;
  }

  /**
   * Runs the action for rule act_num. stack holds Symbols with the newest at index top, so a rule
   * with n right-hand symbols finds its first at top-(n-1) and its last at top. Each case casts
   * those values to the types the grammar gives them, so a value of another type fails with
   * ClassCastException. The returned Symbol carries the left-hand side's id, the left position of
   * the first symbol and the right position of the last, and its value is what enclosing rules
   * later read.
   */
  public final Symbol CUP$S7AddressParser$do_action(
    int                        act_num,
    lr_parser                  parser,
    Stack                      stack,
    int                        top) throws Exception
    {
      // Each case assumes all symbols of its rule are already on the stack; an index below zero
      // would make elementAt throw.
      switch (act_num) {
        // Area followed directly by an address, with no data type or block number: two symbols, so
        // the area sits at top-1 and the address at top.
        case 0:
          { S7Address RESULT =null;
		int sarealeft = ((Symbol)stack.elementAt(top-1)).left;
		int sarearight = ((Symbol)stack.elementAt(top-1)).right;
		S7Area area = (S7Area)((Symbol) stack.elementAt(top-1)).value;
		int saddressleft = ((Symbol)stack.elementAt(top-0)).left;
		int saddressright = ((Symbol)stack.elementAt(top-0)).right;
		Integer address = (Integer)((Symbol) stack.elementAt(top-0)).value;
// Two-argument constructor; every other S7Address form here also passes a block number and a data
// type.
RESULT = new S7Address(area, address);
              // Id 1 marks an S7Address result; the left position comes from the area at top-1 and
              // the right from the address at top.
              Symbol parser_result = new Symbol(1, ((Symbol)stack.elementAt(top-1)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        // Accepting rule: the finished S7Address lies one below the top symbol, and its value
        // becomes the result of the whole parse.
        case 1:
          { Object RESULT =null;
		int s1left = ((Symbol)stack.elementAt(top-1)).left;
		int s1right = ((Symbol)stack.elementAt(top-1)).right;
		S7Address s1 = (S7Address)((Symbol) stack.elementAt(top-1)).value;
RESULT = s1;
              // Id 0 is used only by this case, and the Symbol spans from the address to the top
              // symbol.
              Symbol parser_result = new Symbol(0, ((Symbol)stack.elementAt(top-1)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
               // done_parsing on the lr_parser argument ends the parse loop after this reduction,
               // so no further input is read.
               parser.done_parsing(); return parser_result;
          }
        // Area, data type, address: three symbols, with the area at top-2.
        case 2:
          { S7Address RESULT =null;
		int sareaLeft = ((Symbol)stack.elementAt(top-2)).left;
		int sareaRight = ((Symbol)stack.elementAt(top-2)).right;
		S7Area area = (S7Area)((Symbol) stack.elementAt(top-2)).value;
		int dtypeleft = ((Symbol)stack.elementAt(top-1)).left;
		int dtyperight = ((Symbol)stack.elementAt(top-1)).right;
		String dtype = (String)((Symbol) stack.elementAt(top-1)).value;
		int saddressleft = ((Symbol)stack.elementAt(top-0)).left;
		int saddressright = ((Symbol)stack.elementAt(top-0)).right;
		Integer address = (Integer)((Symbol) stack.elementAt(top-0)).value;
// Forms without a block number pass 0 in the block slot; S7DataType.fromString receives the
// letters collected by cases 10 and 11.
RESULT = new S7Address(area, 0, S7DataType.fromString(dtype), address);
              Symbol parser_result = new Symbol(1, ((Symbol)stack.elementAt(top-2)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        // Four symbols ending in a bit number; case 4 has the same shape and differs only in the
        // constructor it calls.
        case 3:
          { S7Address RESULT =null;
		int sareaLeft = ((Symbol)stack.elementAt(top-3)).left;
		int sareaRight = ((Symbol)stack.elementAt(top-3)).right;
		S7Area area = (S7Area)((Symbol) stack.elementAt(top-3)).value;
		int dtypeleft = ((Symbol)stack.elementAt(top-2)).left;
		int dtyperight = ((Symbol)stack.elementAt(top-2)).right;
		String dtype = (String)((Symbol) stack.elementAt(top-2)).value;
		int saddressleft = ((Symbol)stack.elementAt(top-1)).left;
		int saddressright = ((Symbol)stack.elementAt(top-1)).right;
		Integer address = (Integer)((Symbol) stack.elementAt(top-1)).value;
		int bitleft = ((Symbol)stack.elementAt(top-0)).left;
		int bitright = ((Symbol)stack.elementAt(top-0)).right;
		Integer bit = (Integer)((Symbol) stack.elementAt(top-0)).value;
// Five-argument constructor carries the bit directly after the address.
RESULT = new S7Address(area, 0, S7DataType.fromString(dtype), address, bit);
              Symbol parser_result = new Symbol(1, ((Symbol)stack.elementAt(top-3)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        // Four symbols ending in a row number instead of a bit.
        case 4:
          { S7Address RESULT =null;
		int sareaLeft = ((Symbol)stack.elementAt(top-3)).left;
		int sareaRight = ((Symbol)stack.elementAt(top-3)).right;
		S7Area area = (S7Area)((Symbol) stack.elementAt(top-3)).value;
		int dtypeleft = ((Symbol)stack.elementAt(top-2)).left;
		int dtyperight = ((Symbol)stack.elementAt(top-2)).right;
		String dtype = (String)((Symbol) stack.elementAt(top-2)).value;
		int saddressleft = ((Symbol)stack.elementAt(top-1)).left;
		int saddressright = ((Symbol)stack.elementAt(top-1)).right;
		Integer address = (Integer)((Symbol) stack.elementAt(top-1)).value;
		int rowleft = ((Symbol)stack.elementAt(top-0)).left;
		int rowright = ((Symbol)stack.elementAt(top-0)).right;
		Integer row = (Integer)((Symbol) stack.elementAt(top-0)).value;
// Seven-argument form: -1 goes in the slot after the address and in the column slot, since this
// rule supplies neither.
RESULT = new S7Address(area, 0, S7DataType.fromString(dtype), address, -1, row, -1);
              Symbol parser_result = new Symbol(1, ((Symbol)stack.elementAt(top-3)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        // Five symbols: area, data type, address, row, column; the area at top-4 gives the result
        // its left position.
        case 5:
          { S7Address RESULT =null;
		int sareaLeft = ((Symbol)stack.elementAt(top-4)).left;
		int sareaRight = ((Symbol)stack.elementAt(top-4)).right;
		S7Area area = (S7Area)((Symbol) stack.elementAt(top-4)).value;
		int dtypeleft = ((Symbol)stack.elementAt(top-3)).left;
		int dtyperight = ((Symbol)stack.elementAt(top-3)).right;
		String dtype = (String)((Symbol) stack.elementAt(top-3)).value;
		int saddressleft = ((Symbol)stack.elementAt(top-2)).left;
		int saddressright = ((Symbol)stack.elementAt(top-2)).right;
		Integer address = (Integer)((Symbol) stack.elementAt(top-2)).value;
		int rowleft = ((Symbol)stack.elementAt(top-1)).left;
		int rowright = ((Symbol)stack.elementAt(top-1)).right;
		Integer row = (Integer)((Symbol) stack.elementAt(top-1)).value;
		int columnleft = ((Symbol)stack.elementAt(top-0)).left;
		int columnright = ((Symbol)stack.elementAt(top-0)).right;
		Integer column = (Integer)((Symbol) stack.elementAt(top-0)).value;
// Same as case 4, except the parsed column fills the last slot where case 4 passes -1.
RESULT = new S7Address(area, 0, S7DataType.fromString(dtype), address, -1, row, column);
              Symbol parser_result = new Symbol(1, ((Symbol)stack.elementAt(top-4)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        // Cases 6 to 9 repeat cases 2 to 5 with a block number right after the area. Each rule is
        // therefore one symbol longer, the area sits one index deeper, and the parsed blocknum
        // replaces 0.
        case 6:
          { S7Address RESULT =null;
		int sareaLeft = ((Symbol)stack.elementAt(top-3)).left;
		int sareaRight = ((Symbol)stack.elementAt(top-3)).right;
		S7Area area = (S7Area)((Symbol) stack.elementAt(top-3)).value;
		int blocknumleft = ((Symbol)stack.elementAt(top-2)).left;
		int blocknumright = ((Symbol)stack.elementAt(top-2)).right;
		Integer blocknum = (Integer)((Symbol) stack.elementAt(top-2)).value;
		int dtypeleft = ((Symbol)stack.elementAt(top-1)).left;
		int dtyperight = ((Symbol)stack.elementAt(top-1)).right;
		String dtype = (String)((Symbol) stack.elementAt(top-1)).value;
		int saddressleft = ((Symbol)stack.elementAt(top-0)).left;
		int saddressright = ((Symbol)stack.elementAt(top-0)).right;
		Integer address = (Integer)((Symbol) stack.elementAt(top-0)).value;
RESULT = new S7Address(area, blocknum, S7DataType.fromString(dtype), address);
              Symbol parser_result = new Symbol(1, ((Symbol)stack.elementAt(top-3)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        case 7:
          { S7Address RESULT =null;
		int sareaLeft = ((Symbol)stack.elementAt(top-4)).left;
		int sareaRight = ((Symbol)stack.elementAt(top-4)).right;
		S7Area area = (S7Area)((Symbol) stack.elementAt(top-4)).value;
		int blocknumleft = ((Symbol)stack.elementAt(top-3)).left;
		int blocknumright = ((Symbol)stack.elementAt(top-3)).right;
		Integer blocknum = (Integer)((Symbol) stack.elementAt(top-3)).value;
		int dtypeleft = ((Symbol)stack.elementAt(top-2)).left;
		int dtyperight = ((Symbol)stack.elementAt(top-2)).right;
		String dtype = (String)((Symbol) stack.elementAt(top-2)).value;
		int saddressleft = ((Symbol)stack.elementAt(top-1)).left;
		int saddressright = ((Symbol)stack.elementAt(top-1)).right;
		Integer address = (Integer)((Symbol) stack.elementAt(top-1)).value;
		int bitleft = ((Symbol)stack.elementAt(top-0)).left;
		int bitright = ((Symbol)stack.elementAt(top-0)).right;
		Integer bit = (Integer)((Symbol) stack.elementAt(top-0)).value;
// Block-numbered counterpart of case 3: five symbols, with the bit at top.
RESULT = new S7Address(area, blocknum, S7DataType.fromString(dtype), address, bit);
              Symbol parser_result = new Symbol(1, ((Symbol)stack.elementAt(top-4)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        case 8:
          { S7Address RESULT =null;
		int sareaLeft = ((Symbol)stack.elementAt(top-4)).left;
		int sareaRight = ((Symbol)stack.elementAt(top-4)).right;
		S7Area area = (S7Area)((Symbol) stack.elementAt(top-4)).value;
		int blocknumleft = ((Symbol)stack.elementAt(top-3)).left;
		int blocknumright = ((Symbol)stack.elementAt(top-3)).right;
		Integer blocknum = (Integer)((Symbol) stack.elementAt(top-3)).value;
		int dtypeleft = ((Symbol)stack.elementAt(top-2)).left;
		int dtyperight = ((Symbol)stack.elementAt(top-2)).right;
		String dtype = (String)((Symbol) stack.elementAt(top-2)).value;
		int saddressleft = ((Symbol)stack.elementAt(top-1)).left;
		int saddressright = ((Symbol)stack.elementAt(top-1)).right;
		Integer address = (Integer)((Symbol) stack.elementAt(top-1)).value;
		int rowleft = ((Symbol)stack.elementAt(top-0)).left;
		int rowright = ((Symbol)stack.elementAt(top-0)).right;
		Integer row = (Integer)((Symbol) stack.elementAt(top-0)).value;
// Block-numbered counterpart of case 4, again with -1 in the slot after the address and in the
// column slot.
RESULT = new S7Address(area, blocknum, S7DataType.fromString(dtype), address, -1, row, -1);
              Symbol parser_result = new Symbol(1, ((Symbol)stack.elementAt(top-4)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        // Largest rule, six symbols; the area at top-5 gives the Symbol its left position.
        case 9:
          { S7Address RESULT =null;
		int sareaLeft = ((Symbol)stack.elementAt(top-5)).left;
		int sareaRight = ((Symbol)stack.elementAt(top-5)).right;
		S7Area area = (S7Area)((Symbol) stack.elementAt(top-5)).value;
		int blocknumleft = ((Symbol)stack.elementAt(top-4)).left;
		int blocknumright = ((Symbol)stack.elementAt(top-4)).right;
		Integer blocknum = (Integer)((Symbol) stack.elementAt(top-4)).value;
		int dtypeleft = ((Symbol)stack.elementAt(top-3)).left;
		int dtyperight = ((Symbol)stack.elementAt(top-3)).right;
		String dtype = (String)((Symbol) stack.elementAt(top-3)).value;
		int saddressleft = ((Symbol)stack.elementAt(top-2)).left;
		int saddressright = ((Symbol)stack.elementAt(top-2)).right;
		Integer address = (Integer)((Symbol) stack.elementAt(top-2)).value;
		int rowleft = ((Symbol)stack.elementAt(top-1)).left;
		int rowright = ((Symbol)stack.elementAt(top-1)).right;
		Integer row = (Integer)((Symbol) stack.elementAt(top-1)).value;
		int columnleft = ((Symbol)stack.elementAt(top-0)).left;
		int columnright = ((Symbol)stack.elementAt(top-0)).right;
		Integer column = (Integer)((Symbol) stack.elementAt(top-0)).value;
RESULT = new S7Address(area, blocknum, S7DataType.fromString(dtype), address, -1, row, column);
              Symbol parser_result = new Symbol(1, ((Symbol)stack.elementAt(top-5)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        // One letter starts a data-type string; id 2 marks the strings that cases 2 to 9 read as
        // dtype.
        case 10:
          { String RESULT =null;
		int letterLeft = ((Symbol)stack.elementAt(top-0)).left;
		int letterRight = ((Symbol)stack.elementAt(top-0)).right;
		String letter = (String)((Symbol) stack.elementAt(top-0)).value;
RESULT = letter;
              Symbol parser_result = new Symbol(2, ((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        case 11:
          { String RESULT =null;
		int dtypeLeft = ((Symbol)stack.elementAt(top-1)).left;
		int dtypeRight = ((Symbol)stack.elementAt(top-1)).right;
		String dtype = (String)((Symbol) stack.elementAt(top-1)).value;
		int letterLeft = ((Symbol)stack.elementAt(top-0)).left;
		int letterRight = ((Symbol)stack.elementAt(top-0)).right;
		String letter = (String)((Symbol) stack.elementAt(top-0)).value;
// Appends the new letter to the string built so far, so letters A, B, C reduced in turn give "A",
// then "AB", then "ABC".
RESULT = String.format("%s%s", dtype, letter);
              Symbol parser_result = new Symbol(2, ((Symbol)stack.elementAt(top-1)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        // A single digit value passes through unchanged as id 4; cases 14 and 15 do the same work
        // but produce id 3.
        case 12:
          { Integer RESULT =null;
		int digitLeft = ((Symbol)stack.elementAt(top-0)).left;
		int digitRight = ((Symbol)stack.elementAt(top-0)).right;
		Integer digit = (Integer)((Symbol) stack.elementAt(top-0)).value;
RESULT = digit;
              Symbol parser_result = new Symbol(4, ((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        case 13:
          { Integer RESULT =null;
		int digitLeft = ((Symbol)stack.elementAt(top-1)).left;
		int digitRight = ((Symbol)stack.elementAt(top-1)).right;
		Integer digit = (Integer)((Symbol) stack.elementAt(top-1)).value;
		int sdigitLeft = ((Symbol)stack.elementAt(top-0)).left;
		int sdigitRight = ((Symbol)stack.elementAt(top-0)).right;
		Integer sdigit = (Integer)((Symbol) stack.elementAt(top-0)).value;
// Joins the two values as decimal text and parses it back. For example, 12 and 3 give "123" and
// then 123, and 0 and 7 give "07" and then 7. A joined text beyond the int range makes parseInt
// throw NumberFormatException.
RESULT = Integer.parseInt(String.format("%s%s", digit, sdigit));
              Symbol parser_result = new Symbol(4, ((Symbol)stack.elementAt(top-1)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        case 14:
          { Integer RESULT =null;
		int digitLeft = ((Symbol)stack.elementAt(top-0)).left;
		int digitRight = ((Symbol)stack.elementAt(top-0)).right;
		Integer digit = (Integer)((Symbol) stack.elementAt(top-0)).value;
RESULT = digit;
              // Id 3 differs from the 4 of case 12, so these digits reduce into a different number
              // symbol than those of cases 12 and 13.
              Symbol parser_result = new Symbol(3, ((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        case 15:
          { Integer RESULT =null;
		int digitLeft = ((Symbol)stack.elementAt(top-1)).left;
		int digitRight = ((Symbol)stack.elementAt(top-1)).right;
		Integer digit = (Integer)((Symbol) stack.elementAt(top-1)).value;
		int sdigitLeft = ((Symbol)stack.elementAt(top-0)).left;
		int sdigitRight = ((Symbol)stack.elementAt(top-0)).right;
		Integer sdigit = (Integer)((Symbol) stack.elementAt(top-0)).value;
// Same joining as case 13, but the result is tagged with id 3 rather than 4, so the two number
// kinds stay apart in the grammar.
RESULT = Integer.parseInt(String.format("%s%s", digit, sdigit));
              Symbol parser_result = new Symbol(3, ((Symbol)stack.elementAt(top-1)).left, ((Symbol)stack.elementAt(top-0)).right, RESULT);
              return parser_result;
          }
        default:
          // Only act_num values 0 to 15 have actions; any other value means the parse table and
          // these actions disagree.
          throw new Exception("Invalid action number found in internal parse table");

      }
    }
}
