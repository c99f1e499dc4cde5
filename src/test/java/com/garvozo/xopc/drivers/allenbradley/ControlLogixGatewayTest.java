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

    @Test
    void readsControllerTag() throws Exception {
        DataValue v = gateway.await(node("Global.Counter"), d -> d.getStatusCode().isGood());
        assertEquals(42, v.getValue().getValue(), v.toString());
    }
}
