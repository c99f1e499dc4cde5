package com.garvozo.xopc.drivers.siemens;

import com.garvozo.devices.s7.S7Plc;
import com.garvozo.testing.GatewayFixture;

import java.nio.file.Path;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The S7 devices, from the gateway start through an OPC UA client, against the S7 PLC stand-in.
 */
class S7GatewayTest {

    static final String HOOK = S7ModuleHook.MODULE_ID + " " + S7ModuleHook.class.getName();

    @TempDir
    Path data;

    static String settings(int port, int pduSize, int slot) {
        return """
            {"connectivity": {"hostname": "127.0.0.1", "port": %d, "localAddress": "", "timeout": 1000},
             "advanced": {"pduSize": %d, "rackNumber": 0, "cpuSlotNumber": %d,
                          "reconnectAfterConsecutiveTimeouts": true}}
            """.formatted(port, pduSize, slot);
    }

    @Test
    void smoke() throws Exception {
        try (S7Plc plc = S7Plc.start(0)) {
            GatewayFixture.modules(data, HOOK);
            GatewayFixture.device(data, "Plc", "S7300", settings(plc.getPort(), 240, 2), Map.of());
            plc.write(S7Plc.FLAGS, 0, 10, new byte[]{0x12, 0x34});

            try (GatewayFixture gateway = GatewayFixture.start(data)) {
                NodeId mw10 = gateway.nodeId("Plc", "MW10");
                DataValue v = gateway.await(mw10, dv -> dv.getStatusCode().isGood());
                System.out.println("READ " + v);
                StatusCode s = gateway.write(gateway.nodeId("Plc", "DB1,DI4"), new Variant(-5));
                System.out.println("WRITE " + s);
                System.out.println("READ " + gateway.read(gateway.nodeId("Plc", "DB1,DI4")));
            }
        }
    }
}
