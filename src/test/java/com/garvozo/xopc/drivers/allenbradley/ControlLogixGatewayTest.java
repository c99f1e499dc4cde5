package com.garvozo.xopc.drivers.allenbradley;

import com.garvozo.devices.logix.LogixPlc;
import com.garvozo.testing.GatewayFixture;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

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
 * driver's fixed port 44818, through an OPC UA client.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ControlLogixGatewayTest {

    static final String HOOK = "com.garvozo.opcua.drivers.ablegacy com.garvozo.xopc.drivers.module.XOPCDriversModuleHook";

    @TempDir
    static Path data;

    private LogixPlc plc;
    private GatewayFixture gateway;

    @BeforeAll
    void start() throws Exception {
        plc = LogixPlc.start(44818, List.of(
            "firmware 20 11",
            "udt Motor Speed:REAL Running:BOOL Count:DINT Temps:REAL[3]",
            "tag Counter DINT 42",
            "tag Values DINT[5] 1,2,3,4,5",
            "tag Motor1 Motor",
            "set Motor1.Speed 12.5",
            "set Motor1.Running true",
            "set Motor1.Temps 1.5,2.5,3.5",
            "tag Program:MainProgram.Step INT 3"));

        GatewayFixture.modules(data, HOOK);
        GatewayFixture.device(data, "CLX", "ControlLogix", """
            {"connectivity": {"hostname": "127.0.0.1", "localAddress": "", "timeout": 2000, "path": ""},
             "advanced": {"disableAutomaticBrowse": false, "showStringArrays": false, "statusPollRate": 500,
                          "slotNumber": 0, "concurrentRequests": 2}}
            """, Map.of());

        gateway = GatewayFixture.start(data);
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

    private Object value(String address) throws Exception {
        DataValue value = gateway.await(node(address), d -> d.getStatusCode().isGood());
        assertTrue(value.getStatusCode().isGood(), address + ": " + value);
        return value.getValue().getValue();
    }

    @Test
    void readsControllerProgramUdtAndArrayTagsX() throws Exception {
        assertEquals(42, value("Global.Counter"));
        assertEquals(3, value("Global.Values[2]"));
        assertEquals(12.5f, value("Global.Motor1.Speed"));
        assertEquals(true, value("Global.Motor1.Running"));
        assertEquals(2.5f, value("Global.Motor1.Temps[1]"));
        assertEquals((short) 3, value("MainProgram.Step"));
    }

    @Test
    void browses() throws Exception {
        System.out.println("ROOT " + gateway.browse(gateway.nodeId("CLX", "")));
        System.out.println("GLOBAL " + gateway.browse(node("Global")));
        System.out.println("MOTOR " + gateway.browse(node("Global.Motor1")));
        System.out.println("DIAG " + gateway.browse(node("[Diagnostics]")));
        System.out.println("DEV " + gateway.browse(node("[Diagnostics]/Device")));
    }

    @Test
    void writes() throws Exception {
        assertTrue(gateway.write(node("Global.Values[4]"), new Variant(77)).isGood());
        assertEquals("77", plc.getTags().get("Values[4]"));
        assertTrue(gateway.write(node("Global.Motor1.Speed"), new Variant(4.25f)).isGood());
        assertEquals("4.25", plc.getTags().get("Motor1.Speed"));
        assertTrue(gateway.write(node("Global.Motor1.Running"), new Variant(false)).isGood());
        assertEquals("false", plc.getTags().get("Motor1.Running"));
        assertTrue(gateway.write(node("Global.Counter.3"), new Variant(true)).isGood());
        assertEquals("50", plc.getTags().get("Counter"));
    }
}
