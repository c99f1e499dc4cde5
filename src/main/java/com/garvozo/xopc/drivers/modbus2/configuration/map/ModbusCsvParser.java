/*
 * Converts an address map to and from line-based text by reusing ModbusStringParser's
 * single-string form. Writing turns each | separator into a line break, and reading joins the
 * lines back with |, so a round trip holds only while the string form uses | just between entries.
 */
package com.garvozo.xopc.drivers.modbus2.configuration.map;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ModbusCsvParser {

    /**
     * replaceAll takes a regex, and a bare | would be an alternation of two empty patterns that
     * matches at every position.
     */
    private static final String entrySeparatorEscaped = "\\|"; //used for line.separator pattern splitting
    private static final String entrySeparator = "|";

    public static void toCsv(ModbusAddressMap addressMap, OutputStream outputStream) throws Exception {
        // Platform dependent, so output written on Windows gets "\r\n" while other systems get
        // "\n"; readLine accepts both.
        String lineSeparator = System.getProperty("line.separator");

        String parseable = ModbusStringParser.toParseableString(addressMap);
        parseable = parseable.replaceAll(entrySeparatorEscaped, lineSeparator);

        outputStream.write(parseable.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
    }

    public static MutableModbusAddressMap fromCsv(InputStream inputStream) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br =
                new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        String line = null;

        // Only the first line is appended without a leading separator, so lines "a", "b" and "c"
        // become "a|b|c"; empty input hands an empty string to the parser.
        boolean appendedRadix = false;
        while ((line = br.readLine()) != null) {
            if (!appendedRadix) {
                sb.append(line);
                appendedRadix = true;
            } else {
                sb.append(entrySeparator).append(line);
            }
        }

        return ModbusStringParser.fromParseableString(sb.toString());
    }
}
