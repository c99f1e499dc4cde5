package com.garvozo.testing;

import com.garvozo.ignition.gateway.GatewayMain;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection;
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask;
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;

/**
 * Starts the gateway on a data folder with free ports, as {@code GatewayMain} does, and connects a Milo client to its
 * OPC UA server. Write the data folder first: {@link #modules}, {@link #device}.
 */
public final class GatewayFixture implements AutoCloseable {

    public static final String DEVICES_NAMESPACE_URI = "urn:garvozo:opcua:devices";

    private final GatewayMain.Gateway gateway;
    private final OpcUaClient client;
    private final HttpClient http = HttpClient.newHttpClient();

    private GatewayFixture(GatewayMain.Gateway gateway, OpcUaClient client) {
        this.gateway = gateway;
        this.client = client;
    }

    public static GatewayFixture start(Path dataFolder) throws Exception {
        Properties ports = new Properties();
        ports.setProperty("opcua.port", String.valueOf(freePort()));
        ports.setProperty("http.port", "0");
        GatewayMain.Gateway gateway = GatewayMain.start(dataFolder, ports);
        try {
            OpcUaClient client = OpcUaClient.create("opc.tcp://127.0.0.1:" + gateway.getOpcUaPort());
            client.connect();
            client.readNamespaceTable();
            return new GatewayFixture(gateway, client);
        } catch (Exception e) {
            gateway.close();
            throw e;
        }
    }

    /**
     * Write the data folder's modules.txt: the OPC UA module, then each {@code "moduleId hookClass"} (gateway scope)
     * or {@code "moduleId scope hookClass"}.
     */
    public static void modules(Path dataFolder, String... modules) throws IOException {
        StringBuilder lines = new StringBuilder("com.garvozo.opcua G com.garvozo.ignition.gateway.opcua.OpcUaModule\n");
        for (String module : modules) {
            String[] parts = module.split(" ");
            lines.append(parts.length == 2 ? parts[0] + " G " + parts[1] : module).append('\n');
        }
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("modules.txt"), lines);
    }

    /**
     * Write a device's resource folder: its config.json with {@code settingsJson}, and its data files.
     */
    public static void device(Path dataFolder, String name, String type, String settingsJson,
                              Map<String, String> files) throws IOException {
        Path folder = Files.createDirectories(dataFolder.resolve("devices").resolve(name));
        Files.writeString(folder.resolve("config.json"), """
            {"type": "%s", "profile": {"description": "", "enabled": true}, "settings": %s}
            """.formatted(type, settingsJson));
        for (Map.Entry<String, String> file : files.entrySet()) {
            Files.writeString(folder.resolve(file.getKey()), file.getValue());
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public GatewayMain.Gateway gateway() {
        return gateway;
    }

    public OpcUaClient client() {
        return client;
    }

    public NodeId nodeId(String device, String address) {
        int index = client.getNamespaceTable().getIndex(DEVICES_NAMESPACE_URI).intValue();
        return new NodeId(index, "[" + device + "]" + address);
    }

    public DataValue read(NodeId nodeId) throws Exception {
        return client.readValue(0, TimestampsToReturn.Both, nodeId);
    }

    public StatusCode write(NodeId nodeId, Variant value) throws Exception {
        return client.writeValues(List.of(nodeId), List.of(DataValue.valueOnly(value))).get(0);
    }

    /**
     * The browse names of the hierarchical children of a node.
     */
    public List<String> browse(NodeId nodeId) throws Exception {
        BrowseDescription description = new BrowseDescription(nodeId, BrowseDirection.Forward,
            NodeIds.HierarchicalReferences, true, uint(NodeClass.Object.getValue() | NodeClass.Variable.getValue()),
            uint(BrowseResultMask.All.getValue()));
        ReferenceDescription[] references = client.browse(description).getReferences();
        return references == null ? List.of() : java.util.Arrays.stream(references)
            .map(r -> r.getBrowseName().getName()).toList();
    }

    /**
     * Monitor a node: its values arrive in the returned queue.
     */
    public BlockingQueue<DataValue> subscribe(NodeId nodeId, double samplingInterval) throws Exception {
        BlockingQueue<DataValue> values = new LinkedBlockingQueue<>();
        OpcUaSubscription subscription = new OpcUaSubscription(client, samplingInterval);
        subscription.create();
        OpcUaMonitoredItem item = OpcUaMonitoredItem.newDataItem(nodeId);
        item.setSamplingInterval(samplingInterval);
        item.setDataValueListener((monitoredItem, value) -> values.add(value));
        subscription.addMonitoredItem(item);
        subscription.synchronizeMonitoredItems();
        return values;
    }

    /**
     * Read a node until its value passes {@code test}, for up to 30 seconds; the last value read.
     */
    public DataValue await(NodeId nodeId, Predicate<DataValue> test) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        DataValue value = read(nodeId);
        while (!test.test(value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            value = read(nodeId);
        }
        return value;
    }

    /**
     * An HTTP request to the gateway; {@code body} null for none.
     */
    public HttpResponse<String> http(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + gateway.getHttpPort() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .header("Content-Type", "application/json")
            .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() {
        try {
            client.disconnect();
        } catch (Exception ignored) {
            // the gateway goes anyway
        }
        gateway.close();
    }
}
