package com.garvozo.ignition.gateway.opcua.drivers.diagnostics;

import com.garvozo.testing.GatewayFixture;
import com.garvozo.xopc.driver.api.AbstractSocketDriverTest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The legacy and sampling diagnostics of a device, through the gateway, on the echo device of
 * {@link AbstractSocketDriverTest}.
 */
class DiagnosticsAddressSpacesTest {

    @TempDir
    Path data;

    @Test
    void diagnosticsNodesAreBrowsedSampledAndFedByTheDriversEvents() throws Exception {
        try (ServerSocket device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            AbstractSocketDriverTest.serveAll(device);
            GatewayFixture.modules(data, AbstractSocketDriverTest.HOOK);
            GatewayFixture.device(data, "Echo", AbstractSocketDriverTest.EchoExtensionPoint.TYPE_ID,
                "{\"port\": %d}".formatted(device.getLocalPort()), Map.of());

            try (GatewayFixture gateway = GatewayFixture.start(data)) {
                assertEquals(1, Collections.frequency(gateway.browse(gateway.nodeId("Echo", "")), "[Diagnostics]"));
                assertEquals(
                    List.of("Hostname", "Port", "State", "Status", "Connected", "Sampling"),
                    gateway.browse(gateway.nodeId("Echo", "[Diagnostics]")));
                assertEquals(device.getLocalPort(),
                    gateway.read(gateway.nodeId("Echo", "[Diagnostics]/Port")).getValue().getValue());

                BlockingQueue<DataValue> connected =
                    gateway.subscribe(gateway.nodeId("Echo", "[Diagnostics]/Connected"), 100);
                DataValue value = connected.poll(10, TimeUnit.SECONDS);
                while (value != null && !Boolean.TRUE.equals(value.getValue().getValue())) {
                    value = connected.poll(10, TimeUnit.SECONDS);
                }
                assertNotNull(value, "the connected state is sampled until the driver connects");

                // a subscribed driver item is one scheduled request at 200 ms
                gateway.subscribe(gateway.nodeId("Echo", "abc"), 200);
                assertEquals(1, gateway.await(gateway.nodeId("Echo", "[Diagnostics]/Sampling/RequestCount"),
                    v -> Integer.valueOf(1).equals(v.getValue().getValue())).getValue().getValue());
                assertTrue((Double) gateway.await(gateway.nodeId("Echo", "[Diagnostics]/Sampling/MeanThroughput"),
                    v -> (Double) v.getValue().getValue() > 0).getValue().getValue() > 0);
            }
        }
    }

}
