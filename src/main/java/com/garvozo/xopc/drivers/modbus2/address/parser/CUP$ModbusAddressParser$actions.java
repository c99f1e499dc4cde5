/*
 * Holds the reduce actions of an LR parser on the Java CUP runtime that turns address text into a
 * ModbusAddress. On each reduction the parser calls the action method with the production number
 * and the symbol stack. Each case reads the matched symbols' values at fixed offsets from top,
 * builds a value, and wraps it in a new Symbol tagged with its nonterminal's id. Values flow
 * upward: digit tokens become an Integer address and letter tokens become a type string. The
 * modbus_address cases then look that string up in AddressType to get the table and data type, and
 * case 1 accepts the parse.
 */
package com.garvozo.xopc.drivers.modbus2.address.parser;

import com.garvozo.xopc.drivers.modbus2.address.ModbusAddress;
import com.garvozo.xopc.drivers.modbus2.configuration.map.AddressType;

/**
 * Holds no state apart from the owning parser. The action method's own parameter named parser
 * shadows that field, so case 1 calls done_parsing on the argument, not on the field.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class CUP$ModbusAddressParser$actions {
private final ModbusAddressParser parser;

CUP$ModbusAddressParser$actions(ModbusAddressParser parser) {
    this.parser = parser;
}

/** Method with the actual generated action code. */
public final java_cup.runtime.Symbol CUP$ModbusAddressParser$do_action(
    int                        act_num,
    java_cup.runtime.lr_parser parser,
    java.util.Stack            stack,
    int                        top)
    throws java.lang.Exception
    {
    /* Symbol object for return from actions */
    java_cup.runtime.Symbol result;

    /* select the action based on the action number */
    switch (act_num)
    {
        /*. . . . . . . . . . . . . . . . . . . .*/
        case 0: // modbus_address ::= DataType address 
            {
              // DataType address, with no colon, bit or unit id, so the builder keeps its own
              // values for those parts.
              ModbusAddress RESULT =null;
		// Offsets count back from top, where the last symbol of the production lies: for these two
		// symbols, top-1 is DataType and top-0 is address.
		int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top-1)).left;
		int sright = ((java_cup.runtime.Symbol)stack.elementAt(top-1)).right;
		String s = (String)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		int addressleft = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left;
		int addressright = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right;
		Integer address = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		
                // fromShortString turns the type letters into an AddressType, which supplies both
                // the Modbus table and the data type passed to the builder.
                AddressType addressType = AddressType.fromShortString(s);

                RESULT = ModbusAddress.builder(addressType.getModbusTable(), addressType.getModbusDataType(), address).build();
              // Id 1 tags modbus_address, and the span runs from the left position of the first
              // symbol to the right position of the last, so the Symbol covers the whole matched
              // text.
              result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)stack.elementAt(top-1)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          return result;

        /*. . . . . . . . . . . . . . . . . . . .*/
        case 1: // $START ::= modbus_address EOF 
            {
              // The address sits at top-1 because EOF is the last symbol, at top.
              Object RESULT =null;
		int start_valleft = ((java_cup.runtime.Symbol)stack.elementAt(top-1)).left;
		int start_valright = ((java_cup.runtime.Symbol)stack.elementAt(top-1)).right;
		ModbusAddress start_val = (ModbusAddress)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		RESULT = start_val;
              // Id 0 marks the start symbol, and its value is the finished ModbusAddress.
              result = new java_cup.runtime.Symbol(0, ((java_cup.runtime.Symbol)stack.elementAt(top-1)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          /* ACCEPT */
          parser.done_parsing();
          // done_parsing, called just above on the argument, tells the CUP parse loop to stop, so
          // this Symbol becomes what the parse returns.
          return result;

        /*. . . . . . . . . . . . . . . . . . . .*/
        case 2: // modbus_address ::= DataType address COLON Bit 
            {
              // Four symbols: type at top-3, address at top-2, the colon at top-1 and the bit
              // number at top; the colon's value is never read.
              ModbusAddress RESULT =null;
		int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top-3)).left;
		int sright = ((java_cup.runtime.Symbol)stack.elementAt(top-3)).right;
		String s = (String)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		int addressleft = ((java_cup.runtime.Symbol)stack.elementAt(top-2)).left;
		int addressright = ((java_cup.runtime.Symbol)stack.elementAt(top-2)).right;
		Integer address = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		int bitleft = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left;
		int bitright = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right;
		Integer bit = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		
				AddressType addressType = AddressType.fromShortString(s);

                // setBit sits between builder and build, so the bit number is stored with the
                // table, type and address.
                RESULT = ModbusAddress.builder(addressType.getModbusTable(), addressType.getModbusDataType(), address).setBit(bit).build();
              result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)stack.elementAt(top-3)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          return result;

        /*. . . . . . . . . . . . . . . . . . . .*/
        case 3: // modbus_address ::= DataType address COLON StrLen 
            {
              // Same token layout as case 2, but the last number comes from a StrLen token and is
              // read as a string length.
              ModbusAddress RESULT =null;
		int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top-3)).left;
		int sright = ((java_cup.runtime.Symbol)stack.elementAt(top-3)).right;
		String s = (String)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		int addressleft = ((java_cup.runtime.Symbol)stack.elementAt(top-2)).left;
		int addressright = ((java_cup.runtime.Symbol)stack.elementAt(top-2)).right;
		Integer address = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		int lengthleft = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left;
		int lengthright = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right;
		Integer length = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		
							AddressType addressType = AddressType.fromShortString(s);

                // The number at top goes to setStringLength instead of setBit; cases 2 and 3
                // differ only in this call.
                RESULT = ModbusAddress.builder(addressType.getModbusTable(), addressType.getModbusDataType(), address).setStringLength(length).build();
              result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)stack.elementAt(top-3)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          return result;

        /*. . . . . . . . . . . . . . . . . . . .*/
        case 4: // unit id, data type and address
            {
              // Four symbols with the unit id leftmost at top-3 and the type and address at top-1
              // and top; the symbol at top-2 is a separator whose value is never read.
              ModbusAddress RESULT =null;
		int unitIdleft = ((java_cup.runtime.Symbol)stack.elementAt(top-3)).left;
		int unitIdright = ((java_cup.runtime.Symbol)stack.elementAt(top-3)).right;
		Integer unitId = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top-1)).left;
		int sright = ((java_cup.runtime.Symbol)stack.elementAt(top-1)).right;
		String s = (String)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		int addressleft = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left;
		int addressright = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right;
		Integer address = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		
		AddressType addressType = AddressType.fromShortString(s);

                // setUnitId adds the unit id; table, type and address are built as in case 0.
                RESULT = ModbusAddress.builder(addressType.getModbusTable(), addressType.getModbusDataType(), address).setUnitId(unitId).build();
              // The span starts at the unit id, three below top, not at the type string.
              result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)stack.elementAt(top-3)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          return result;

        /*. . . . . . . . . . . . . . . . . . . .*/
        case 5: // unit id, data type, address and bit
            {
              // Six symbols: unit id at top-5, type at top-3, address at top-2 and bit at top; the
              // separators at top-4 and top-1 are never read.
              ModbusAddress RESULT =null;
		int unitIdleft = ((java_cup.runtime.Symbol)stack.elementAt(top-5)).left;
		int unitIdright = ((java_cup.runtime.Symbol)stack.elementAt(top-5)).right;
		Integer unitId = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-5)).value;
		int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top-3)).left;
		int sright = ((java_cup.runtime.Symbol)stack.elementAt(top-3)).right;
		String s = (String)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		int addressleft = ((java_cup.runtime.Symbol)stack.elementAt(top-2)).left;
		int addressright = ((java_cup.runtime.Symbol)stack.elementAt(top-2)).right;
		Integer address = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		int bitleft = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left;
		int bitright = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right;
		Integer bit = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		
		AddressType addressType = AddressType.fromShortString(s);

                // setUnitId and setBit are chained on the same builder before build, so one
                // address carries both.
                RESULT = ModbusAddress.builder(addressType.getModbusTable(), addressType.getModbusDataType(), address).setUnitId(unitId).setBit(bit).build();
              // The span starts at the unit id, five below top.
              result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)stack.elementAt(top-5)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          return result;

        /*. . . . . . . . . . . . . . . . . . . .*/
        case 6: // unit id, data type, address and string length
            {
              // Same six-symbol layout as case 5, with a string length at top in place of the bit.
              ModbusAddress RESULT =null;
		int unitIdleft = ((java_cup.runtime.Symbol)stack.elementAt(top-5)).left;
		int unitIdright = ((java_cup.runtime.Symbol)stack.elementAt(top-5)).right;
		Integer unitId = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-5)).value;
		int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top-3)).left;
		int sright = ((java_cup.runtime.Symbol)stack.elementAt(top-3)).right;
		String s = (String)((java_cup.runtime.Symbol) stack.elementAt(top-3)).value;
		int addressleft = ((java_cup.runtime.Symbol)stack.elementAt(top-2)).left;
		int addressright = ((java_cup.runtime.Symbol)stack.elementAt(top-2)).right;
		Integer address = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-2)).value;
		int lengthleft = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left;
		int lengthright = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right;
		Integer length = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		
							AddressType addressType = AddressType.fromShortString(s);

                // Unit id and string length are both applied to the one builder before build.
                RESULT = ModbusAddress.builder(addressType.getModbusTable(), addressType.getModbusDataType(), address)
									.setUnitId(unitId)
									.setStringLength(length)
									.build();
              result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)stack.elementAt(top-5)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          return result;

        /*. . . . . . . . . . . . . . . . . . . .*/
        case 7: // DataType ::= LetterQualifier 
            {
              // A single LetterQualifier passes its text through unchanged as the type string.
              String RESULT =null;
		int lleft = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left;
		int lright = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right;
		String l = (String)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		
				RESULT = l;
              // Id 2 tags DataType; its String value is what the modbus_address cases pass to
              // fromShortString.
              result = new java_cup.runtime.Symbol(2, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          return result;

        /*. . . . . . . . . . . . . . . . . . . .*/
        case 8: // DataType ::= Alpha LetterQualifier 
            {
              // An Alpha token followed by a LetterQualifier forms a two-part type.
              String RESULT =null;
		int aleft = ((java_cup.runtime.Symbol)stack.elementAt(top-1)).left;
		int aright = ((java_cup.runtime.Symbol)stack.elementAt(top-1)).right;
		String a = (String)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		int lleft = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left;
		int lright = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right;
		String l = (String)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		
				// The two texts are joined with no separator, so fromShortString later receives
				// them as a single string.
				RESULT = a + l;
              result = new java_cup.runtime.Symbol(2, ((java_cup.runtime.Symbol)stack.elementAt(top-1)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          return result;

        /*. . . . . . . . . . . . . . . . . . . .*/
        case 9: // address ::= Digit 
            {
              // A single Digit token's Integer value is used directly as the address.
              Integer RESULT =null;
		int dleft = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left;
		int dright = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right;
		Integer d = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		
				RESULT = d;
              // Id 3 tags address; its Integer value is what the modbus_address cases pass to the
              // builder.
              result = new java_cup.runtime.Symbol(3, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          return result;

        /*. . . . . . . . . . . . . . . . . . . .*/
        case 10: // address ::= NotZero Digit 
            {
              // NotZero followed by Digit: both values are printed in decimal, the texts joined,
              // and the result parsed back.
              Integer RESULT =null;
		int nleft = ((java_cup.runtime.Symbol)stack.elementAt(top-1)).left;
		int nright = ((java_cup.runtime.Symbol)stack.elementAt(top-1)).right;
		Integer n = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-1)).value;
		int dleft = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).left;
		int dright = ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right;
		Integer d = (Integer)((java_cup.runtime.Symbol) stack.elementAt(top-0)).value;
		
				// Example: n = 4 and d = 25 give the text "425", which becomes address 425.
				String i = String.format("%s%s", n, d);
                // Integer.parseInt throws NumberFormatException when the joined text is above
                // 2147483647, and that exception leaves this method.
                RESULT = Integer.parseInt(i);
              result = new java_cup.runtime.Symbol(3, ((java_cup.runtime.Symbol)stack.elementAt(top-1)).left, ((java_cup.runtime.Symbol)stack.elementAt(top-0)).right, RESULT);
            }
          return result;

        /* . . . . . .*/
        default:
          // An act_num outside 0 to 10 matches no production here, so the parse fails with this
          // Exception.
          throw new Exception(
             "Invalid action number found in internal parse table");

    }
}
}
