package com.garvozo.xopc.drivers.modbus2.configuration.map;

import java.util.Map;

/**
 * The text form of an address map: the designator radix, then one entry per mapping
 * ({@code prefix,start,end,step,unitId,modbusType,modbusAddress}), joined with {@code |}. A CSV file is the same with
 * one line per part.
 */
public class ModbusStringParser {

    private static final String ENTRY_SEPARATOR = "|";
    private static final String FIELD_SEPARATOR = ",";

    public static String toParseableString(ModbusAddressMap addressMap) {
        StringBuilder sb = new StringBuilder();
        sb.append(addressMap.getDesignatorRadix());

        for (Map.Entry<DesignatorRange, ModbusRange> entry : addressMap.entrySet()) {
            DesignatorRange d = entry.getKey();
            ModbusRange m = entry.getValue();
            sb.append(ENTRY_SEPARATOR)
                .append(String.join(FIELD_SEPARATOR,
                    d.getDesignator(), d.getStart(), d.getEnd(), String.valueOf(d.getStep()),
                    m.getUnitID(), m.getModbusAddressType().name(), m.getStart()));
        }

        return sb.toString();
    }

    /**
     * @throws IllegalArgumentException if the radix or an entry cannot be read.
     */
    public static MutableModbusAddressMap fromParseableString(String parseable) {
        String[] parts = parseable.split("\\" + ENTRY_SEPARATOR);

        int radix;
        try {
            radix = Integer.parseInt(parts[0].trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad address map radix: " + parts[0], e);
        }

        MutableModbusAddressMap map = new MutableModbusAddressMap(radix);

        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.isEmpty()) {
                continue;
            }
            String[] fields = part.split(FIELD_SEPARATOR, -1);
            if (fields.length != 7) {
                throw new IllegalArgumentException("Bad address map entry: " + part);
            }
            AddressType addressType = AddressType.valueOf(fields[5].trim());
            map.put(
                new MutableModbusAddressMap.MutableDesignatorRange(
                    fields[0].trim(), fields[1].trim(), fields[2].trim(), Boolean.parseBoolean(fields[3].trim())),
                new MutableModbusAddressMap.MutableModbusRange(fields[4].trim(), addressType, fields[6].trim())
            );
        }

        return map;
    }
}
