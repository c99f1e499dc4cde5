package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.devices.dnp3.Dnp3Outstation;
import com.garvozo.devices.dnp3.Dnp3Outstation.Kind;
import com.garvozo.dnp3.InternalIndicator;
import com.garvozo.testing.GatewayFixture;

import java.nio.file.Path;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The DNP3 driver's jobs, from the gateway start against the outstation stand-in.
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
    static GatewayFixture gateway;

    @BeforeAll
    static void start() throws Exception {
        outstation = Dnp3Outstation.start(0, 4, POINTS);
        GatewayFixture.modules(dataFolder, "com.garvozo.opcua.drivers.dnp3 " + Dnp3GatewayHook.class.getName());
        GatewayFixture.device(dataFolder, "Rtu", "Dnp3Driver", settings(outstation.getPort(), true, false),
            Map.of("aliased-points.csv", "g30v1i1,Feeder/Load,Load current\n"));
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
    }

    private NodeId node(String address) {
        return gateway.nodeId("Rtu", address);
    }

    @Test
    void connectsAndSynchronises() throws Exception {
        DataValue value = gateway.await(node("AnalogInput:000:g30v1i0"), v -> v.getStatusCode().isGood());
        assertEquals(12, value.getValue().getValue());
        assertTrue(outstation.getIndicators().isEmpty(), "NEED_TIME and DEVICE_RESTART cleared");
        System.out.println(gateway.browse(node("")));
        System.out.println(gateway.browse(node("Points")));
        System.out.println(gateway.browse(node("Points/AnalogInput")));
    }
}
