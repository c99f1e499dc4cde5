package com.garvozo.xopc.drivers.allenbradley;

import com.garvozo.devices.pccc.PcccPlc;
import com.garvozo.testing.GatewayFixture;

import java.net.InetAddress;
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

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PcccGatewayTest {

    @TempDir
    static Path data;

    private PcccPlc micrologix;
    private GatewayFixture gateway;

    static final List<String> SEED = List.of("set N7:0 42", "set N7:1 -5", "set F8:1 3.5", "set B3:0 5",
        "set T4:0.ACC 7", "set T4:0.PRE 100", "set ST9:0 hello", "set L10:0 100000");

    @BeforeAll
    void start() throws Exception {
        micrologix = PcccPlc.start(InetAddress.getByName("127.0.0.2"), 44818, -1,
            concat(List.of("model 1763-LEC"), SEED));

        GatewayFixture.modules(data, ControlLogixGatewayTest.HOOK);
        GatewayFixture.device(data, "ML", "MicroLogix", settings("127.0.0.2"), Map.of());
        gateway = GatewayFixture.start(data);
    }

    static String settings(String host) {
        return """
            {"connectivity": {"hostname": "%s", "localAddress": "", "timeout": 2000, "path": ""},
             "advanced": {"disableProcessorBrowse": false, "useZeroTnsConnections": false, "browseCacheTimeout": 240000}}
            """.formatted(host);
    }

    static List<String> concat(List<String> a, List<String> b) {
        List<String> r = new java.util.ArrayList<>(a);
        r.addAll(b);
        return r;
    }

    @AfterAll
    void stop() {
        if (gateway != null) {
            gateway.close();
        }
        if (micrologix != null) {
            micrologix.close();
        }
    }

    private Object value(NodeId node) throws Exception {
        DataValue value = gateway.await(node, d -> d.getStatusCode().isGood());
        assertTrue(value.getStatusCode().isGood(), node + ": " + value);
        return value.getValue().getValue();
    }

    @Test
    void micrologix() throws Exception {
        System.out.println("N7:0 " + gateway.await(gateway.nodeId("ML", "N7:0"), d -> d.getStatusCode().isGood()));
        System.out.println("ROOT " + gateway.browse(gateway.nodeId("ML", "")));
        for (String a : List.of("N7:1", "F8:1", "B3:0/2", "T4:0.ACC", "T4:0.DN", "ST9:0", "L10:0")) {
            System.out.println(a + " " + gateway.read(gateway.nodeId("ML", a)));
        }
        System.out.println("W " + gateway.write(gateway.nodeId("ML", "N7:2"), new Variant((short) 9)) + " " + micrologix.get("N7:2"));
        System.out.println("W " + gateway.write(gateway.nodeId("ML", "B3:0/4"), new Variant(true)) + " " + micrologix.get("B3:0"));
    }
}
