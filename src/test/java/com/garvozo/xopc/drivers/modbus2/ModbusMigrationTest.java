package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.devices.modbus.ModbusDeviceSimulator;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.testing.GatewayFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Legacy Modbus TCP and RTU settings records become device resources, the address map becoming address-map.txt.
 */
class ModbusMigrationTest {

    private static final String RECORDS = """
        {"DeviceSettings": [
           {"Id": 1, "Name": "OldTcp", "Type": "ModbusTcp", "Description": "", "Enabled": true},
           {"Id": 2, "Name": "OldRtu", "Type": "ModbusRtu", "Description": "", "Enabled": true}],
         "ModbusTcpDriverSettings": [
           {"DeviceSettingsId": 1, "Hostname": "127.0.0.1", "Port": %s, "MaxHoldingRegistersPerRequest": 100,
            "ReverseWordOrder": true, "AddressMap": "10|N,1,10,false,1,HoldingRegisterInt32,1"}],
         "ModbusRtuDriverSettings": [
           {"DeviceSettingsId": 2, "SerialPort": "/dev/ttyUSB0", "BaudRate": "BitRate_19200", "Parity": "Even",
            "MaxHoldingRegistersPerRequest": 125}]}
        """;

    @TempDir
    Path data;

    private static Map<String, List<Map<String, Object>>> tables(String json) {
        return new Gson().fromJson(json, new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
    }

    @Test
    void legacyRecordsBecomeWorkingDevices() throws Exception {
        int port = GatewayFixture.freePort();
        try (ModbusDeviceSimulator device = ModbusDeviceSimulator.start(port, false)) {
            device.setHoldingRegister(1, 0, 0x0002);
            device.setHoldingRegister(1, 1, 0x0001);

            GatewayFixture.modules(data, ModbusGatewayTest.MODULE);
            Files.writeString(data.resolve("legacy-records.json"), RECORDS.formatted(port));

            try (GatewayFixture gateway = GatewayFixture.start(data)) {
                JsonObject settings = JsonParser.parseString(
                    Files.readString(data.resolve("devices/OldTcp/config.json"))).getAsJsonObject().getAsJsonObject("settings");
                // write requests are capped at 123 registers, derived from the read maximum
                assertEquals(100, settings.getAsJsonObject("requestOptimization").get("maxHoldingRegistersPerWriteRequest").getAsInt());

                // reverse word order came along: the low word first
                var value = gateway.await(gateway.nodeId("OldTcp", "HRI1"), v -> Integer.valueOf(0x00010002).equals(v.getValue().getValue()));
                assertEquals(0x00010002, value.getValue().getValue(), String.valueOf(value.getStatusCode()));
            }
        }
    }

    @Test
    void addressMapAndSerialSettingsAreMigrated() {
        Map<String, List<Map<String, Object>>> tables = tables(RECORDS.formatted(502));
        Map<String, String> addressMaps = new java.util.HashMap<>();
        Map<String, JsonObject> configs = new java.util.HashMap<>();

        for (IdbMigrationStrategy strategy : new ModuleHook().getRecordMigrationStrategies()) {
            var recordStrategy = (ExtensionPointRecordMigrationStrategy) strategy;
            recordStrategy.migrate(tables).forEach((name, config) -> {
                configs.put(name, config);
                var file = recordStrategy.getMigratedData(name).get(ModuleHook.ADDRESS_MAP_DATA_KEY);
                if (file != null) {
                    addressMaps.put(name, file.getBytesAsString());
                }
            });
        }

        assertEquals(Map.of("OldTcp", "10|N,1,10,false,1,HoldingRegisterInt32,1"), addressMaps);

        JsonObject rtu = configs.get("OldRtu").getAsJsonObject("settings");
        ModbusRtuConfig config = new Gson().fromJson(rtu, ModbusRtuConfig.class);
        assertEquals(ModbusRtuConfig.BitRate.BitRate_19200, config.connectivity().bitRate());
        assertEquals(ModbusRtuConfig.Parity.Even, config.connectivity().parity());
        assertEquals(123, config.getMaxHoldingRegistersPerWriteRequest());
    }
}
