/*
 * Builds the AWL object model during an LR parse driven by the java_cup runtime: each reduction of
 * a grammar rule is passed to one dispatch method. That method reads the values of the matched
 * symbols from the parser stack and combines them into an AWL, DataBlock, UserDefinedType, Struct,
 * Assignment or list value. It hands that value back wrapped in a new Symbol. Values flow
 * bottom-up: assignments collect into lists, lists become Structs, and Structs become data blocks,
 * user-defined types or nested assignments. The block and type lists finally become one AWL, and
 * the accepting action stops the parse by calling done_parsing on the runtime parser.
 */
package com.garvozo.xopc.drivers.siemens.awl.parser;

import com.garvozo.xopc.drivers.siemens.awl.AWL;
import com.garvozo.xopc.drivers.siemens.awl.Assignment;
import com.garvozo.xopc.drivers.siemens.awl.Assignment.Dim;
import com.garvozo.xopc.drivers.siemens.awl.DataBlock;
import com.garvozo.xopc.drivers.siemens.awl.Struct;
import com.garvozo.xopc.drivers.siemens.awl.Type;
import com.garvozo.xopc.drivers.siemens.awl.UserDefinedType;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/**
 * Holds the reduction actions for one AWLParser; the parser is supplied at construction, and every
 * action goes through the single dispatch method below.
 */
class CUP$AWLParser$actions {
    /**
     * Parser instance this action object was created for; it is set once and never reassigned.
     */
    private final AWLParser parser;

    CUP$AWLParser$actions(AWLParser parser) {
        this.parser = parser;
    }

    /**
     * Dispatches on actionNumber, one case per grammar rule, and returns a new Symbol whose id is
     * the rule's left-hand nonterminal, whose value is the built object and whose left/right
     * positions span the matched symbols. The symbols of the rule's right-hand side occupy stack
     * slots top-k down to top-0, with top-0 being the last symbol matched. A rule of n symbols
     * therefore reaches back to top-(n-1). This method only reads the stack and never pushes or
     * pops it. A wrong cast or malformed number surfaces as an exception thrown to the caller.
     */
    public final java_cup.runtime.Symbol CUP$AWLParser$do_action(int actionNumber, lr_parser lrParser, Stack stack, int top) throws Exception {
        switch(actionNumber) {
            case 0: {
                // Two-part document: the list at top-1 comes before the list at top-0, so the
                // user-defined types must precede the data blocks in the input.
                AWL RESULT = null;

                int udtsleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int udtsright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                List udts = (List)((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;
                int dbsleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int dbsright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                List dbs = (List)((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;
                RESULT = new AWL(udts, dbs);
                // The span runs from the left position of the first list to the right position of
                // the second, so the AWL symbol covers both sections; id 1 is the same id that
                // case 2 returns, so both document shapes reduce to one symbol.
                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 1: {
                Object RESULT = null;

                // Accepting rule: the AWL built by case 0 or case 2 sits at top-1, and the symbol
                // at top-0 contributes only its right position to the span.
                int start_valleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int start_valright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                AWL start_val = (AWL)((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;
                RESULT = start_val;
                // The result is built before done_parsing is called, so the finished AWL is still
                // returned to the runtime after parsing is marked complete.
                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(0, ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);

                lrParser.done_parsing();

                return result;
            }
            case 2: {
                // Document with data blocks only; the one-argument AWL constructor is used, so no
                // user-defined type list is passed on.
                AWL RESULT = null;
                int dbsleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int dbsright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                List dbs = (List)((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;

                RESULT = new AWL(dbs);

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(1, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 3: {
                // Appends the newest data block to the list built by earlier reductions and passes
                // that same list object up, so blocks keep their source order without copying.
                List RESULT = null;

                int dbsleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int dbsright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                List dbs = (List)((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;
                int dbleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int dbright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                DataBlock db = (DataBlock)((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;

                dbs.add(db);
                RESULT = dbs;

                // Id 2 matches case 4, so a one-block list and a grown list reduce to the same
                // symbol and can keep feeding this rule.
                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(2, ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 4: {
                // First data block of a sequence: starts a fresh ArrayList that case 3 then
                // extends, one block per reduction.
                List RESULT = null;

                int dbleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int dbright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                DataBlock db = (DataBlock)((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;

                List<DataBlock> l = new ArrayList<>();
                l.add(db);
                RESULT = l;

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(2, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 5: {
                // Eight-symbol rule spanning top-7 to top-0; only the name at top-5 and the Struct
                // at top-1 carry values, and the other slots contribute nothing but the span.
                DataBlock RESULT = null;

                int ileft = ((java_cup.runtime.Symbol)stack.elementAt(top - 5)).left;
                int iright = ((java_cup.runtime.Symbol)stack.elementAt(top - 5)).right;
                Object i = ((java_cup.runtime.Symbol)stack.elementAt(top - 5)).value;
                int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int sright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                Struct s = (Struct)((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;

                // The name value is cast straight to String, so a token carrying a non-String
                // value fails here with ClassCastException.
                RESULT = new DataBlock((String)i, s);

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(3, ((java_cup.runtime.Symbol)stack.elementAt(top - 7)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 6: {
                // Same in-place growth as case 3, but for user-defined types: the list from top-1
                // gains the type at top-0 and is returned unchanged in identity.
                List RESULT = null;

                int udtsleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int udtsright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                List udts = (List)((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;
                int udtleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int udtright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                UserDefinedType udt = (UserDefinedType)((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;

                udts.add(udt);
                RESULT = udts;

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(4, ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 7: {
                // First user-defined type of a sequence; the new list is the one that later case 6
                // reductions append to.
                List RESULT = null;

                int udtleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int udtright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                UserDefinedType udt = (UserDefinedType)((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;

                List<UserDefinedType> l = new ArrayList<>();
                l.add(udt);
                RESULT = l;

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(4, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 8: {
                // Four-symbol form of a user-defined type: name at top-2, Struct at top-1, span
                // from top-3 to top-0.
                UserDefinedType RESULT = null;

                int illeft = ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).left;
                int ilright = ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).right;
                Object il = ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).value;
                int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int sright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                Struct s = (Struct)((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;

                // String.valueOf is used instead of a cast, so any token value is accepted and a
                // null value becomes the text "null" rather than an exception.
                RESULT = new UserDefinedType(String.valueOf(il), s);

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(5, ((java_cup.runtime.Symbol)stack.elementAt(top - 3)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 9: {
                // Seven-symbol form of a user-defined type: the name sits at top-5 and the Struct
                // at top-1, and the whole rule spans top-6 to top-0; it yields the same
                // UserDefinedType shape as case 8.
                UserDefinedType RESULT = null;

                int illeft = ((java_cup.runtime.Symbol)stack.elementAt(top - 5)).left;
                int ilright = ((java_cup.runtime.Symbol)stack.elementAt(top - 5)).right;
                Object il = ((java_cup.runtime.Symbol)stack.elementAt(top - 5)).value;
                int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int sright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                Struct s = (Struct)((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;

                RESULT = new UserDefinedType(String.valueOf(il), s);

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(5, ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 10: {
                // Wraps the assignment list at top-2 in a Struct; the four-symbol span top-3 to
                // top-0 includes the symbols around the list.
                Struct RESULT = null;

                int aleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).left;
                int aright = ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).right;
                List a = (List)((java_cup.runtime.Symbol)stack.elementAt(top - 2)).value;

                // The Struct receives the same list object that cases 11 and 12 built.
                RESULT = new Struct(a);

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(6, ((java_cup.runtime.Symbol)stack.elementAt(top - 3)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 11: {
                // Appends the assignment at top-0 to the existing list at top-1 and returns the
                // same list, so a Struct's members keep their declaration order.
                List RESULT = null;
                int asleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int asright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                List as = (List)((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;
                int aleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int aright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                Assignment a = (Assignment)((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;

                as.add(a);
                RESULT = as;

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(7, ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 12: {
                // First assignment of a list; later members are appended by case 11.
                List RESULT = null;

                int aleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int aright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                Assignment a = (Assignment)((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;

                List<Assignment> l = new ArrayList<>();
                l.add(a);
                RESULT = l;

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(7, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 13: {
                // Plain member declaration: identifier at top-3 and type text at top-1; the type
                // text is cast to String and converted with Type.fromString.
                Assignment RESULT = null;

                int ileft = ((java_cup.runtime.Symbol)stack.elementAt(top - 3)).left;
                int iright = ((java_cup.runtime.Symbol)stack.elementAt(top - 3)).right;
                String i = (String)((java_cup.runtime.Symbol)stack.elementAt(top - 3)).value;
                int dtleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int dtright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                Object dt = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;

                RESULT = new Assignment(i, Type.fromString((String)dt));

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)stack.elementAt(top - 3)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 14: {
                // Sized-string member: identifier at top-6, a length token at top-2, seven symbols
                // in all.
                Assignment RESULT = null;

                int ileft = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).left;
                int iright = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).right;
                String i = (String)((java_cup.runtime.Symbol)stack.elementAt(top - 6)).value;
                int dtleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).left;
                int dtright = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).right;
                Object dt = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).value;
                int illeft = ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).left;
                int ilright = ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).right;
                Object il = ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).value;

                // The type here is always Type.STRING, with the length token parsed as a decimal
                // int. For example, a length token "254" gives setLength(254). Non-numeric text,
                // or a value beyond the int range, throws NumberFormatException out of this
                // method.
                RESULT = new Assignment(i, Type.STRING.setLength(Integer.valueOf((String)il).intValue()));

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 15: {
                // Nested-struct member: identifier at top-2 and a Struct built by case 10 at
                // top-0, so a member can itself hold further members.
                Assignment RESULT = null;
                int ileft = ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).left;
                int iright = ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).right;
                String i = (String)((java_cup.runtime.Symbol)stack.elementAt(top - 2)).value;
                int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int sright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                Struct s = (Struct)((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;

                RESULT = new Assignment(i, s);

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)stack.elementAt(top - 2)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 16: {
                // One-dimensional array member over eleven symbols: name at top-10, bounds at
                // top-6 and top-4, element type text at top-1.
                Assignment RESULT = null;

                int ileft = ((java_cup.runtime.Symbol)stack.elementAt(top - 10)).left;
                int iright = ((java_cup.runtime.Symbol)stack.elementAt(top - 10)).right;
                String i = (String)((java_cup.runtime.Symbol)stack.elementAt(top - 10)).value;
                int d1left = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).left;
                int d1right = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).right;
                Object d1 = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).value;
                int d2left = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).left;
                int d2right = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).right;
                Object d2 = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).value;
                int dtleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int dtright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                Object dt = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;

                // Each bound token is parsed with Integer.valueOf. For example, bounds "1" and
                // "10" become Dim.of(1, 10), giving a one-entry Dim array; a non-numeric bound
                // throws NumberFormatException.
                RESULT = new Assignment(i, Type.fromString((String)dt), new Dim[] {Dim.of(Integer.valueOf((String)d1).intValue(), Integer.valueOf((String)d2).intValue())});

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)stack.elementAt(top - 10)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 17: {
                // Two-dimensional array member over fifteen symbols: the name sits at top-14, and
                // the bound pairs sit at top-10/top-8 and top-6/top-4; every bound slot is two
                // positions apart.
                Assignment RESULT = null;

                int ileft = ((java_cup.runtime.Symbol)stack.elementAt(top - 14)).left;
                int iright = ((java_cup.runtime.Symbol)stack.elementAt(top - 14)).right;
                String i = (String)((java_cup.runtime.Symbol)stack.elementAt(top - 14)).value;
                int d1left = ((java_cup.runtime.Symbol)stack.elementAt(top - 10)).left;
                int d1right = ((java_cup.runtime.Symbol)stack.elementAt(top - 10)).right;
                Object d1 = ((java_cup.runtime.Symbol)stack.elementAt(top - 10)).value;
                int d2left = ((java_cup.runtime.Symbol)stack.elementAt(top - 8)).left;
                int d2right = ((java_cup.runtime.Symbol)stack.elementAt(top - 8)).right;
                Object d2 = ((java_cup.runtime.Symbol)stack.elementAt(top - 8)).value;
                int d3left = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).left;
                int d3right = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).right;
                Object d3 = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).value;
                int d4left = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).left;
                int d4right = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).right;
                Object d4 = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).value;
                int dtleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int dtright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                Object dt = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;

                // The Dim array keeps the source order of the bounds. For example, bounds 0..3 and
                // 1..5 give {Dim.of(0, 3), Dim.of(1, 5)}, and the element type is again resolved
                // from the text at top-1.
                RESULT = new Assignment(i, Type.fromString((String)dt), new Dim[] {Dim.of(Integer.valueOf((String)d1).intValue(), Integer.valueOf((String)d2).intValue()), Dim.of(Integer.valueOf((String)d3).intValue(), Integer.valueOf((String)d4).intValue())});

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)stack.elementAt(top - 14)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 18: {
                // Three-dimensional array member over nineteen symbols: the name is at top-18 and
                // the six bounds are at top-14 through top-4, two slots apart.
                Assignment RESULT = null;

                int ileft = ((java_cup.runtime.Symbol)stack.elementAt(top - 18)).left;
                int iright = ((java_cup.runtime.Symbol)stack.elementAt(top - 18)).right;
                String i = (String)((java_cup.runtime.Symbol)stack.elementAt(top - 18)).value;
                int d1left = ((java_cup.runtime.Symbol)stack.elementAt(top - 14)).left;
                int d1right = ((java_cup.runtime.Symbol)stack.elementAt(top - 14)).right;
                Object d1 = ((java_cup.runtime.Symbol)stack.elementAt(top - 14)).value;
                int d2left = ((java_cup.runtime.Symbol)stack.elementAt(top - 12)).left;
                int d2right = ((java_cup.runtime.Symbol)stack.elementAt(top - 12)).right;
                Object d2 = ((java_cup.runtime.Symbol)stack.elementAt(top - 12)).value;
                int d3left = ((java_cup.runtime.Symbol)stack.elementAt(top - 10)).left;
                int d3right = ((java_cup.runtime.Symbol)stack.elementAt(top - 10)).right;
                Object d3 = ((java_cup.runtime.Symbol)stack.elementAt(top - 10)).value;
                int d4left = ((java_cup.runtime.Symbol)stack.elementAt(top - 8)).left;
                int d4right = ((java_cup.runtime.Symbol)stack.elementAt(top - 8)).right;
                Object d4 = ((java_cup.runtime.Symbol)stack.elementAt(top - 8)).value;
                int d5left = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).left;
                int d5right = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).right;
                Object d5 = ((java_cup.runtime.Symbol)stack.elementAt(top - 6)).value;
                int d6left = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).left;
                int d6right = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).right;
                Object d6 = ((java_cup.runtime.Symbol)stack.elementAt(top - 4)).value;
                int dtleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).left;
                int dtright = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).right;
                Object dt = ((java_cup.runtime.Symbol)stack.elementAt(top - 1)).value;

                // The six bound tokens pair up in order, first with second, third with fourth and
                // fifth with sixth, and each pair becomes one Dim. Any bound that is not a valid
                // int fails the whole reduction.
                RESULT = new Assignment(i, Type.fromString((String)dt), new Dim[] {Dim.of(Integer.valueOf((String)d1).intValue(), Integer.valueOf((String)d2).intValue()), Dim.of(Integer.valueOf((String)d3).intValue(), Integer.valueOf((String)d4).intValue()), Dim.of(Integer.valueOf((String)d5).intValue(), Integer.valueOf((String)d6).intValue())});

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)stack.elementAt(top - 18)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 19: {
                // One-dimensional array whose elements are a nested Struct: the name is at top-9,
                // the bounds at top-5 and top-3, and the Struct at top-0.
                Assignment RESULT = null;

                int ileft = ((java_cup.runtime.Symbol)stack.elementAt(top - 9)).left;
                int iright = ((java_cup.runtime.Symbol)stack.elementAt(top - 9)).right;
                String i = (String)((java_cup.runtime.Symbol)stack.elementAt(top - 9)).value;
                int d1left = ((java_cup.runtime.Symbol)stack.elementAt(top - 5)).left;
                int d1right = ((java_cup.runtime.Symbol)stack.elementAt(top - 5)).right;
                Object d1 = ((java_cup.runtime.Symbol)stack.elementAt(top - 5)).value;
                int d2left = ((java_cup.runtime.Symbol)stack.elementAt(top - 3)).left;
                int d2right = ((java_cup.runtime.Symbol)stack.elementAt(top - 3)).right;
                Object d2 = ((java_cup.runtime.Symbol)stack.elementAt(top - 3)).value;
                int sleft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int sright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                Struct s = (Struct)((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;

                // Uses the Struct overload of Assignment with a one-entry Dim array; for example,
                // bounds "1" and "4" give Dim.of(1, 4).
                RESULT = new Assignment(i, s, new Dim[] {Dim.of(Integer.valueOf((String)d1).intValue(), Integer.valueOf((String)d2).intValue())});

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(8, ((java_cup.runtime.Symbol)stack.elementAt(top - 9)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            case 20: {
                // Single-symbol rule that turns the token value into a String for the nonterminal
                // with id 9; a null value becomes "null" through String.valueOf.
                String RESULT = null;

                int ileft = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left;
                int iright = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right;
                Object i = ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).value;

                RESULT = String.valueOf(i);

                java_cup.runtime.Symbol result = new java_cup.runtime.Symbol(9, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).left, ((java_cup.runtime.Symbol)stack.elementAt(top - 0)).right, RESULT);
                return result;
            }

            default: {
                // Reached only for an action number that has no case above, for example 21 or any
                // negative number; it is reported as a plain Exception.
                throw new Exception("Invalid action number found in internal parse table");
            }
        }
    }
}
