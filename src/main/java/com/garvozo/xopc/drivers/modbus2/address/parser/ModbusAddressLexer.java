package com.garvozo.xopc.drivers.modbus2.address.parser;

import com.garvozo.xopc.drivers.modbus2.address.ModbusDataType;
import com.garvozo.xopc.drivers.modbus2.configuration.map.AddressType;

import java.io.IOException;
import java.io.Reader;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Scanner of Modbus addresses {@code [unitId.]designator address[:bit | :stringLength]}, e.g. {@code HR1},
 * {@code 2.HRF10}, {@code HR5:3}, {@code HRS1:20}, {@code HRBCD_32100}.
 * <p>
 * A run of digits is a {@code Digit}. A designator of a register table with a type qualifier is an {@code Alpha}
 * (the table, {@code HR}/{@code IR}) followed by a {@code LetterQualifier} (the qualifier, {@code F}, {@code UI_64});
 * any other designator is one {@code LetterQualifier}. The number after a colon is a {@code StrLen} after a string
 * designator, else a {@code Bit}.
 */
public class ModbusAddressLexer implements Scanner {

    private final String input;
    private int position = 0;
    private boolean afterColon = false;
    private boolean stringDesignator = false;
    private boolean qualifierNext = false;

    public ModbusAddressLexer(Reader reader) {
        StringBuilder sb = new StringBuilder();
        try {
            char[] buffer = new char[256];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        this.input = sb.toString().trim();
    }

    @Override
    public Symbol next_token() throws Exception {
        if (position >= input.length()) {
            return new Symbol(sym.EOF, position, position);
        }

        int start = position;
        char c = input.charAt(position);

        if (c == ':') {
            position++;
            afterColon = true;
            return new Symbol(sym.COLON, start, position);
        }
        if (c == '.') {
            position++;
            return new Symbol(sym.PERIOD, start, position);
        }
        if (Character.isDigit(c)) {
            while (position < input.length() && Character.isDigit(input.charAt(position))) {
                position++;
            }
            Integer value = Integer.valueOf(input.substring(start, position));
            int id = afterColon ? (stringDesignator ? sym.StrLen : sym.Bit) : sym.Digit;
            return new Symbol(id, start, position, value);
        }
        if (Character.isLetter(c)) {
            while (position < input.length() && Character.isLetter(input.charAt(position))) {
                position++;
            }
            // a width suffix such as _32 or _64
            if (position + 1 < input.length() && input.charAt(position) == '_' &&
                Character.isDigit(input.charAt(position + 1))) {
                position += 3;
            }
            String designator = input.substring(start, Math.min(position, input.length())).toUpperCase();
            position = Math.min(position, input.length());

            if (qualifierNext) {
                qualifierNext = false;
                return new Symbol(sym.LetterQualifier, start, position, designator);
            }
            stringDesignator = isString(designator);

            String table = designator.length() > 2 ? designator.substring(0, 2) : "";
            if (table.equals("HR") || table.equals("IR")) {
                // the qualifier is scanned as the next token
                position = start + 2;
                qualifierNext = true;
                return new Symbol(sym.Alpha, start, position, table);
            }
            return new Symbol(sym.LetterQualifier, start, position, designator);
        }

        throw new Exception(String.format("Unexpected character '%s' at %s in Modbus address '%s'.", c, start, input));
    }

    private static boolean isString(String designator) {
        try {
            return AddressType.fromShortString(designator).getModbusDataType() == ModbusDataType.String;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
