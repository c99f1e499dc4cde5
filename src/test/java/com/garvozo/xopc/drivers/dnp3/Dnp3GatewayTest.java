package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.devices.dnp3.Dnp3Outstation;
import com.garvozo.devices.dnp3.Dnp3Outstation.Kind;
import com.garvozo.dnp3.InternalIndicator;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.header.StartStopIndex2;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.testing.GatewayFixture;
import com.garvozo.xopc.drivers.dnp3.addressing.Dnp3Address;
import com.garvozo.xopc.drivers.dnp3.requests.ReadStaticDataRequest;
import com.garvozo.xopc.drivers.dnp3.requests.optimizer.ReadOptimizer;

import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The DNP3 driver's jobs, from the gateway start against two outstation stand-ins: "Rtu" (direct operate, polled,
 * integrity poll every second) and "RtuSbo" (select-before-operate, unsolicited messages).
 */
class Dnp3GatewayTest {

    private static final String POINTS = """
        SingleBitBinaryInput 0 true
        DoubleBitBinaryInput 0 2
        BinaryOutput 0 false
        BinaryOutput 1 false
        BinaryOutput 2 false
        Counter 0 100
        AnalogInput 0 12
        AnalogInput 1 34
        AnalogOutput 0 5
        OctetString 0 hello
        """;

    @TempDir
    static Path dataFolder;

    static Dnp3Outstation outstation;
    static Dnp3Outstation sboOutstation;
    static GatewayFixture gateway;

    @BeforeAll
    static void start() throws Exception {
        outstation = Dnp3Outstation.start(0, 4, POINTS);
        sboOutstation = Dnp3Outstation.start(0, 4, POINTS);
        GatewayFixture.modules(dataFolder, "com.garvozo.opcua.drivers.dnp3 " + Dnp3GatewayHook.class.getName(),
            "com.garvozo.opcua.drivers.dnp3 C com.garvozo.xopc.drivers.dnp3.client.ModuleHook",
            "com.garvozo.opcua.drivers.dnp3 D com.garvozo.xopc.drivers.dnp3.designer.ModuleHook");
        GatewayFixture.device(dataFolder, "Rtu", "Dnp3Driver", settings(outstation.getPort(), true, false),
            Map.of("aliased-points.csv", "g30v1i1,Feeder/Load,Load current\n"));
        GatewayFixture.device(dataFolder, "RtuSbo", "Dnp3Driver", settings(sboOutstation.getPort(), false, true),
            Map.of());
        gateway = GatewayFixture.start(dataFolder);
    }

    static String settings(int port, boolean directOperate, boolean unsolicited) {
        return """
            {"connectivity": {"hostname": "127.0.0.1", "port": %d, "localAddress": "", "sourceAddress": 3,
              "destinationAddress": 4, "timeout": 2000},
             "advanced": {"integrityPollInterval": 1000, "directOperateEnabled": %s,
              "unsolicitedMessagingEnabled": %s, "maxMessageFragmentSize": 249, "retries": 0,
              "timeSynchronizationEnabled": true, "implementationLevel": "FOUR"},
             "defaults": {"analogInput": "INTEGER", "frozenAnalogInput": "INTEGER", "analogOutput": "INTEGER",
              "counter": "INTEGER", "frozenCounter": "INTEGER", "binaryInput": "WITH_FLAGS",
              "doubleBitBinaryInput": "WITH_FLAGS", "binaryOutput": "WITH_FLAGS"}}
            """.formatted(port, directOperate, unsolicited);
    }

    @AfterAll
    static void stop() throws Exception {
        if (gateway != null) {
            gateway.close();
        }
        outstation.close();
        sboOutstation.close();
    }

    private static NodeId node(String address) {
        return gateway.nodeId("Rtu", address);
    }

    private static <T> T await(Supplier<T> supplier, java.util.function.Predicate<T> test) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        T value = supplier.get();
        while (!test.test(value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            value = supplier.get();
        }
        return value;
    }

    private static List<String> browse(String device, String address) {
        try {
            return gateway.browse(gateway.nodeId(device, address));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object good(NodeId nodeId) throws Exception {
        DataValue value = gateway.await(nodeId, v -> v.getStatusCode().isGood());
        assertTrue(value.getStatusCode().isGood(), nodeId + ": " + value.getStatusCode());
        return value.getValue().getValue();
    }

    @Test
    void connectsAndSynchronises() throws Exception {
        assertEquals(12, good(node("AnalogInput:000:g30v1i0")));
        assertEquals("Connected", await(() -> OpcUaModule.server.getDeviceManager().getDevice("Rtu").getStatus(),
            "Connected"::equals));
        Set<InternalIndicator> cleared = EnumSet.of(InternalIndicator.NEED_TIME, InternalIndicator.DEVICE_RESTART);
        assertTrue(Collections.disjoint(cleared, await(outstation::getIndicators, s -> Collections.disjoint(cleared, s))),
            "time written (NEED_TIME) and DEVICE_RESTART cleared");
    }

    @Test
    void browsesPointsByTypeIndicatorsAndAliasedPoints() throws Exception {
        assertEquals(List.of("Points", "Internal Indicators", "Aliased Points"), browse("Rtu", ""));
        List<String> types = List.of("BinaryOutput", "SingleBitBinaryInput", "DoubleBitBinaryInput", "AnalogOutput",
            "AnalogInput", "Counter", "OctetString");
        assertTrue(await(() -> browse("Rtu", "Points"), l -> l.containsAll(types)).containsAll(types));
        assertTrue(browse("Rtu", "AnalogInput").containsAll(List.of("AnalogInput:000", "AnalogInput:001")));
        List<String> indicators = browse("Rtu", "Internal Indicators");
        assertEquals(14, indicators.size());
        assertTrue(indicators.contains("Need Time"), indicators.toString());
        assertTrue(browse("Rtu", "Aliased Points").contains("Feeder"));
        assertEquals(List.of("Load"), browse("Rtu", "Aliased Points/Feeder/"));
        assertEquals(34, good(node("Aliased Points/Feeder/Load:g30v1i1")));
        DataValue indicator = gateway.read(node("Internal Indicators:IIN1.4"));
        assertEquals(Boolean.FALSE, indicator.getValue().getValue());
    }

    @Test
    void readsStaticPoints() throws Exception {
        assertEquals(Boolean.TRUE, good(node("SingleBitBinaryInput:000:g1v2i0")));
        assertEquals((byte) 2, good(node("DoubleBitBinaryInput:000:g3v2i0")));
        assertEquals(100L, good(node("Counter:000:g20v1i0")));
        assertEquals(5, good(node("AnalogOutput:000:g40v1i0")));
        assertEquals("hello", good(node("OctetString:000:g110v255i0")));
        assertEquals(List.of(12, 34), List.of(good(node("AnalogInput:000:g30v1i0")), good(node("AnalogInput:001:g30v1i1"))));

        // one read that names a point twice answers both
        NodeId counter = node("Counter:000:g20v1i0");
        assertEquals(List.of(100L, 100L), gateway.client().readValues(0, TimestampsToReturn.Both, List.of(counter, counter))
            .stream().map(v -> v.getValue().getValue()).toList());
    }

    @Test
    void writesBinaryOutputsWithCrobAndPatternControl() throws Exception {
        good(node("BinaryOutput:000:g10v2i0"));
        assertTrue(gateway.write(node("BinaryOutput:000:g10v2i0"), new Variant(true)).isGood());
        assertEquals(true, outstation.get(Kind.BinaryOutput, 0));

        List<StatusCode> results = gateway.client().writeValues(
            List.of(node("BinaryOutput:001:g10v2i1"), node("BinaryOutput:002:g10v2i2")),
            List.of(DataValue.valueOnly(new Variant(true)), DataValue.valueOnly(new Variant(true))));
        assertTrue(results.stream().allMatch(StatusCode::isGood), results.toString());
        assertEquals(List.of(true, true), List.of(outstation.get(Kind.BinaryOutput, 1), outstation.get(Kind.BinaryOutput, 2)));
    }

    @Test
    void writesAnalogOutputsByDirectOperateAndSelectBeforeOperate() throws Exception {
        good(node("AnalogOutput:000:g40v1i0"));
        assertTrue(gateway.write(node("AnalogOutput:000:g40v1i0"), new Variant(77)).isGood());
        assertEquals(77, outstation.get(Kind.AnalogOutput, 0));

        NodeId sbo = gateway.nodeId("RtuSbo", "AnalogOutput:000:g40v1i0");
        good(sbo);
        assertTrue(gateway.write(sbo, new Variant(88)).isGood());
        assertEquals(88, sboOutstation.get(Kind.AnalogOutput, 0));

        // a value that is no number fails its write, and the driver goes on with the next
        assertTrue(gateway.write(node("AnalogOutput:000:g40v1i0"), new Variant("abc")).isBad());
        assertTrue(gateway.write(node("AnalogOutput:000:g40v1i0"), new Variant(78)).isGood());
    }

    @Test
    void subscriptionIsKeptCurrentByPolls() throws Exception {
        good(node("Counter:000:g20v1i0"));
        BlockingQueue<DataValue> values = gateway.subscribe(node("Counter:000:g20v1i0"), 200);
        outstation.set(Kind.Counter, 0, 101L);
        assertTrue(awaitValue(values, 101L), "polled value arrives");
    }

    @Test
    void subscriptionIsKeptCurrentByUnsolicitedEvents() throws Exception {
        NodeId nodeId = gateway.nodeId("RtuSbo", "AnalogInput:001:g30v1i1");
        good(nodeId);
        await(() -> browse("RtuSbo", "Points"), l -> !l.isEmpty());
        BlockingQueue<DataValue> values = gateway.subscribe(nodeId, 500);
        assertTrue(awaitValue(values, 34), "first value read once");
        sboOutstation.set(Kind.AnalogInput, 1, 35);
        assertTrue(awaitValue(values, 35), "event arrives unsolicited");
    }

    private static boolean awaitValue(BlockingQueue<DataValue> values, Object expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            DataValue value = values.poll(500, TimeUnit.MILLISECONDS);
            if (value != null && value.getStatusCode().isGood() && Objects.equals(expected, value.getValue().getValue())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void periodicIntegrityPollFindsNewPoints() throws Exception {
        await(() -> browse("Rtu", "AnalogInput"), l -> !l.isEmpty());
        outstation.set(Kind.AnalogInput, 7, 1);
        assertTrue(await(() -> browse("Rtu", "AnalogInput"), l -> l.contains("AnalogInput:007")).contains("AnalogInput:007"));
    }

    @Test
    void dataRoutesParseImportAndExportAliasedPoints() throws Exception {
        String base = "/data/com.garvozo.opcua.drivers.dnp3";
        HttpResponse<String> parsed = gateway.http("POST", base + "/parse", "g1v2i0,Station/Breaker,Breaker state\n");
        assertTrue(parsed.body().contains("\"path\":\"Station/Breaker\"") && parsed.body().contains("\"address\":\"g1v2i0\""),
            parsed.body());

        String json = "[{\"path\":\"Station/Breaker\",\"address\":\"g1v2i0\",\"description\":\"Breaker state\"},"
            + "{\"path\":\"Feeder/Load\",\"address\":\"g30v1i1\",\"description\":\"\"}]";
        HttpResponse<String> imported = gateway.http("POST", base + "/Rtu/import", json);
        assertTrue(imported.body().startsWith("Successfully saved"), imported.body());

        assertTrue(gateway.http("GET", base + "/Rtu/export/csv", null).body().contains("g1v2i0,Station/Breaker,Breaker state"));
        assertTrue(gateway.http("GET", base + "/Rtu/export/json", null).body().contains("\"path\":\"Station/Breaker\""));
        assertEquals(List.of("Station", "Feeder"), await(() -> browse("Rtu", "Aliased Points"), l -> l.size() == 2));
        assertEquals(Boolean.TRUE, good(node("Aliased Points/Station/Breaker:g1v2i0")));
    }

    @Test
    void scriptFunctionsOperateInGatewayClientAndDesignerScopes() throws Exception {
        long counter = (Long) good(node("Counter:000:g20v1i0"));

        runScript("G", "system.dnp3.freezeCounters('Rtu', [])\n"
            + "assert system.dnp3.directOperateAnalog('Rtu', 0, 42) == 0\n");
        assertEquals(counter, outstation.get(Kind.FrozenCounter, 0));
        assertEquals(42, outstation.get(Kind.AnalogOutput, 0));

        runScript("C", "import system.dnp3\n"
            + "assert system.dnp3.selectOperateBinary('Rtu', [1, 2], system.dnp3.LATCH_OFF) == 0\n"
            + "system.dnp3.freezeAnalogsAtTime('Rtu', 0, 0, [0, 1])\n");
        assertEquals(List.of(false, false), List.of(outstation.get(Kind.BinaryOutput, 1), outstation.get(Kind.BinaryOutput, 2)));
        assertEquals(12, await(() -> outstation.get(Kind.FrozenAnalogInput, 0), Objects::nonNull));

        runScript("D", "assert system.dnp3.directOperateBinary('Rtu', [0], system.dnp3.LATCH_OFF, 0, 1, 0, 0) == 0\n"
            + "system.dnp3.selectOperateAnalog('Rtu', index=0, value=2.5, variation=3)\n");
        assertEquals(false, outstation.get(Kind.BinaryOutput, 0));
        assertEquals(2.5, outstation.get(Kind.AnalogOutput, 0));
    }

    /**
     * Run a script file in a scope of the gateway, as the gateway's command line does.
     */
    private static void runScript(String scope, String code) throws Exception {
        Path script = Files.writeString(Files.createTempFile(dataFolder, "script", ".py"), code);
        gateway.gateway().runScript(scope, script);
    }

    @Test
    void valuesAndIndicatorsAreBadAfterTheTrial() throws Exception {
        good(node("AnalogInput:000:g30v1i0"));
        Dnp3GatewayHook hook = Dnp3GatewayHook.get();
        Field field = Dnp3GatewayHook.class.getDeclaredField("licenseListener");
        field.setAccessible(true);
        LicenseStateUpdateListener listener = (LicenseStateUpdateListener) field.get(hook);

        listener.licenseStateUpdated(new LicenseStateUpdateEvent(
            Dnp3GatewayHook.MODULE_ID, LicenseState.trial(Instant.now().minusSeconds(1))));
        try {
            assertTrue(gateway.read(node("AnalogInput:000:g30v1i0")).getStatusCode().isBad());
            assertEquals(StatusCodes.Bad_LicenseExpired,
                gateway.read(node("Internal Indicators:IIN1.7")).getStatusCode().getValue());
        } finally {
            listener.licenseStateUpdated(new LicenseStateUpdateEvent(
                Dnp3GatewayHook.MODULE_ID, LicenseState.trial(Instant.now().plusSeconds(3600))));
        }
    }

    @Test
    void readOptimizerPacksContiguousIndexesAndSplitsAtTheFragmentSize() throws Exception {
        ReadOptimizer optimizer = new ReadOptimizer(Dnp3GatewayHook.get().getDriverInstance("Rtu"));

        List<Dnp3SubscriptionItem> items = new ArrayList<>();
        for (int index : new int[]{5, 0, 2, 1}) {
            items.add(new Dnp3SubscriptionItem(new Dnp3Address(30, 1, index)));
        }
        items.add(new Dnp3SubscriptionItem(new Dnp3Address(1, 2, 0)));
        List<List<String>> ranges = new ArrayList<>();
        for (ReadStaticDataRequest request : optimizer.optimize(items)) {
            ranges.add(ranges(request));
        }
        ranges.sort(Comparator.comparing(List::toString));
        assertEquals(List.of(List.of("g1v2 0-0"), List.of("g30v1 0-2", "g30v1 5-5")), ranges);

        List<Dnp3SubscriptionItem> scattered = new ArrayList<>();
        for (int index = 0; index <= 80; index += 2) {
            scattered.add(new Dnp3SubscriptionItem(new Dnp3Address(20, 1, index)));
        }
        // 41 headers of 7 bytes: 35 fit a fragment of 249 bytes
        assertEquals(List.of(35, 6), optimizer.optimize(scattered).stream().map(r -> {
            try {
                return ranges(r).size();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).sorted(Comparator.reverseOrder()).toList());
    }

    private static List<String> ranges(ReadStaticDataRequest request) throws Exception {
        Field field = ReadStaticDataRequest.class.getDeclaredField("headers");
        field.setAccessible(true);
        List<String> ranges = new ArrayList<>();
        for (Dnp3ObjectHeader header : (Dnp3ObjectHeader[]) field.get(request)) {
            StartStopIndex2 range = (StartStopIndex2) header.getRange();
            ranges.add("g" + header.getGroup() + "v" + header.getVariation() + " " + range.getStartIndex() + "-" + range.getStopIndex());
        }
        ranges.sort(null);
        return ranges;
    }
}
