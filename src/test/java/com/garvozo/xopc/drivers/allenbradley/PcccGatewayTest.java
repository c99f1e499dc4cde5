package com.garvozo.xopc.drivers.allenbradley;

import com.garvozo.devices.pccc.PcccPlc;
import com.garvozo.testing.GatewayFixture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MicroLogix, SLC and PLC-5 drivers' jobs, from the gateway start against PCCC PLC stand-ins, and the migration
 * of the five legacy settings records. The drivers use the fixed ports 44818 (EtherNet/IP) and 2222 (CSP), so each
 * stand-in has a loopback address of its own.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PcccGatewayTest {

    private static final List<String> SEED = List.of("set N7:0 42", "set N7:1 -5", "set F8:1 3.5", "set B3:0 5",
        "set T4:0.ACC 7", "set T4:0.PRE 100", "set ST9:0 hello");

    private static final Map<String, String> HOSTS = Map.of("ML", "127.0.0.12", "SLC", "127.0.0.13", "PLC5", "127.0.0.14");

    // a file directory shorter than two browse blocks
    private static final List<String> FEW_FILES = List.of("file O0 2", "file I1 2", "file S2 10", "file N3 10", "set N3:0 42");

    @TempDir
    static Path data;

    private final Map<String, PcccPlc> plcs = new java.util.HashMap<>();
    private GatewayFixture gateway;

    @BeforeAll
    void start() throws Exception {
        plcs.put("ML", plc("ML", -1, "model 1763-LEC"));
        plcs.put("SLC", plc("SLC", PLC5EthernetDriver.DEFAULT_PLC5_PORT, "model 5/05"));
        plcs.put("PLC5", plc("PLC5", PLC5EthernetDriver.DEFAULT_PLC5_PORT, "model PLC-5/40"));
        plcs.put("SLCFewFiles", PcccPlc.start(InetAddress.getByName("127.0.0.16"), MicroLogixDriver.DEFAULT_MICROLOGIX_PORT,
            PLC5EthernetDriver.DEFAULT_PLC5_PORT, Stream.concat(Stream.of("model 5/05"), FEW_FILES.stream()).toList()));
        plcs.put("MLFewFiles", PcccPlc.start(InetAddress.getByName("127.0.0.17"), MicroLogixDriver.DEFAULT_MICROLOGIX_PORT, -1,
            Stream.concat(Stream.of("model 1763-LEC"), FEW_FILES.stream()).toList()));
        plcs.put("PLC5NoBrowse", PcccPlc.start(InetAddress.getByName("127.0.0.18"), MicroLogixDriver.DEFAULT_MICROLOGIX_PORT,
            PLC5EthernetDriver.DEFAULT_PLC5_PORT, List.of("model PLC-5/40", "set N7:0 42")));
        plcs.put("SLCSlot", PcccPlc.start(InetAddress.getByName("127.0.0.19"), 0, PLC5EthernetDriver.DEFAULT_PLC5_PORT,
            List.of("model 5/05", "set N7:0 42")));

        GatewayFixture.modules(data, ControlLogixGatewayTest.HOOK);
        GatewayFixture.device(data, "ML", "MicroLogix", settings(HOSTS.get("ML")), Map.of());
        GatewayFixture.device(data, "SLC", "SLC", settings(HOSTS.get("SLC")), Map.of());
        GatewayFixture.device(data, "PLC5", "PLC5", settings(HOSTS.get("PLC5")), Map.of());
        GatewayFixture.device(data, "SLCFewFiles", "SLC", settings("127.0.0.16"), Map.of());
        GatewayFixture.device(data, "MLFewFiles", "MicroLogix", settings("127.0.0.17"), Map.of());
        GatewayFixture.device(data, "PLC5NoBrowse", "PLC5",
            settings("127.0.0.18").replace("\"disableProcessorBrowse\": false", "\"disableProcessorBrowse\": true"), Map.of());
        GatewayFixture.device(data, "SLCSlot", "SLC", settings("127.0.0.19,1"), Map.of());
        Files.writeString(data.resolve("legacy-records.json"), """
            {"DeviceSettings": [
               {"Id": 1, "Name": "OldCLX", "Type": "ControlLogix", "Enabled": false},
               {"Id": 2, "Name": "OldCPX", "Type": "CompactLogix", "Enabled": false},
               {"Id": 3, "Name": "OldML", "Type": "MicroLogix", "Enabled": false},
               {"Id": 4, "Name": "OldPLC5", "Type": "PLC5", "Enabled": false},
               {"Id": 5, "Name": "OldSLC", "Type": "SLC", "Enabled": false}],
             "ControlLogixDriverSettings": [{"DeviceSettingsId": 1, "Hostname": "127.0.0.31", "SlotNumber": 3, "PollRate": 750}],
             "CompactLogixDriverSettings": [{"DeviceSettingsId": 2, "Hostname": "127.0.0.32", "ConcurrentRequests": 4}],
             "MicroLogixDriverSettings": [{"DeviceSettingsId": 3, "Hostname": "127.0.0.33", "BrowseCacheTimeout": 1000}],
             "PLC5DriverSettings": [{"DeviceSettingsId": 4, "Hostname": "127.0.0.34", "Path": "1,2"}],
             "SLCDriverSettings": [{"DeviceSettingsId": 5, "Hostname": "127.0.0.35", "UseZeroTNSConnections": true}]}
            """);
        gateway = GatewayFixture.start(data);
        for (String device : HOSTS.keySet()) {
            gateway.await(gateway.nodeId(device, "N7:0"), d -> d.getStatusCode().isGood());
        }
    }

    private static PcccPlc plc(String device, int cspPort, String model) throws Exception {
        List<String> seed = new ArrayList<>(List.of(model));
        seed.addAll(SEED);
        return PcccPlc.start(InetAddress.getByName(HOSTS.get(device)), MicroLogixDriver.DEFAULT_MICROLOGIX_PORT, cspPort,
            seed);
    }

    private static String settings(String host) {
        return """
            {"connectivity": {"hostname": "%s", "localAddress": "", "timeout": 2000, "path": ""},
             "advanced": {"disableProcessorBrowse": false, "useZeroTnsConnections": false, "browseCacheTimeout": 240000}}
            """.formatted(host);
    }

    @AfterAll
    void stop() {
        if (gateway != null) {
            gateway.close();
        }
        plcs.values().forEach(PcccPlc::close);
    }

    private Object value(String device, String address) throws Exception {
        NodeId node = gateway.nodeId(device, address);
        DataValue value = gateway.await(node, d -> d.getStatusCode().isGood());
        assertTrue(value.getStatusCode().isGood(), node + ": " + value);
        return value.getValue().getValue();
    }

    @Test
    void readsIntegerFloatBitTimerAndStringFiles() throws Exception {
        for (String device : HOSTS.keySet()) {
            assertEquals((short) 42, value(device, "N7:0"), device);
            assertEquals((short) -5, value(device, "N7:1"), device);
            assertEquals(3.5f, value(device, "F8:1"), device);
            assertEquals(true, value(device, "B3:0/2"), device);
            assertEquals(7, ((Number) value(device, "T4:0.ACC")).intValue(), device);
            assertEquals("hello", value(device, "ST9:0"), device);
        }
    }

    @Test
    void connectsToAFewFilesToASlotOverCspAndReadsWithoutProcessorBrowse() throws Exception {
        assertEquals((short) 42, value("SLCFewFiles", "N3:0"));
        assertEquals((short) 42, value("MLFewFiles", "N3:0"));
        assertEquals((short) 42, value("SLCSlot", "N7:0"));
        assertEquals((short) 42, value("PLC5NoBrowse", "N7:0"));
    }

    @Test
    void browsesDataFilesElementsAndSubElements() throws Exception {
        for (String device : HOSTS.keySet()) {
            assertTrue(gateway.browse(gateway.nodeId(device, "")).containsAll(List.of("B3", "T4", "N7", "F8", "ST9")),
                device);
            assertTrue(gateway.browse(gateway.nodeId(device, "T4")).contains("T4:0"), device);
            assertTrue(gateway.browse(gateway.nodeId(device, "T4:0")).contains("T4:0.ACC"), device);
            assertTrue(gateway.browse(gateway.nodeId(device, "B3")).contains("B3:3"), device);
        }
    }

    @Test
    void writesWordsFloatsAndBitsThroughMaskedWrites() throws Exception {
        for (String device : HOSTS.keySet()) {
            PcccPlc plc = plcs.get(device);
            assertTrue(gateway.write(gateway.nodeId(device, "N7:2"), new Variant((short) 9)).isGood(), device);
            assertEquals("9", plc.get("N7:2"), device);
            assertTrue(gateway.write(gateway.nodeId(device, "F8:2"), new Variant(1.25f)).isGood(), device);
            assertEquals("1.25", plc.get("F8:2"), device);
            assertTrue(gateway.write(gateway.nodeId(device, "B3:1/4"), new Variant(true)).isGood(), device);
            assertEquals("16", plc.get("B3:1"), device);
        }
    }

    @Test
    void subscriptionFollowsThePlc() throws Exception {
        for (String device : HOSTS.keySet()) {
            BlockingQueue<DataValue> values = gateway.subscribe(gateway.nodeId(device, "N7:5"), 100);
            plcs.get(device).set("N7:5", "123");
            DataValue value;
            do {
                value = values.poll(10, TimeUnit.SECONDS);
            } while (value != null && !Short.valueOf((short) 123).equals(value.getValue().getValue()));
            assertEquals((short) 123, value == null ? null : value.getValue().getValue(), device);
        }
    }

    @Test
    void diagnosticsShowTheConnection() throws Exception {
        for (String device : HOSTS.keySet()) {
            assertEquals(HOSTS.get(device), value(device, "[Diagnostics]/Hostname"), device);
            assertEquals(true, gateway.await(gateway.nodeId(device, "[Diagnostics]/Connected"),
                d -> Boolean.TRUE.equals(d.getValue().getValue())).getValue().getValue(), device);
        }
    }

    @Test
    void reconnectsAfterThePlcDrops() throws Exception {
        for (String device : HOSTS.keySet()) {
            plcs.get(device).dropConnections();
            plcs.get(device).set("N7:6", "-77");
            assertEquals((short) -77, gateway.await(gateway.nodeId(device, "N7:6"),
                d -> Short.valueOf((short) -77).equals(d.getValue().getValue())).getValue().getValue(), device);
        }
    }

    @Test
    void migratesTheFiveLegacyRecordsToDeviceResources() throws Exception {
        JsonObject clx = config("OldCLX");
        assertEquals("ControlLogix", clx.get("type").getAsString());
        assertEquals("127.0.0.31", clx.getAsJsonObject("settings").getAsJsonObject("connectivity").get("hostname").getAsString());
        assertEquals(3, clx.getAsJsonObject("settings").getAsJsonObject("advanced").get("slotNumber").getAsInt());
        assertEquals(750, clx.getAsJsonObject("settings").getAsJsonObject("advanced").get("statusPollRate").getAsInt());
        assertEquals(4, config("OldCPX").getAsJsonObject("settings").getAsJsonObject("advanced").get("concurrentRequests").getAsInt());
        assertEquals(1000, config("OldML").getAsJsonObject("settings").getAsJsonObject("advanced").get("browseCacheTimeout").getAsInt());
        assertEquals("1,2", config("OldPLC5").getAsJsonObject("settings").getAsJsonObject("connectivity").get("path").getAsString());
        assertTrue(config("OldSLC").getAsJsonObject("settings").getAsJsonObject("advanced").get("useZeroTnsConnections").getAsBoolean());
    }

    private static JsonObject config(String device) throws Exception {
        return JsonParser.parseString(Files.readString(data.resolve("devices").resolve(device).resolve("config.json")))
            .getAsJsonObject();
    }
}
