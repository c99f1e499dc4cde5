package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.xopc.drivers.modbus2.configuration.map.AddressType;
import com.garvozo.xopc.drivers.modbus2.configuration.map.MutableModbusAddressMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ModbusAddressMapTest {

    private static final String CSV = "16\nN,1,1F,false,2,HoldingRegister,100\nF,0,9,true,1,HoldingRegisterFloat,1\n";

    @Test
    void csvAndParseableStringRoundTrip() throws Exception {
        MutableModbusAddressMap map = MutableModbusAddressMap.fromCsv(
            new ByteArrayInputStream(CSV.getBytes(StandardCharsets.UTF_8)));

        assertEquals(16, map.getDesignatorRadix());
        assertEquals(2, map.size());
        String parseable = map.toParseableString();
        assertEquals("16|N,1,1F,false,2,HoldingRegister,100|F,0,9,true,1,HoldingRegisterFloat,1", parseable);
        assertEquals(map, MutableModbusAddressMap.fromParseableString(parseable));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.toCsv(out);
        assertEquals(map, MutableModbusAddressMap.fromCsv(new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    void designatorsMapToModbusAddresses() {
        MutableModbusAddressMap map = MutableModbusAddressMap.fromParseableString(CSV.replace("\n", "|"));

        // radix 16: N1A is the 26th designator address, so HR100 + 25
        assertEquals("2.HR125", AbstractModbusDriver.mapAddress(map, "N1A"));
        assertEquals("2.HR100:3", AbstractModbusDriver.mapAddress(map, "N1:3"));
        // step: two registers per designator address
        assertEquals("1.HRF7", AbstractModbusDriver.mapAddress(map, "F3"));
        assertNull(AbstractModbusDriver.mapAddress(map, "N20"));
        assertNull(AbstractModbusDriver.mapAddress(map, "X1"));
    }

    @Test
    void badEntriesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> MutableModbusAddressMap.fromParseableString("ten"));
        assertThrows(IllegalArgumentException.class, () -> MutableModbusAddressMap.fromParseableString("10|N,1,2,false"));
        assertEquals(AddressType.Coil, AddressType.fromShortString("c"));
    }
}
