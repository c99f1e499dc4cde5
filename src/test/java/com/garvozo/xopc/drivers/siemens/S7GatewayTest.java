package com.garvozo.xopc.drivers.siemens;

import com.garvozo.devices.s7.S7Plc;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.testing.GatewayFixture;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ubyte;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ushort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The S7 devices' jobs, from the gateway start against the S7 PLC stand-in, through an OPC UA client.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class S7GatewayTest {

    private static final String HOOK = S7ModuleHook.MODULE_ID + " " + S7ModuleHook.class.getName();
    private static final List<String> TYPES = List.of("S7300", "S7400", "S71200", "S71500");

    private static final String AWL = """
        TYPE UDT 1
        VERSION : 0.1
          STRUCT
           Speed : INT ;
           Count : DINT ;
          END_STRUCT ;
        END_TYPE
        TYPE UDT 2
          STRUCT
           Position : REAL ;
          END_STRUCT ;
        END_TYPE

        DATA_BLOCK DB 5
        TITLE = Recipe
        VERSION : 0.1
          STRUCT
           Level : INT ;
           Flow : REAL ;
           Motor : UDT 1 ;
           Name : STRING [16] ;
           Valve : UDT 2 ;
          END_STRUCT ;
        BEGIN
           Level := 5;
        END_DATA_BLOCK
        """;

    private S7Plc plc;
    private S7Plc flakyPlc;
    private GatewayFixture gateway;

    static String settings(int port, int pduSize, int slot) {
        return """
            {"connectivity": {"hostname": "127.0.0.1", "port": %d, "localAddress": "", "timeout": 1000},
             "advanced": {"pduSize": %d, "rackNumber": 0, "cpuSlotNumber": %d,
                          "reconnectAfterConsecutiveTimeouts": true}}
            """.formatted(port, pduSize, slot);
    }

    @BeforeAll
    void start(@TempDir Path data) throws Exception {
        plc = S7Plc.start(0, 480);
        flakyPlc = S7Plc.start(0);

        GatewayFixture.modules(data, HOOK);
        GatewayFixture.device(data, "S7300", "S7300", settings(plc.getPort(), 240, 2), Map.of("recipe.awl", AWL));
        GatewayFixture.device(data, "S7400", "S7400", settings(plc.getPort(), 240, 3), Map.of());
        GatewayFixture.device(data, "S71200", "S71200", settings(plc.getPort(), 240, 1), Map.of());
        GatewayFixture.device(data, "S71500", "S71500", settings(plc.getPort(), 960, 1), Map.of());
        GatewayFixture.device(data, "Flaky", "S7300", settings(flakyPlc.getPort(), 240, 2), Map.of());
        Files.writeString(data.resolve("legacy-records.json"), """
            {"DeviceSettings": [{"Id": 7, "Name": "OldS7", "Type": "S7400", "Enabled": true}],
             "S7400DriverSettings": [{"DeviceSettingsId": 7, "Hostname": "127.0.0.1", "Port": %d, "LocalAddress": "",
                                      "Timeout": 2000, "PDUSize": 480, "RackNumber": 0, "CPUSlotNumber": 3,
                                      "ReconnectAfterConsecutiveTimeouts": true}]}
            """.formatted(plc.getPort()));

        gateway = GatewayFixture.start(data);
        for (String device : List.of("S7300", "S7400", "S71200", "S71500", "Flaky", "OldS7")) {
            DataValue value = gateway.await(gateway.nodeId(device, "MW0"), v -> v.getStatusCode().isGood());
            assertTrue(value.getStatusCode().isGood(), device + ": " + value);
        }
    }

    @AfterAll
    void stop() throws Exception {
        if (gateway != null) {
            gateway.close();
        }
        if (plc != null) {
            plc.close();
            flakyPlc.close();
        }
    }

    private static S7Driver driver(String device) {
        return (S7Driver) LegacyDriverAdapter.INSTANCES.get(device).getDriver();
    }

    @Test
    void readsAndWritesEveryTypeInEveryAreaOnEachDeviceType() throws Exception {
        DateTime dateTime = new DateTime(Instant.parse("2024-02-29T13:45:56.789Z"));

        for (int i = 0; i < TYPES.size(); i++) {
            String device = TYPES.get(i);
            int b = i * 100;
            Map<String, Object> values = Map.ofEntries(
                Map.entry("MX" + b + ".3", true),
                Map.entry("IB" + (b + 1), ubyte(200)),
                Map.entry("QC" + (b + 2), (byte) -5),
                Map.entry("MW" + (b + 4), ushort(65000)),
                Map.entry("QI" + (b + 6), (short) -1234),
                Map.entry("DB1,D" + (b + 8), uint(4000000000L)),
                Map.entry("DB1,DI" + (b + 12), -123456),
                Map.entry("DB2,REAL" + (b + 16), 1.5f),
                Map.entry("DB2,LI" + (b + 20), -9_000_000_000_000L),
                Map.entry("DB2,LREAL" + (b + 28), 2.25),
                Map.entry("DB3,STRING" + (b + 36) + ".10", "hello"),
                Map.entry("DB3,DT" + (b + 48), dateTime),
                Map.entry("T" + (i + 1), uint(5000)),
                Map.entry("C" + (i + 1), ushort(123)));

            List<NodeId> nodes = new ArrayList<>();
            List<DataValue> writes = new ArrayList<>();
            values.forEach((address, value) -> {
                nodes.add(gateway.nodeId(device, address));
                writes.add(DataValue.valueOnly(new Variant(value)));
            });

            List<StatusCode> written = gateway.client().writeValues(nodes, writes);
            assertTrue(written.stream().allMatch(StatusCode::isGood), device + ": " + written);

            List<DataValue> read = gateway.client().readValues(0, TimestampsToReturn.Both, nodes);
            for (int n = 0; n < nodes.size(); n++) {
                assertEquals(writes.get(n).getValue().getValue(), read.get(n).getValue().getValue(),
                    device + " " + nodes.get(n).getIdentifier());
            }

            // what the PLC holds: a bit among its neighbours, BCD counter, 10 ms time base and BCD timer
            assertEquals(0x08, plc.read(S7Plc.FLAGS, 0, b, 1)[0]);
            assertArrayEquals(new byte[]{0x01, 0x23}, plc.read(S7Plc.COUNTERS, 0, (i + 1) * 2, 2));
            assertArrayEquals(new byte[]{0x05, 0x00}, plc.read(S7Plc.TIMER_AREA, 0, (i + 1) * 2, 2));
        }
    }

    @Test
    void negotiatesThePduSizeWithThePlc() {
        assertEquals(240, driver("S7300").getPduSize());
        assertEquals(480, driver("S71500").getPduSize());
    }

    @Test
    void subscriptionsFollowTheValueInThePlc() throws Exception {
        BlockingQueue<DataValue> values = gateway.subscribe(gateway.nodeId("S71200", "DB4,W10"), 100);
        assertEquals(ushort(0), values.poll(5, TimeUnit.SECONDS).getValue().getValue());

        plc.write(S7Plc.DATA_BLOCK, 4, 10, new byte[]{0x01, 0x02});
        DataValue next = values.poll(5, TimeUnit.SECONDS);
        assertNotNull(next);
        assertEquals(ushort(0x0102), next.getValue().getValue());
    }

    @Test
    void itemsThePlcRefusesAndBadAddressesAreBad() throws Exception {
        assertEquals(StatusCodes.Bad_ConfigurationError,
            gateway.read(gateway.nodeId("S7400", "DB200,W0")).getStatusCode().getValue());
        assertEquals(StatusCodes.Bad_ConfigurationError,
            gateway.read(gateway.nodeId("S7400", "MB9000")).getStatusCode().getValue());
        assertTrue(gateway.write(gateway.nodeId("S7400", "DB200,W0"), new Variant(ushort(1))).isBad());
        assertEquals(StatusCodes.Bad_NodeIdUnknown,
            gateway.read(gateway.nodeId("S7400", "ZW0")).getStatusCode().getValue());

        // a bit number above 7 is no address; the items read with it still read
        List<DataValue> read = gateway.client().readValues(0, TimestampsToReturn.Both,
            List.of(gateway.nodeId("S7400", "MX0.9"), gateway.nodeId("S7400", "MW0")));
        assertEquals(StatusCodes.Bad_NodeIdUnknown, read.get(0).getStatusCode().getValue());
        assertTrue(read.get(1).getStatusCode().isGood(), read.get(1).toString());
    }

    @Test
    void reconnectsAfterConsecutiveTimeouts() throws Exception {
        NodeId node = gateway.nodeId("Flaky", "MW0");
        int connections = flakyPlc.getConnectionCount();

        flakyPlc.setSilent(true);
        try {
            assertEquals(StatusCodes.Bad_Timeout, gateway.read(node).getStatusCode().getValue());
            long deadline = System.currentTimeMillis() + 15_000;
            while (flakyPlc.getConnectionCount() == connections && System.currentTimeMillis() < deadline) {
                gateway.read(node);
            }
            assertTrue(flakyPlc.getConnectionCount() > connections);
        } finally {
            flakyPlc.setSilent(false);
        }
        assertTrue(gateway.await(node, v -> v.getStatusCode().isGood()).getStatusCode().isGood());
    }

    @Test
    void diagnosticsNodesTellTheConnection() throws Exception {
        assertEquals(true, gateway.read(gateway.nodeId("S7300", "[Diagnostics]/Connected")).getValue().getValue());
        assertEquals("127.0.0.1",
            gateway.read(gateway.nodeId("S7300", "[Diagnostics]/Hostname")).getValue().getValue());
    }

    @Test
    void awlDataBlocksAreBrowsableAndRead() throws Exception {
        assertTrue(gateway.browse(gateway.nodeId("S7300", "")).contains("DB5"));
        assertEquals(List.of("Level", "Flow", "Motor", "Name", "Valve"),
            gateway.browse(gateway.nodeId("S7300", "DB5")));
        assertEquals(List.of("Speed", "Count"), gateway.browse(gateway.nodeId("S7300", "DB5/Motor")));
        assertEquals(List.of("[S7300]DB5,I0", "[S7300]DB5,REAL2", "[S7300]DB5/Motor", "[S7300]DB5,STRING12.16",
            "[S7300]DB5/Valve"), gateway.client().getAddressSpace().browse(gateway.nodeId("S7300", "DB5")).stream()
            .map(r -> r.getNodeId().getIdentifier()).toList());
        assertEquals(List.of("Position"), gateway.browse(gateway.nodeId("S7300", "DB5/Valve")));

        plc.write(S7Plc.DATA_BLOCK, 5, 8, new byte[]{0, 0, 0x30, 0x39});
        assertEquals(12345, gateway.read(gateway.nodeId("S7300", "DB5,DI8")).getValue().getValue());

        // the string's two header bytes (max length, length) and characters; the valve's position right after them
        assertTrue(gateway.write(gateway.nodeId("S7300", "DB5,STRING12.16"), new Variant("pump-1")).isGood());
        assertArrayEquals(new byte[]{16, 6, 'p', 'u', 'm', 'p', '-', '1'}, plc.read(S7Plc.DATA_BLOCK, 5, 12, 8));
        assertEquals("pump-1", gateway.read(gateway.nodeId("S7300", "DB5,STRING12.16")).getValue().getValue());
        assertTrue(gateway.write(gateway.nodeId("S7300", "DB5,REAL30"), new Variant(2.5f)).isGood());
        assertArrayEquals(new byte[]{0x40, 0x20, 0, 0}, plc.read(S7Plc.DATA_BLOCK, 5, 30, 4));
    }

    @Test
    void legacyRecordsBecomeADevice() throws Exception {
        plc.write(S7Plc.FLAGS, 0, 1000, new byte[]{0x00, 0x2A});
        assertEquals(ushort(42), gateway.read(gateway.nodeId("OldS7", "MW1000")).getValue().getValue());
        assertEquals(480, driver("OldS7").getPduSize());
    }

    @Test
    void readsAndWritesAnswerLicenseExpiredAfterTheTrial() throws Exception {
        S7ModuleHook hook = (S7ModuleHook) gateway.gateway().getContext().getModuleManager()
            .getModule(S7ModuleHook.MODULE_ID).getHook();
        Field field = S7ModuleHook.class.getDeclaredField("licenseListener");
        field.setAccessible(true);
        LicenseStateUpdateListener listener = (LicenseStateUpdateListener) field.get(hook);

        listener.licenseStateUpdated(new LicenseStateUpdateEvent(
            S7ModuleHook.MODULE_ID, LicenseState.trial(Instant.now().minus(1, ChronoUnit.SECONDS))));
        try {
            NodeId node = gateway.nodeId("S71500", "MW2000");
            assertEquals(StatusCodes.Bad_LicenseExpired, gateway.read(node).getStatusCode().getValue());
            assertEquals(StatusCodes.Bad_LicenseExpired, gateway.write(node, new Variant(ushort(1))).getValue());
        } finally {
            listener.licenseStateUpdated(new LicenseStateUpdateEvent(
                S7ModuleHook.MODULE_ID, LicenseState.trial(Instant.now().plus(1, ChronoUnit.HOURS))));
        }
    }
}
