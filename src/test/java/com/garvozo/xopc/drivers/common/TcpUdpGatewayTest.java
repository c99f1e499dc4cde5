package com.garvozo.xopc.drivers.common;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.testing.GatewayFixture;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The TCP and UDP devices, from the gateway start through an OPC UA client.
 */
class TcpUdpGatewayTest {

    private static final String HOOK = "com.garvozo.opcua.drivers.tcpudp com.garvozo.xopc.drivers.common.ModuleHook";

    @TempDir
    Path data;

    @Test
    void tcpDeviceMessagesFieldsWritesAndReconnect() throws Exception {
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = device.getLocalPort();
            GatewayFixture.modules(data, HOOK);
            GatewayFixture.device(data, "Tcp", "TCPDriver", """
                {"connectivity": {"ports": "%d", "address": "127.0.0.1", "localAddress": "", "connectTimeout": 2000,
                                  "inactivityTimeout": 0},
                 "message": {"messageDelimiterType": "CharacterBased", "messageDelimiter": "\\\\n", "fieldCount": 3,
                             "fieldDelimiter": ","},
                 "write": {"enabled": true, "delimiter": "\\\\r\\\\n", "timeout": 2000}}
                """.formatted(port), Map.of());

            try (GatewayFixture gateway = GatewayFixture.start(data)) {
                NodeId connected = gateway.nodeId("Tcp", "[Diagnostics]/Is Connected");
                try (Socket peer = device.accept()) {
                    OutputStream out = peer.getOutputStream();
                    out.write("12,ab,x\nsecond,".getBytes(StandardCharsets.US_ASCII));
                    out.flush();

                    NodeId message = gateway.nodeId("Tcp", port + "/Message");
                    assertEquals("12,ab,x", gateway.await(message, v -> "12,ab,x".equals(v.getValue().getValue()))
                        .getValue().getValue());
                    assertEquals("ab", gateway.read(gateway.nodeId("Tcp", port + "/Field1")).getValue().getValue());
                    assertEquals(ByteString.of("12,ab,x".getBytes(StandardCharsets.US_ASCII)),
                        gateway.read(gateway.nodeId("Tcp", port + "/MessageBytes")).getValue().getValue());
                    assertEquals(true, gateway.await(connected, v -> Boolean.TRUE.equals(v.getValue().getValue()))
                        .getValue().getValue());
                    assertTrue(gateway.browse(gateway.nodeId("Tcp", "")).contains(String.valueOf(port)));
                    HealthCheck.Result health = OpcUaModule.server.getDeviceManager().getHealthChecks().runHealthCheck("Tcp");
                    assertTrue(health.isHealthy());
                    assertEquals("1/1 Connected", health.getMessage());

                    StatusCode status = gateway.write(gateway.nodeId("Tcp", port + "/Writable"), new Variant("hello"));
                    assertTrue(status.isGood(), status.toString());
                    InputStream in = peer.getInputStream();
                    byte[] echo = in.readNBytes(7);
                    assertEquals("hello\r\n", new String(echo, StandardCharsets.US_ASCII));
                }

                // the device dropped the connection: the driver connects again and gets the next message
                try (Socket again = device.accept()) {
                    again.getOutputStream().write("3,cd,y\n".getBytes(StandardCharsets.US_ASCII));
                    NodeId message = gateway.nodeId("Tcp", port + "/Message");
                    assertEquals("3,cd,y", gateway.await(message, v -> "3,cd,y".equals(v.getValue().getValue()))
                        .getValue().getValue());
                }
            }
        }
    }

    @Test
    void udpDeviceDatagramsAndReadOnlyNodes() throws Exception {
        int port = GatewayFixture.freePort();
        GatewayFixture.modules(data, HOOK);
        GatewayFixture.device(data, "Udp", "UDPDriver", """
            {"connectivity": {"address": "127.0.0.1", "ports": "%d, %d"},
             "message": {"messageDelimiterType": "PacketBased", "messageDelimiter": "", "fieldCount": 2,
                         "fieldDelimiter": ";"},
             "udp": {"bufferSize": 1024, "multicast": false}}
            """.formatted(GatewayFixture.freePort(), port), Map.of());

        try (GatewayFixture gateway = GatewayFixture.start(data);
             DatagramSocket sender = new DatagramSocket()) {
            byte[] datagram = "7;up".getBytes(StandardCharsets.US_ASCII);
            NodeId message = gateway.nodeId("Udp", port + "/Message");
            BlockingQueue<DataValue> values = gateway.subscribe(message, 100);
            sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
            DataValue value = values.poll(10, TimeUnit.SECONDS);
            while (value != null && !"7;up".equals(value.getValue().getValue())) {
                value = values.poll(10, TimeUnit.SECONDS);
            }
            assertEquals("7;up", value == null ? null : value.getValue().getValue());
            assertEquals("up", gateway.read(gateway.nodeId("Udp", port + "/Field1")).getValue().getValue());
            assertTrue(gateway.browse(gateway.nodeId("Udp", "")).contains(String.valueOf(port)));
            assertEquals(new StatusCode(StatusCodes.Bad_NotWritable), gateway.write(message, new Variant("no")));
        }
    }

    @Test
    void statusRouteAndMigratedLegacyDevice() throws Exception {
        int port = GatewayFixture.freePort();
        GatewayFixture.modules(data, HOOK);
        Files.writeString(data.resolve("legacy-records.json"), """
            {"DeviceSettings": [{"Id": 4, "Name": "OldUdp", "Type": "UDPDriver", "Enabled": true}],
             "UDPDriverSettings": [{"DeviceSettingsId": 4, "Address": "127.0.0.1", "Ports": "%d",
                                    "MessageDelimiterType": "PacketBased", "FieldCount": 0, "MessageBufferSize": 512}]}
            """.formatted(port));

        try (GatewayFixture gateway = GatewayFixture.start(data);
             DatagramSocket sender = new DatagramSocket()) {
            var response = gateway.http("GET", "/data/com.garvozo.opcua.drivers.tcpudp/status/Old%22Udp", null);
            assertEquals(200, response.statusCode());
            assertTrue(response.body().contains("Old\\\"Udp"), response.body());
            // the module's web UI script is registered
            assertEquals(1, gateway.gateway().getContext().getWebResourceManager().getSystemJsModuleRegistry().size());

            byte[] datagram = "migrated".getBytes(StandardCharsets.US_ASCII);
            NodeId message = gateway.nodeId("OldUdp", port + "/Message");
            assertEquals("migrated", gateway.await(message, v -> {
                try {
                    sender.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return "migrated".equals(v.getValue().getValue());
            }).getValue().getValue());
        }
    }
}
