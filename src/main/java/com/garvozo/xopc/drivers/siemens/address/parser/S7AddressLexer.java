package com.garvozo.xopc.drivers.siemens.address.parser;

import com.garvozo.xopc.drivers.siemens.address.S7Area;

import java.io.IOException;
import java.io.Reader;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Splits an S7 address such as {@code MW10}, {@code IX0.3}, {@code DB1,STRING4.20}, {@code DB2,REAL8[2][3]},
 * {@code T5} or {@code C3} into the terminals of {@link S7AddressParser}: the area, the block number digits, the
 * data type letters, the address digits, the bit (or string length) after a dot, and up to two bracketed indices.
 */
public class S7AddressLexer implements Scanner {

    private enum State {AREA, BLOCK, TYPE, ADDRESS, INDEX}

    private final String input;
    private int pos = 0;
    private int rows = 0;
    private String type = "";
    private State state = State.AREA;

    public S7AddressLexer(Reader in) {
        StringBuilder sb = new StringBuilder();
        try {
            int c;
            while ((c = in.read()) != -1) {
                sb.append((char) c);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.input = sb.toString().trim().toUpperCase();
    }

    @Override
    public Symbol next_token() throws Exception {
        if (pos >= input.length()) {
            return new Symbol(sym.EOF, pos, pos);
        }

        int start = pos;
        char c = input.charAt(pos);

        switch (state) {
            case AREA:
                if (input.startsWith("DB", pos)) {
                    pos += 2;
                    state = State.BLOCK;
                    return new Symbol(sym.DBAREA, start, pos, S7Area.DATA_BLOCKS);
                }
                S7Area area = S7Area.fromString(String.valueOf(c));
                if (area == null || area == S7Area.DATA_BLOCKS) {
                    throw error(c);
                }
                pos++;
                state = State.TYPE;
                return new Symbol(sym.AREA, start, pos, area);

            case BLOCK:
                if (Character.isDigit(c)) {
                    pos++;
                    return new Symbol(sym.BLOCKNUMBER, start, pos, c - '0');
                }
                if (c == ',' && pos > 2) {
                    pos++;
                    state = State.TYPE;
                    return next_token();
                }
                throw error(c);

            case TYPE:
                if (Character.isLetter(c)) {
                    pos++;
                    type += c;
                    return new Symbol(sym.DATATYPELETTER, start, pos, String.valueOf(c));
                }
                state = State.ADDRESS;
                return next_token();

            case ADDRESS:
                if (Character.isDigit(c)) {
                    pos++;
                    return new Symbol(sym.ADDRESSDIGIT, start, pos, c - '0');
                }
                if (c == '.') {
                    pos++;
                    state = State.INDEX;
                    int bit = number(c);
                    if (bit > 7 && !type.equals("STRING")) {
                        throw error(c);
                    }
                    return new Symbol(sym.BITDIGIT, start, pos, bit);
                }
                if (c == '[') {
                    state = State.INDEX;
                    return next_token();
                }
                throw error(c);

            default:
                if (c == '[' && rows < 2) {
                    pos++;
                    int index = number(c);
                    if (pos >= input.length() || input.charAt(pos) != ']') {
                        throw error(c);
                    }
                    pos++;
                    return new Symbol(rows++ == 0 ? sym.ROW : sym.COLUMN, start, pos, index);
                }
                throw error(c);
        }
    }

    private int number(char after) throws Exception {
        int start = pos;
        while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
            pos++;
        }
        if (pos == start) {
            throw error(after);
        }
        return Integer.parseInt(input.substring(start, pos));
    }

    private Exception error(char c) {
        return new Exception(String.format("Unexpected '%s' at %d in address \"%s\".", c, pos, input));
    }
}
