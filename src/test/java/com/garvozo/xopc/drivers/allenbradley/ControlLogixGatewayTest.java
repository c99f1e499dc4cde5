package com.garvozo.xopc.drivers.allenbradley;

import com.garvozo.devices.logix.LogixPlc;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.testing.GatewayFixture;
import com.garvozo.xopc.drivers.module.XOPCDriversModuleHook;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Path;
import java.time.Instant;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ControlLogix and CompactLogix drivers' jobs, from the gateway start against the Logix PLC stand-in on the
 * drivers' fixed port 44818 (on a loopback address of its own), through an OPC UA client.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ControlLogixGatewayTest {

    // the drivers always use port 44818: the stand-in gets a loopback address of its own
    private static final String HOST = "127.0.0.15";

    static final String HOOK = "com.garvozo.opcua.drivers.ablegacy com.garvozo.xopc.drivers.module.XOPCDriversModuleHook";

    @TempDir
    static Path data;

    private LogixPlc plc;
    private GatewayFixture gateway;

    @BeforeAll
    void start() throws Exception {
        plc = LogixPlc.start(InetAddress.getByName(HOST), ControlLogixDriver.DEFAULT_CONTROLLOGIX_PORT, List.of(
            "firmware 20 11",
            "udt Motor Speed:REAL Running:BOOL Count:DINT Temps:REAL[3]",
            "tag Counter DINT 42",
            "tag Values DINT[5] 1,2,3,4,5",
            "tag Motor1 Motor",
            "set Motor1.Speed 12.5",
            "set Motor1.Running true",
            "set Motor1.Temps 1.5,2.5,3.5",
            "tag Motor2 Motor",
            "tag Name STRING hello",
            "tag Program:MainProgram.Step INT 3"));

        GatewayFixture.modules(data, HOOK);
        GatewayFixture.device(data, "CLX", "ControlLogix", """
            {"connectivity": {"hostname": "%s", "localAddress": "", "timeout": 2000, "path": ""},
             "advanced": {"disableAutomaticBrowse": false, "showStringArrays": false, "statusPollRate": 300,
                          "slotNumber": 0, "concurrentRequests": 2}}
            """.formatted(HOST), Map.of());
        GatewayFixture.device(data, "CPX", "CompactLogix", """
            {"connectivity": {"hostname": "%s", "localAddress": "", "timeout": 2000, "path": ""},
             "advanced": {"disableAutomaticBrowse": true, "showStringArrays": false, "statusPollRate": 300,
                          "concurrentRequests": 1}}
            """.formatted(HOST), Map.of());

        gateway = GatewayFixture.start(data);
        gateway.await(node("Global.Counter"), d -> d.getStatusCode().isGood());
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
        return gateway.nodeId("CLX", address);
    }

    private Object value(NodeId node) throws Exception {
        DataValue value = gateway.await(node, d -> d.getStatusCode().isGood());
        assertTrue(value.getStatusCode().isGood(), node + ": " + value);
        return value.getValue().getValue();
    }

    @Test
    void readsControllerProgramUdtAndArrayTags() throws Exception {
        assertEquals(42, value(node("Global.Counter")));
        assertEquals(3, value(node("Global.Values[2]")));
        assertEquals(12.5f, value(node("Global.Motor1.Speed")));
        assertEquals(true, value(node("Global.Motor1.Running")));
        assertEquals(2.5f, value(node("Global.Motor1.Temps[1]")));
        assertEquals((short) 3, value(node("MainProgram.Step")));
        assertEquals(42, value(gateway.nodeId("CPX", "Global.Counter")));
    }

    @Test
    void browsesScopesTagsUdtMembersAndArrays() throws Exception {
        assertTrue(gateway.browse(gateway.nodeId("CLX", "")).containsAll(List.of("Global", "MainProgram")));
        assertTrue(gateway.browse(node("Global")).containsAll(List.of("Counter", "Values", "Motor1")));
        assertEquals(List.of("Speed", "Running", "Count", "Temps"), gateway.browse(node("Global.Motor1")));
        assertTrue(gateway.browse(node("Global.Values")).contains("Values[4]"));
        assertEquals(List.of("Step"), gateway.browse(node("MainProgram")));
    }

    @Test
    void writesElementsMembersBoolsAndBits() throws Exception {
        assertTrue(gateway.write(node("Global.Values[4]"), new Variant(77)).isGood());
        assertEquals("77", plc.getTags().get("Values[4]"));
        assertTrue(gateway.write(node("Global.Motor2.Speed"), new Variant(4.25f)).isGood());
        assertEquals("4.25", plc.getTags().get("Motor2.Speed"));
        assertTrue(gateway.write(node("Global.Motor2.Running"), new Variant(true)).isGood());
        assertEquals("true", plc.getTags().get("Motor2.Running"));
        assertTrue(gateway.write(node("Global.Motor2.Count.0"), new Variant(true)).isGood());
        assertEquals("1", plc.getTags().get("Motor2.Count"));
        assertTrue(gateway.write(node("Global.Motor2.Temps.Temps[2]"), new Variant(6.5f)).isGood());
        assertEquals("6.5", plc.getTags().get("Motor2.Temps[2]"));
        assertTrue(gateway.write(node("Global.Name.STRING"), new Variant("from-ua")).isGood());
        assertEquals("from-ua", plc.getTags().get("Name"));
    }

    @Test
    void subscriptionFollowsThePlc() throws Exception {
        BlockingQueue<DataValue> values = gateway.subscribe(node("Global.Values[0]"), 100);
        plc.getTags().set("Values[0]", "21");
        DataValue value;
        do {
            value = values.poll(10, TimeUnit.SECONDS);
        } while (value != null && !Integer.valueOf(21).equals(value.getValue().getValue()));
        assertEquals(21, value == null ? null : value.getValue().getValue());
    }

    @Test
    void diagnosticsShowTheProcessor() throws Exception {
        assertEquals("1756-L83E/B Logix stand-in", value(node("[Diagnostics]/Device/ProductName")));
        assertEquals(20, ((Number) value(node("[Diagnostics]/Device/MajorRevision"))).intValue());
        DataValue status = gateway.await(node("[Diagnostics]/Status"), d -> String.valueOf(d.getValue().getValue()).contains("Run Mode"));
        assertTrue(String.valueOf(status.getValue().getValue()).contains("Protocol: EIP - Run Mode"), status.toString());
    }

    @Test
    void reconnectsAfterThePlcDrops() throws Exception {
        plc.dropConnections();
        plc.getTags().set("Values[1]", "-8");
        assertEquals(-8, gateway.await(node("Global.Values[1]"), d -> Integer.valueOf(-8).equals(d.getValue().getValue()))
            .getValue().getValue());
    }

    @Test
    void invalidateBrowseCacheRouteRebrowses() throws Exception {
        // CPX does not browse again on an edit of the PLC by itself
        plc.getTags().apply("tag Added DINT 9");
        assertEquals("Success", gateway.http("POST", "/data/ablegacy/CPX/invalidateBrowseCache", "").body());
        long deadline = System.currentTimeMillis() + 10_000;
        while (!gateway.browse(gateway.nodeId("CPX", "Global")).contains("Added") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(9, value(gateway.nodeId("CPX", "Global.Added")));
        assertEquals(404, gateway.http("POST", "/data/ablegacy/Nope/invalidateBrowseCache", "").statusCode());
    }

    @Test
    void readsFailWithLicenseExpiredAfterTheTrial() throws Exception {
        XOPCDriversModuleHook hook = (XOPCDriversModuleHook) gateway.gateway().getContext().getModuleManager()
            .getModule(XOPCDriversModuleHook.MODULE_ID).getHook();
        Field field = XOPCDriversModuleHook.class.getDeclaredField("licenseListener");
        field.setAccessible(true);
        LicenseStateUpdateListener listener = (LicenseStateUpdateListener) field.get(hook);

        listener.licenseStateUpdated(new LicenseStateUpdateEvent(
            XOPCDriversModuleHook.MODULE_ID, LicenseState.trial(Instant.now().minusSeconds(1))));
        try {
            assertEquals(StatusCodes.Bad_LicenseExpired, gateway.read(node("Global.Counter")).getStatusCode().getValue());
        } finally {
            listener.licenseStateUpdated(new LicenseStateUpdateEvent(
                XOPCDriversModuleHook.MODULE_ID, LicenseState.trial(Instant.now().plusSeconds(3600))));
        }
    }
}
