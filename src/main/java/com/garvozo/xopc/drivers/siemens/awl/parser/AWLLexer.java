package com.garvozo.xopc.drivers.siemens.awl.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Splits an AWL (STEP 7 source) file into the terminals of {@link AWLParser}. Comments, TITLE lines, initial values
 * in declarations ({@code := ...}) and the value section of a data block (BEGIN up to END_DATA_BLOCK) are skipped.
 */
public class AWLLexer implements Scanner {

    private static final Set<String> DATA_TYPES = new HashSet<>(Arrays.asList(
            "BOOL", "BYTE", "CHAR", "WORD", "INT", "DWORD", "DINT", "REAL", "STRING"));

    private static final Map<String, Integer> KEYWORDS = new HashMap<>();

    static {
        KEYWORDS.put("DATA_BLOCK", sym.DATA_BLOCK);
        KEYWORDS.put("DB", sym.DB);
        KEYWORDS.put("VERSION", sym.VERSION);
        KEYWORDS.put("STRUCT", sym.STRUCT);
        KEYWORDS.put("END_STRUCT", sym.END_STRUCT);
        KEYWORDS.put("ARRAY", sym.ARRAY);
        KEYWORDS.put("OF", sym.OF);
        KEYWORDS.put("END_TYPE", sym.END_UDT);
        KEYWORDS.put("END_DATA_BLOCK", sym.END_DATA_BLOCK);
    }

    private final String input;
    private int pos = 0;

    public AWLLexer(Reader in) {
        StringBuilder sb = new StringBuilder();
        try {
            char[] buf = new char[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.input = sb.toString();
    }

    @Override
    public Symbol next_token() throws Exception {
        skipBlanksAndComments();

        if (pos >= input.length()) {
            return new Symbol(sym.EOF, pos, pos);
        }

        int start = pos;
        char c = input.charAt(pos);

        if (Character.isLetter(c) || c == '_') {
            String word = word();
            String upper = word.toUpperCase();

            if (upper.equals("TITLE")) {
                skipLine();
                return next_token();
            } else if (upper.equals("BEGIN")) {
                int end = input.toUpperCase().indexOf("END_DATA_BLOCK", pos);
                if (end < 0) {
                    throw new Exception("BEGIN without END_DATA_BLOCK at " + start);
                }
                pos = end + "END_DATA_BLOCK".length();
                return new Symbol(sym.END_DATA_BLOCK, start, pos);
            } else if (upper.equals("TYPE") && nextWordIs("UDT")) {
                skipBlanksAndComments();
                word();
                return new Symbol(sym.UDT, start, pos);
            } else if (upper.equals("UDT")) {
                skipBlanksAndComments();
                int numberStart = pos;
                while (pos < input.length() && Character.isDigit(input.charAt(pos))) pos++;
                return new Symbol(sym.DATA_TYPE, start, pos, "UDT " + input.substring(numberStart, pos));
            } else if (DATA_TYPES.contains(upper)) {
                return new Symbol(sym.DATA_TYPE, start, pos, upper);
            } else if (KEYWORDS.containsKey(upper)) {
                return new Symbol(KEYWORDS.get(upper), start, pos);
            } else {
                return new Symbol(sym.IDENTIFIER, start, pos, word);
            }
        }

        if (Character.isDigit(c)) {
            while (pos < input.length() && Character.isDigit(input.charAt(pos))) pos++;
            if (pos + 1 < input.length() && input.charAt(pos) == '.' && Character.isDigit(input.charAt(pos + 1))) {
                pos++;
                while (pos < input.length() && Character.isDigit(input.charAt(pos))) pos++;
                return new Symbol(sym.DOUBLE_LITERAL, start, pos, input.substring(start, pos));
            }
            return new Symbol(sym.INTEGER_LITERAL, start, pos, input.substring(start, pos));
        }

        pos++;
        switch (c) {
            case ':':
                if (pos < input.length() && input.charAt(pos) == '=') {
                    // initial value of a declaration: skip up to the closing semicolon
                    while (pos < input.length() && input.charAt(pos) != ';') pos++;
                    return next_token();
                }
                return new Symbol(sym.COLON, start, pos);
            case ';':
                return new Symbol(sym.SEMI_COLON, start, pos);
            case '[':
                return new Symbol(sym.LEFT_BRACKET, start, pos);
            case ']':
                return new Symbol(sym.RIGHT_BRACKET, start, pos);
            case ',':
                return new Symbol(sym.COMMA, start, pos);
            case '.':
                if (pos < input.length() && input.charAt(pos) == '.') {
                    pos++;
                    return new Symbol(sym.DOT_DOT, start, pos);
                }
            default:
                throw new Exception(String.format("Unexpected '%s' at %d.", c, start));
        }
    }

    private String word() {
        int start = pos;
        while (pos < input.length() && (Character.isLetterOrDigit(input.charAt(pos)) || input.charAt(pos) == '_')) {
            pos++;
        }
        return input.substring(start, pos);
    }

    private boolean nextWordIs(String expected) {
        int saved = pos;
        skipBlanksAndComments();
        boolean matches = word().equalsIgnoreCase(expected);
        pos = saved;
        return matches;
    }

    private void skipLine() {
        while (pos < input.length() && input.charAt(pos) != '\n') pos++;
    }

    private void skipBlanksAndComments() {
        while (pos < input.length()) {
            if (Character.isWhitespace(input.charAt(pos))) {
                pos++;
            } else if (input.startsWith("//", pos)) {
                skipLine();
            } else {
                break;
            }
        }
    }
}
