package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.LegacyDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.server.DriverExtensionPointAdapter;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.testing.GatewayFixture;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A socket driver through the gateway, against a device on a local socket speaking frames
 * {@code [u16 frame length][u16 key][ASCII payload]}: it answers {@code HELLO} with {@code OK} and any other payload
 * with the payload in upper case, each answer in two writes.
 */
public class AbstractSocketDriverTest {

    public static final String HOOK = "com.garvozo.test.echo " + EchoHook.class.getName();

    @TempDir
    Path data;

    @Test
    void framesAnswersAndReconnectsAfterADrop() throws Exception {
        try (ServerSocket device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            List<Socket> peers = serveAll(device);
            GatewayFixture.modules(data, HOOK);
            GatewayFixture.device(data, "Echo", EchoExtensionPoint.TYPE_ID,
                "{\"port\": %d}".formatted(device.getLocalPort()), Map.of());

            try (GatewayFixture gateway = GatewayFixture.start(data)) {
                assertEquals("ABC", gateway.await(gateway.nodeId("Echo", "abc"),
                    v -> "ABC".equals(v.getValue().getValue())).getValue().getValue());

                for (Socket peer : peers) {
                    peer.close();
                }

                assertEquals("DEF", gateway.await(gateway.nodeId("Echo", "def"),
                    v -> "DEF".equals(v.getValue().getValue())).getValue().getValue());
            }
        }
    }

    /**
     * Accept and answer every connection to {@code device}, on new threads, until it closes.
     *
     * @return the connections accepted so far.
     */
    public static List<Socket> serveAll(ServerSocket device) {
        List<Socket> peers = new CopyOnWriteArrayList<>();
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket peer = device.accept();
                    peers.add(peer);
                    serve(peer);
                }
            } catch (IOException ignored) {
                // the device is closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return peers;
    }

    /**
     * Answer the frames read from {@code peer} on a new thread, until it closes.
     */
    static void serve(Socket peer) {
        Thread thread = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(peer.getInputStream());
                OutputStream out = peer.getOutputStream();
                while (true) {
                    int length = in.readUnsignedShort();
                    int key = in.readUnsignedShort();
                    byte[] payload = new byte[length - 4];
                    in.readFully(payload);
                    String text = new String(payload, StandardCharsets.US_ASCII);
                    byte[] answer = frame(key, "HELLO".equals(text) ? "OK" : text.toUpperCase()).array();
                    out.write(answer, 0, 3);
                    out.flush();
                    Thread.sleep(20);
                    out.write(answer, 3, answer.length - 3);
                    out.flush();
                }
            } catch (IOException | InterruptedException ignored) {
                // the connection is gone
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    static ByteBuffer frame(int key, String payload) {
        byte[] bytes = payload.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer buffer = ByteBuffer.allocate(4 + bytes.length);
        buffer.putShort((short) (4 + bytes.length)).putShort((short) key).put(bytes).flip();
        return buffer;
    }

    public record EchoConfig(int port) {}

    public static class EchoHook extends AbstractDeviceModuleHook {
        @Override
        protected List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
            return List.of(new EchoExtensionPoint());
        }
    }

    public static class EchoExtensionPoint extends DriverExtensionPointAdapter<EchoConfig> {
        public static final String TYPE_ID = "EchoDriver";

        EchoExtensionPoint() {
            super(TYPE_ID, "Echo.Name", "Echo.Description", EchoConfig.class);
        }

        @Override
        protected Driver createDriver(DriverContext context, DeviceProfileConfig profile, EchoConfig settings) {
            return new EchoDriver(context, settings.port());
        }
    }

    /**
     * Reads each address as one request; the value read is the device's answer. Has the shared diagnostics.
     */
    public static class EchoDriver extends AbstractSocketDriver {

        private final AtomicInteger keys = new AtomicInteger();
        private final LegacyDiagnosticsAddressSpace legacyDiagnostics;
        private final SamplingDiagnosticsAddressSpace samplingDiagnostics;

        EchoDriver(DriverContext driverContext, int port) {
            super(driverContext, "127.0.0.1", port, "", 2000);

            LegacyDriverAdapter<?> adapter = LegacyDriverAdapter.INSTANCES.get(getName());
            AddressSpaceComposite composite = adapter;

            legacyDiagnostics = new LegacyDiagnosticsAddressSpace(
                adapter.getDeviceContext().getServer(), composite, adapter.getDeviceContext()) {

                @Override
                protected String getHostname() {
                    return EchoDriver.this.getHostname();
                }

                @Override
                protected int getPort() {
                    return EchoDriver.this.getPort();
                }

                @Override
                protected String getState() {
                    return getDriverState().toString();
                }

                @Override
                protected String getStatus() {
                    return getDriverStatus();
                }

                @Override
                protected boolean getConnected() {
                    return getDriverState() == DriverState.Connected;
                }
            };
            legacyDiagnostics.startup();

            samplingDiagnostics = new SamplingDiagnosticsAddressSpace(
                adapter.getDeviceContext().getServer(), composite, adapter.getDeviceContext());
            samplingDiagnostics.startup();
        }

        @Override
        public void shutdown() {
            legacyDiagnostics.shutdown();
            samplingDiagnostics.shutdown();
            super.shutdown();
        }

        @Override
        protected Optional<SamplingDiagnosticsBus> getDiagnosticsBus() {
            return Optional.of(samplingDiagnostics.getDiagnosticsBus());
        }

        @Override
        protected Request<byte[]> createConnectRequest() {
            return new EchoRequest("HELLO") {
                @Override
                void answered(String answer) {
                    notifyConnectSucceeded();
                }

                @Override
                public void fail(FailureType type, DriverState state, Exception ex) {
                    notifyConnectFailed(ex);
                }
            };
        }

        @Override
        protected int messageLength(ByteBuffer buffer) {
            return buffer.remaining() >= 2 ? buffer.getShort() & 0xFFFF : 0;
        }

        @Override
        protected Object getRequestKey(byte[] message) {
            return ByteBuffer.wrap(message).getShort(2) & 0xFFFF;
        }

        @Override
        protected List<List<? extends ReadItem>> optimizeRead(List<? extends ReadItem> items) {
            return items.stream().<List<? extends ReadItem>>map(List::of).toList();
        }

        @Override
        protected Request<byte[]> createReadRequest(List<? extends ReadItem> items) {
            ReadItem item = items.get(0);
            return new EchoRequest(item.getAddress()) {
                @Override
                void answered(String answer) {
                    item.setValue(new DataValue(new Variant(answer)));
                }

                @Override
                public void fail(FailureType type, DriverState state, Exception ex) {
                    item.setValue(new DataValue(type.getStatusCode()));
                }
            };
        }

        @Override
        protected Request<byte[]> createWriteRequest(List<? extends WriteItem> items) {
            return null;
        }

        @Override
        protected Request<byte[]> createBrowseRequest(BrowseOperation browseOp) {
            return null;
        }

        @Override
        protected boolean isBrowsingSupported() {
            return false;
        }

        @Override
        protected boolean isOfflineBrowsingSupported() {
            return false;
        }

        @Override
        public void buildNode(String address, NodeId nodeId) {
            nodeManager.addNode(UaVariableNode.builder(nodeContext)
                .setNodeId(nodeId)
                .setBrowseName(new QualifiedName(nodeId.getNamespaceIndex(), address))
                .setDisplayName(LocalizedText.english(address))
                .setDataType(NodeIds.String)
                .setTypeDefinition(NodeIds.BaseDataVariableType)
                .build());
        }

        private abstract class EchoRequest implements Request<byte[]> {
            private final int key = keys.incrementAndGet() & 0x7FFF;
            private final String payload;

            EchoRequest(String payload) {
                this.payload = payload;
            }

            abstract void answered(String answer);

            @Override
            public boolean sendMessage() {
                return writeToChannel(frame(key, payload));
            }

            @Override
            public Object getKey() {
                return key;
            }

            @Override
            public ReceiveAction receiveMessage(byte[] message, Object key) {
                answered(new String(message, 4, message.length - 4, StandardCharsets.US_ASCII));
                return ReceiveAction.Done;
            }

            @Override
            public int getTimeout() {
                return EchoDriver.this.getTimeout();
            }

            @Override
            public boolean isRetryAllowed() {
                return false;
            }

            @Override
            public RequestPriority getPriority() {
                return RequestPriority.HIGH;
            }
        }
    }

}
