package com.garvozo.xopc.drivers.logix;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.logix.structs.SymbolInstance;
import com.digitalpetri.enip.logix.structs.TemplateAttributes;
import com.digitalpetri.enip.logix.structs.TemplateInstance;
import com.digitalpetri.enip.logix.structs.TemplateMember;
import com.garvozo.devices.logix.LogixPlc;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.testing.GatewayFixture;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseHash;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseState;
import com.garvozo.xopc.drivers.logix.browse.TagPathType;
import com.garvozo.xopc.drivers.logix.requests.AbstractRequest;
import com.garvozo.xopc.drivers.logix.requests.LogixItem;
import com.garvozo.xopc.drivers.logix.requests.LogixReadItem;
import com.garvozo.xopc.drivers.logix.requests.ReadArrayTagsRequest;
import com.garvozo.xopc.drivers.logix.requests.ReadOptimizer;
import com.garvozo.xopc.drivers.logix.requests.ReadStructuredTagsRequest;
import com.garvozo.xopc.drivers.logix.requests.ReadTagsRequest;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Logix driver's jobs, from the gateway start against the Logix PLC stand-in, through an OPC UA client.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LogixDriverGatewayTest {

    private static final String HOOK = "com.garvozo.opcua.drivers.logix com.garvozo.xopc.drivers.logix.LogixDriverHook";

    private LogixPlc plc;
    private GatewayFixture gateway;

    @BeforeAll
    void start(@TempDir Path data) throws Exception {
        plc = LogixPlc.start(0, List.of(
            "udt Motor Speed:REAL Running:BOOL Faulted:BOOL Count:DINT Label:STRING Temps:REAL[3]",
            "udt LONGSTR LEN:DINT DATA:SINT[1000]",
            "tag Counter DINT 42",
            "tag Flags DWORD 5",
            "tag Name STRING hello",
            "tag Big LONGSTR abc",
            "tag Values DINT[5] 1,2,3,4,5",
            "tag Grid INT[2,3] 1,2,3,4,5,6",
            "tag __Hidden DINT 1",
            "tag Motor1 Motor",
            "set Motor1.Speed 12.5",
            "set Motor1.Running true",
            "set Motor1.Label m1",
            "set Motor1.Temps 1.5,2.5,3.5",
            "tag Program:MainProgram.Step INT 3"));

        GatewayFixture.modules(data, HOOK);
        GatewayFixture.device(data, "Logix", "LogixDriver", """
            {"connectivity": {"hostname": "127.0.0.1", "port": %d, "localAddress": "", "timeout": 2000,
                              "connectionPath": ""},
             "advanced": {"automaticRebrowseEnabled": true, "identityRequestFrequency": 1000, "cipConnectionSize": 500,
                          "cipConnectionTimeout": 16000, "slotNumber": 0, "concurrentRequests": 2}}
            """.formatted(plc.getPort()), Map.of());
        Files.writeString(data.resolve("legacy-records.json"), """
            {"DeviceSettings": [{"Id": 7, "Name": "OldLogix", "Type": "LogixDriver", "Enabled": true}],
             "LogixDriverSettings": [{"DeviceSettingsId": 7, "Hostname": "127.0.0.1", "Port": %d}]}
            """.formatted(plc.getPort()));

        gateway = GatewayFixture.start(data);
        assertEquals(42, gateway.await(node("Counter"), v -> v.getStatusCode().isGood()).getValue().getValue());
    }

    @AfterAll
    void stop() {
        if (gateway != null) {
            gateway.close();
        }
        if (plc != null) {
            plc.close();
        }
    }

    private NodeId node(String address) {
        return gateway.nodeId("Logix", address);
    }

    private Object value(String address) throws Exception {
        DataValue value = gateway.read(node(address));
        assertTrue(value.getStatusCode().isGood(), address + ": " + value);
        return value.getValue().getValue();
    }

    @Test
    void browsesControllerAndProgramTagsUdtMembersArraysAndBits() throws Exception {
        List<String> root = gateway.browse(node(""));
        assertTrue(root.containsAll(List.of("Controller:Global", "Program:MainProgram")), root.toString());

        List<String> global = gateway.browse(node("Controller:Global"));
        assertTrue(global.containsAll(List.of("Counter", "Name", "Values", "Motor1", "Grid")), global.toString());
        assertFalse(global.contains("__Hidden"), global.toString());

        assertEquals(List.of("Step"), gateway.browse(node("Program:MainProgram")));
        assertTrue(gateway.browse(node("Motor1")).containsAll(List.of("Speed", "Running", "Label", "Temps")));
        assertFalse(gateway.browse(node("Motor1")).stream().anyMatch(n -> n.startsWith("ZZZZZZZZZZ")));
        assertEquals(5, gateway.browse(node("Values")).size());
        assertEquals(6, gateway.browse(node("Grid")).size());
    }

    @Test
    void readsAtomicsStringsUdtMembersAndArrayElements() throws Exception {
        assertEquals(5, value("Flags"));
        assertEquals(true, value("Flags.2"));
        assertEquals(false, value("Flags.1"));
        assertEquals("hello", value("Name"));
        assertEquals(3, value("Values[2]"));
        assertEquals((short) 6, value("Grid[1,2]"));
        assertEquals(12.5f, value("Motor1.Speed"));
        assertEquals(true, value("Motor1.Running"));
        assertEquals(false, value("Motor1.Faulted"));
        assertEquals("m1", value("Motor1.Label"));
        assertEquals(2.5f, value("Motor1.Temps[1]"));
        assertEquals((short) 3, value("Program:MainProgram.Step"));
    }

    @Test
    void writesAtomicsStringsBitsAndFragmentedValues() throws Exception {
        assertTrue(gateway.write(node("Values[4]"), new Variant(99)).isGood());
        assertTrue(gateway.write(node("Motor1.Speed"), new Variant(7.25f)).isGood());
        assertTrue(gateway.write(node("Name"), new Variant("written")).isGood());
        assertTrue(gateway.write(node("Flags.4"), new Variant(true)).isGood());
        assertTrue(gateway.write(node("Flags.0"), new Variant(false)).isGood());
        String big = "x".repeat(700);
        assertTrue(gateway.write(node("Big"), new Variant(big)).isGood());

        assertEquals("99", plc.getTags().get("Values[4]"));
        assertEquals("7.25", plc.getTags().get("Motor1.Speed"));
        assertEquals("written", plc.getTags().get("Name"));
        assertEquals("20", plc.getTags().get("Flags"));
        assertEquals(big, plc.getTags().get("Big"));
        assertEquals(big, value("Big"));
    }

    @Test
    void subscriptionFollowsTagChanges() throws Exception {
        plc.getTags().set("Motor1.Count", "1");
        BlockingQueue<DataValue> values = gateway.subscribe(node("Motor1.Count"), 100);
        assertEquals(1, values.poll(10, TimeUnit.SECONDS).getValue().getValue());

        plc.getTags().set("Motor1.Count", "2");
        DataValue next = values.poll(10, TimeUnit.SECONDS);
        while (next != null && !Integer.valueOf(2).equals(next.getValue().getValue())) {
            next = values.poll(10, TimeUnit.SECONDS);
        }
        assertNotNull(next);
    }

    @Test
    void rebrowsesWhenTheBrowseHashChanges() throws Exception {
        assertFalse(gateway.read(node("Added")).getStatusCode().isGood());

        plc.getTags().apply("tag Added DINT 17");

        assertEquals(17, gateway.await(node("Added"), v -> v.getStatusCode().isGood()).getValue().getValue());
    }

    @Test
    void diagnosticsShowTheIdentityObject() throws Exception {
        assertEquals("1756-L83E/B Logix stand-in", value("[Diagnostics]/Device/ProductName"));
        assertEquals(1, value("[Diagnostics]/Device/VendorId"));
        assertEquals(33, value("[Diagnostics]/Device/MajorRevision"));
        assertEquals(true, value("[Diagnostics]/Connected"));
        assertTrue(gateway.browse(node("[Diagnostics]")).containsAll(List.of("Hostname", "Connected", "Device")));
    }

    @Test
    void reconnectsAfterThePlcDrops() throws Exception {
        plc.dropConnections();
        plc.getTags().set("Values[0]", "-5");

        assertEquals(-5, gateway.await(node("Values[0]"),
            v -> v.getStatusCode().isGood() && Integer.valueOf(-5).equals(v.getValue().getValue())).getValue().getValue());
    }

    @Test
    void migratedLegacyDeviceReadsTheSamePlc() throws Exception {
        DataValue value = gateway.await(gateway.nodeId("OldLogix", "Program:MainProgram.Step"),
            v -> v.getStatusCode().isGood());
        assertEquals((short) 3, value.getValue().getValue());
    }

    @Test
    void readsAndWritesFailWithLicenseExpiredAfterTheTrial() throws Exception {
        LogixDriverHook hook = (LogixDriverHook) gateway.gateway().getContext().getModuleManager()
            .getModule(LogixDriverHook.MODULE_ID).getHook();
        Field field = LogixDriverHook.class.getDeclaredField("licenseListener");
        field.setAccessible(true);
        LicenseStateUpdateListener listener = (LicenseStateUpdateListener) field.get(hook);

        listener.licenseStateUpdated(new LicenseStateUpdateEvent(
            LogixDriverHook.MODULE_ID, LicenseState.trial(Instant.now().minusSeconds(1))));
        try {
            assertEquals(StatusCodes.Bad_LicenseExpired, gateway.read(node("Counter")).getStatusCode().getValue());
            assertEquals(StatusCodes.Bad_LicenseExpired, gateway.write(node("Counter"), new Variant(1)).getValue());
        } finally {
            listener.licenseStateUpdated(new LicenseStateUpdateEvent(
                LogixDriverHook.MODULE_ID, LicenseState.trial(Instant.now().plusSeconds(3600))));
        }
    }

    @Test
    void readOptimizerReadsWholeStructuresWholeArraysOrSingleTags() {
        LogixDriver driver = (LogixDriver) LegacyDriverAdapter.INSTANCES.get("Logix").getDriver();

        TemplateInstance motor = new TemplateInstance("Motor", 0x8100, new TemplateAttributes(0x1234, 3, 20, 20),
            List.of(new TemplateMember("Speed", 0, 0xCA, 0), new TemplateMember("Count", 0, 0xC4, 4),
                new TemplateMember("Temps", 3, 0x20CA, 8)));
        LogixBrowseState state = new LogixBrowseState(
            Map.of("Motor1", new SymbolInstance(null, "Motor1", 1, 0x8100, 0, 0, 0),
                "Motor2", new SymbolInstance(null, "Motor2", 2, 0x8100, 0, 0, 0),
                "Values", new SymbolInstance(null, "Values", 3, 0x20C4, 5, 0, 0),
                "Counter", new SymbolInstance(null, "Counter", 4, 0xC4, 0, 0, 0)),
            Map.of(), Map.of(0x100, motor), LogixBrowseHash.EMPTY_BROWSE_HASH, TagPathType.SYMBOLIC);

        List<LogixItem> items = new ArrayList<>();
        for (String address : List.of("Motor1.Speed", "Motor1.Count", "Motor1.Temps", "Motor2.Speed",
            "Values[1]", "Values[3]", "Counter")) {
            items.add(new LogixReadItem(state.tag(address).orElseThrow()));
        }

        List<AbstractRequest> requests = new ReadOptimizer(driver, 500).optimize(items, state, -1);

        assertEquals(List.of(ReadStructuredTagsRequest.class, ReadArrayTagsRequest.class, ReadTagsRequest.class),
            requests.stream().map(Object::getClass).toList());
        // Motor2.Speed is 4 of 20 bytes: read alone, with Counter
        assertEquals(List.of("Motor2.Speed", "Counter"),
            items.stream().map(LogixItem::getAddress).toList());
    }

}
