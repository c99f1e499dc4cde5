/*
 * Drives a socket connection to an S7 controller and turns OPC UA reads, writes and browses into
 * framed S7 requests. Connecting sends a COTP connect request and then a PDU-size negotiation as
 * one sequence. The cotpStage flag makes the first reply be keyed by its COTP destination
 * reference, and every later reply by the sequence number in its S7 header. Reads and writes have
 * their addresses parsed, are grouped by the read and write optimizers, and are turned into
 * requests by factories that share one sequence and one PDU size container. Browsing and node
 * building use an in-memory tree parsed from the device's AWL resource files, and diagnostics
 * address spaces are started in the constructor and stopped in shutdown.
 */
package com.garvozo.xopc.drivers.siemens;

import com.google.common.collect.Lists;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.LegacyDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.xopc.driver.api.AbstractSocketDriver;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.browsing.FolderNode;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.driver.util.BrowseNodeToAddressString;
import com.garvozo.xopc.driver.util.OldByteUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.awl.AWL;
import com.garvozo.xopc.drivers.siemens.awl.parser.AWLParser;
import com.garvozo.xopc.drivers.siemens.configuration.settings.S7DriverSettings;
import com.garvozo.xopc.drivers.siemens.factories.ConnectRequestFactory;
import com.garvozo.xopc.drivers.siemens.factories.NegotiatePDURequestFactory;
import com.garvozo.xopc.drivers.siemens.factories.ReadRequestFactory;
import com.garvozo.xopc.drivers.siemens.factories.S7LogFactory;
import com.garvozo.xopc.drivers.siemens.factories.ValueBlockFactory;
import com.garvozo.xopc.drivers.siemens.factories.WriteRequestFactory;
import com.garvozo.xopc.drivers.siemens.optimizer.S7ReadOptimizer;
import com.garvozo.xopc.drivers.siemens.optimizer.S7WriteOptimizer;
import com.garvozo.xopc.drivers.siemens.protocols.COTPDataLayer;
import com.garvozo.xopc.drivers.siemens.protocols.ProtocolLayer;
import com.garvozo.xopc.drivers.siemens.protocols.ProtocolStack;
import com.garvozo.xopc.drivers.siemens.protocols.RxPacket;
import com.garvozo.xopc.drivers.siemens.protocols.TPKTLayer;
import com.garvozo.xopc.drivers.siemens.requests.ChannelWriter;
import com.garvozo.xopc.drivers.siemens.requests.ConnectDoneNotifier;
import com.garvozo.xopc.drivers.siemens.requests.ConnectRequest;
import com.garvozo.xopc.drivers.siemens.requests.NegotiatePDURequest;
import com.garvozo.xopc.drivers.siemens.structs.COTPConnectResponse;
import com.garvozo.xopc.drivers.siemens.structs.ReadAddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.S7Header;
import com.garvozo.xopc.drivers.siemens.structs.ValueBlock;
import com.garvozo.xopc.drivers.siemens.structs.WriteAddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.readers.COTPConnectResponseReader;
import com.garvozo.xopc.drivers.siemens.structs.readers.S7HeaderReader;
import com.garvozo.xopc.drivers.siemens.structs.readers.TPKTReader;
import com.garvozo.xopc.drivers.siemens.util.CommunicationCallback;
import com.garvozo.xopc.drivers.siemens.util.MutableContainer;
import com.garvozo.xopc.drivers.siemens.util.ReadException;
import com.garvozo.xopc.drivers.siemens.util.RequestSequence;
import com.garvozo.xopc.drivers.siemens.util.Sequence;
import com.garvozo.xopc.drivers.siemens.util.ShortSequence;

import io.netty.buffer.ByteBufUtil;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.NonNull;

public abstract class S7Driver extends AbstractSocketDriver {
    /**
     * Key of the root folder in the nodes map and the node a browse starts from when no address is
     * given.
     */
    private static final String ROOT_FOLDER_NAME = "DataBlocks";

    /**
     * Static readers, so every driver instance shares the same three reader objects.
     */
    private static final TPKTReader tpktReader = new TPKTReader();
    private static final COTPConnectResponseReader cotpConnectResponseReader = new COTPConnectResponseReader();
    private static final S7HeaderReader s7HeaderReader = new S7HeaderReader();

    /**
     * Layers for all traffic after the connect reply, with the COTP data layer listed before the
     * TPKT layer.
     */
    private final LinkedList<ProtocolLayer> s7Layers = new LinkedList<>();
    private final ProtocolStack s7Stack;

    /**
     * Holds only a TPKT layer, because the COTP connect reply is parsed directly by
     * cotpConnectResponseReader instead of by a COTP data layer.
     */
    private final LinkedList<ProtocolLayer> connectLayers;
    private final ProtocolStack connectStack;

    /**
     * One sequence is shared by all four request factories, so the S7 header sequence read back in
     * readKeyFromS7Message can match the request that used it.
     */
    private final Sequence<Short> sequence;

    /**
     * Maps an address string to its browse node. The root folder and the AWL-derived nodes are
     * added only in the constructor.
     */
    private final Map<String, BrowseNode> nodes;
    /**
     * Records each UA node added by buildNode so that shutdown can remove all of them from the
     * node manager.
     */
    private final Map<NodeId, UaNode> uaNodeMap;
    /**
     * Shared with the negotiate factory. It starts at the configured PDU size, and getPduSize
     * reads it back.
     */
    private MutableContainer<Short> pduSize;

    private final LegacyDiagnosticsAddressSpace legacyDiagnosticsAddressSpace;
    private final SamplingDiagnosticsAddressSpace samplingDiagnosticsAddressSpace;

    private S7LogFactory logFactory;

    private S7ReadOptimizer readOptimizer;
    private S7WriteOptimizer writeOptimizer;

    private ConnectRequestFactory connectRequestFactory;
    private NegotiatePDURequestFactory negotiatePDURequestFactory;
    private ReadRequestFactory readRequestFactory;
    private WriteRequestFactory writeRequestFactory;

    /**
     * These are the requests from the latest createConnectRequest call, and the notifier compares
     * against them by identity. They are volatile because they are set and read from different
     * paths.
     */
    private volatile ConnectRequest currentConnectRequest;
    private volatile NegotiatePDURequest currentNegotiatePDURequest;
    /**
     * True from createConnectRequest until the next call to getRequestKey, so that exactly one
     * incoming message is parsed as a COTP connect reply.
     */
    private volatile boolean cotpStage;
    private final S7DriverSettings settings;

    protected S7Driver(DriverContext driverContext, S7DriverSettings settings) {
        super(driverContext,
                settings.getHostname(),
                settings.getPort(),
                settings.getLocalAddress(),
                settings.getTimeout());

        s7Layers.add(new COTPDataLayer());
        s7Layers.add(new TPKTLayer());
        this.s7Stack = new ProtocolStack(s7Layers);

        connectLayers = new LinkedList<>();
        connectLayers.add(new TPKTLayer());
        this.connectStack = new ProtocolStack(connectLayers);

        this.sequence = new ShortSequence();
        this.nodes = new HashMap<>();
        this.uaNodeMap = new ConcurrentHashMap<>();
        this.pduSize = new PduSizeContainer();
        this.cotpStage = true;

        this.settings = settings;

        // Replaces the container's 240 default with the configured size, cast to short.
        pduSize.set((short) settings.getPDUSize());

        logFactory = new S7LogFactory(this.log);

        readOptimizer = new S7ReadOptimizer(this);
        writeOptimizer = new S7WriteOptimizer(this);

        // All factories send bytes through the base class's writeToChannel.
        ChannelWriter channelWriter = this::writeToChannel;

        // Counts consecutive read timeouts per driver so that a run of them can force a reconnect.
        CommunicationCallback communicationCallback = new CommunicationCallback() {
            private final AtomicInteger timeouts = new AtomicInteger();

            @Override
            public void notifyCommunicationTimeout() {
                // Timeouts that happen while not Connected are not counted, and they clear the
                // count so a reconnect starts fresh.
                if (S7Driver.this.getDriverState() != DriverState.Connected) {
                    this.timeouts.set(0);
                    return;
                }

                // The fourth consecutive timeout (count 4 > 3) reconnects, but only if the setting
                // is on. With it off, the count keeps rising until a success resets it.
                if (this.timeouts.incrementAndGet() > 3 && settings.isReconnectAfterConsecutiveTimeouts()) {
                    this.timeouts.set(0);
                    S7Driver.this.reconnect();
                }
            }

            @Override
            public void notifyCommunicationSuccess() {
                this.timeouts.set(0);
            }
        };

        // Shared by the connect and negotiate factories, which report each request's outcome here.
        ConnectDoneNotifier connectDoneNotifier = (request, success) -> {
            // Results from requests of an earlier connect attempt are logged and dropped, so they
            // cannot succeed or fail the current attempt.
            if (request != S7Driver.this.currentConnectRequest && request != S7Driver.this.currentNegotiatePDURequest) {
                log.debug(
                        String.format("notifyConnectDone() success=%s from previous request: %s", success, request));
                return;
            }

            log.debug(String.format("notifyConnectDone() success=%s from current request: %s.", success, request));

            // Either request reporting failure fails the connect, and the exception names that
            // request's class.
            if (success) {
                this.notifyConnectSucceeded();
            } else {
                this.notifyConnectFailed(
                        new Exception(String.format("Connect request '%s' failed.",
                                request.getClass().getSimpleName())));
            }
        };

        int slotNumber = settings.getCPUSlotNumber();
        int rackNumber = settings.getRackNumber();

        // Slot in the low 5 bits, rack in the upper 3 bits
        byte rackAndSlot = (byte) ((slotNumber & 0x1f) | ((rackNumber & 0x07) << 5));

        connectRequestFactory = new ConnectRequestFactory(channelWriter,
                connectDoneNotifier,
                rackAndSlot,
                sequence,
                this.getTimeout(),
                logFactory);

        negotiatePDURequestFactory = new NegotiatePDURequestFactory(channelWriter,
                connectDoneNotifier,
                pduSize,
                sequence,
                this.getTimeout(),
                logFactory);

        // The read factory is the only one given the timeout callback, so read traffic is what
        // drives the reconnect counter.
        readRequestFactory = new ReadRequestFactory(channelWriter,
                communicationCallback,
                sequence,
                this.getTimeout(),
                logFactory);

        writeRequestFactory = new WriteRequestFactory(channelWriter,
                sequence,
                this.getTimeout(),
                logFactory);

        // The adapter is looked up by this driver's name and supplies the device context and
        // resource files used below.
        LegacyDriverAdapter<?> legacyDriverAdapter = (LegacyDriverAdapter<?>) LegacyDriverAdapter.INSTANCES.get(
                this.getName());

        // The root is stored before any AWL file is parsed, so a browse from the root still works
        // when there are no AWL files or all of them fail.
        FolderNode rootFolder = new FolderNode(ROOT_FOLDER_NAME);
        nodes.put(ROOT_FOLDER_NAME, rootFolder);
        // Each resource file whose name ends in .awl, in any letter case, is parsed, and
        // AWLProcessor adds its folders and variables under the root and into nodes. A file that
        // fails is logged and skipped, and the remaining files are still processed.
        legacyDriverAdapter.getDeviceContext().getDecodedResource().resource().getData().forEach((name, data) -> {
            if (name.toLowerCase().endsWith(".awl")) {
                try {
                    AWL awl = (AWL) new AWLParser(new StringReader(data.getBytesAsString())).parse().value;
                    new AWLProcessor(awl, rootFolder, nodes).process();
                } catch (Exception e) {
                    log.error(String.format("Error parsing AWL file '%s'.", name), e);
                }
            }
        });

        // The overrides read the driver's live settings, state and status each time they are
        // called, so the diagnostics follow connection changes.
        legacyDiagnosticsAddressSpace = new LegacyDiagnosticsAddressSpace(driverContext.getNodeContext()
                .getServer(),
                (AddressSpaceComposite) legacyDriverAdapter,
                legacyDriverAdapter.getDeviceContext()) {
            @Override
            protected @NonNull String getHostname() {
                return S7Driver.this.settings.getHostname();
            }

            @Override
            protected int getPort() {
                return S7Driver.this.settings.getPort();
            }

            @Override
            protected @NonNull String getState() {
                return S7Driver.this.getDriverState()
                        .toString();
            }

            @Override
            protected @NonNull String getStatus() {
                return S7Driver.this.getDriverStatus();
            }

            @Override
            protected boolean getConnected() {
                return S7Driver.this.getDriverState() == DriverState.Connected;
            }
        };

        // Both diagnostics address spaces are started here in the constructor and are stopped in
        // shutdown.
        legacyDiagnosticsAddressSpace.startup();

        samplingDiagnosticsAddressSpace = new SamplingDiagnosticsAddressSpace((OpcUaServer) driverContext.getNodeContext()
                .getServer(),
                (AddressSpaceComposite) legacyDriverAdapter,
                (DeviceContext) legacyDriverAdapter.getDeviceContext()
        );
        samplingDiagnosticsAddressSpace.startup();
    }

    /**
     * Returns whatever the shared container holds, which starts as the configured PDU size.
     */
    public short getPduSize() {
        return this.pduSize.get();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        legacyDiagnosticsAddressSpace.shutdown();
        samplingDiagnosticsAddressSpace.shutdown();

        for (UaNode node : uaNodeMap.values()) {
            nodeManager.removeNode(node);
        }
    }

    @Override
    protected Request<byte[]> createConnectRequest() {
        List<Request<byte[]>> requests = new ArrayList<>();

        currentConnectRequest = connectRequestFactory.get();
        requests.add(currentConnectRequest);

        currentNegotiatePDURequest = negotiatePDURequestFactory.get();
        requests.add(currentNegotiatePDURequest);

        cotpStage = true;

        return new RequestSequence<>(requests);
    }

    @Override
    protected int messageLength(ByteBuffer buffer) {
        try {
            int packetLength = tpktReader.read(buffer).getMessageLength();

            log.tracex(() -> String.format("Found message of length %s in buffer: %s",
                    packetLength,
                    OldByteUtilities.toString(buffer)));

            return packetLength;
        } catch (ReadException e) {
            this.log.error("Error reading message length.", e);
            return -1;
        }
    }

    @Override
    protected Request<byte[]> createBrowseRequest(BrowseOperation browseOp) {
        String address = browseOp.getStartingAddress();

        BrowseNode node;

        // A null or empty starting address means the root folder.
        if (address == null || address.isEmpty()) {
            node = nodes.get(ROOT_FOLDER_NAME);
        } else {
            node = nodes.get(address);
        }

        List<BrowseNode> results = new ArrayList<>();

        Iterator<BrowseNode> iter = node.getChildren();

        while (iter.hasNext()) {
            results.add(iter.next());
        }

        // Lists.transform gives a lazy view that maps each child to its address string.
        browseOp.browseDone(StatusCode.GOOD, Lists.transform(results, new BrowseNodeToAddressString()), currentGuid());

        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Request<byte[]> createReadRequest(List<? extends ReadItem> items) {
        List<ReadAddressBlock> addressBlocks = readOptimizer.getAddressBlocks((List<ReadItem>) items);

        if (addressBlocks == null) {
            this.log.error(String.format("No optimized AddressBlock list found for items: %s", items));

            addressBlocks = new ArrayList<>();
        }

        return readRequestFactory.get(addressBlocks);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Request<byte[]> createWriteRequest(List<? extends WriteItem> items) {
        List<WriteAddressBlock> addressBlocks = writeOptimizer.getAddressBlocks((List<WriteItem>) items);

        if (addressBlocks == null) {
            this.log.error(String.format("No optimized AddressBlock list found for items: %s", items));

            addressBlocks = new ArrayList<>();
        }

        List<ValueBlock> valueBlocks = buildValueBlocks(items);

        return writeRequestFactory.get(addressBlocks, valueBlocks);
    }

    /**
     * Builds one value block per item, in item order. It relies on optimizeWrite having already
     * stored an S7Address on each item.
     */
    private List<ValueBlock> buildValueBlocks(List<? extends WriteItem> items) {
        List<ValueBlock> valueBlocks = new ArrayList<>();

        for (WriteItem item : items) {
            S7Address address = (S7Address) item.getAddressObject();

            Variant value = item.getWriteValue();

            valueBlocks.add(ValueBlockFactory.get(value, address));
        }

        return valueBlocks;
    }

    @Override
    protected Object getRequestKey(byte[] message) {
        log.tracex(() -> String.format("Getting request key for message: %s", ByteBufUtil.hexDump(message)));

        try {
            if (cotpStage) {
                cotpStage = false;

                return readKeyFromCOTPMessage(message);
            } else {
                return readKeyFromS7Message(message);
            }
        } catch (ReadException e) {
            this.log.error("Error getting request key.", e);
        }

        return -1;
    }

    /**
     * Strips the TPKT framing with connectStack, then reads the COTP connect response from the
     * remaining data.
     */
    private Object readKeyFromCOTPMessage(byte[] message) throws ReadException {
        RxPacket packet = connectStack.receive(message);
        ByteBuffer dataBuffer = packet.dataBuffer();

        COTPConnectResponse response = cotpConnectResponseReader.read(dataBuffer);
        Object key = response.getDestinationReference();

        log.tracex(() -> String.format("Returning key \"%s\" from COTPConnectResponse: %s",
                key,
                ByteBufUtil.hexDump(message)));

        return key;
    }

    /**
     * Strips the framing with s7Stack, then reads the S7 header whose sequence number matches the
     * one the request factories drew from the shared sequence.
     */
    private Object readKeyFromS7Message(byte[] message) throws ReadException {
        RxPacket packet = s7Stack.receive(message);

        ByteBuffer dataBuffer = packet.dataBuffer();

        S7Header header = s7HeaderReader.read(dataBuffer);
        Object key = header.getSequence();

        log.tracex(
                () -> String.format("Returning key \"%s\" from S7Header: %s", key, ByteBufUtil.hexDump(message)));

        return key;
    }

    @Override
    protected boolean isBrowsingSupported() {
        return true;
    }

    @Override
    protected boolean isOfflineBrowsingSupported() {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<List<? extends ReadItem>> optimizeRead(List<? extends ReadItem> items) {
        for (ReadItem item : items) {
            String address = item.getAddress();

            item.setAddressObject(S7Address.fromString(address));
        }

        List<List<? extends ReadItem>> optimized = new ArrayList<>();

        try {
            for (List<ReadItem> list : readOptimizer.optimizeReads((List<ReadItem>) items)) {
                optimized.add(list);
            }
        } catch (Exception e) {
            this.log.error("Error optimizing read items.", e);

            for (ReadItem item : items) {
                item.setValue(new DataValue(StatusCode.BAD));
            }
        }

        return optimized;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items) {
        for (WriteItem item : items) {
            String address = item.getAddress();

            item.setAddressObject(S7Address.fromString(address));
        }

        List<List<? extends WriteItem>> optimized = new ArrayList<>();

        try {
            for (List<WriteItem> list : writeOptimizer.optimizeWrites((List<WriteItem>) items)) {
                optimized.add(list);
            }
        } catch (Exception e) {
            this.log.error("Error optimizing write items.", e);

            for (WriteItem item : items) {
                item.setWriteStatus(StatusCode.BAD);
            }
        }

        return optimized;
    }

    @Override
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {
        if (nodes.containsKey(address)) {
            BrowseNode node = nodes.get(address);

            switch (node.getBrowseNodeType()) {
                case Folder:
                    UaNode uaNode = new UaFolderNode(this.nodeContext,
                            nodeId,
                            new QualifiedName(1, node.getDisplayName()),
                            LocalizedText.english(node.getDisplayName()));
                    this.nodeManager.addNode(uaNode);

                    this.uaNodeMap.put(uaNode.getNodeId(), uaNode);
                    break;
                case Variable:
                    // The variable's OPC UA data type comes from the parsed address, while its
                    // names come from the AWL browse node.
                    S7Address addr = S7Address.fromString(address);

                    if (addr != null) {
                        UaNode uaVariableNode = UaVariableNode.builder(this.nodeContext)
                                .setNodeId(nodeId)
                                .setBrowseName(new QualifiedName(1, node.getBrowseName()))
                                .setDisplayName(new LocalizedText(node.getDisplayName()))
                                .setAccessLevel(AccessLevel.READ_WRITE)
                                .setUserAccessLevel(AccessLevel.READ_WRITE)
                                .setDataType(addr.getDataType()
                                        .getNodeId())
                                .setTypeDefinition(NodeIds.BaseDataVariableType)
                                .build();

                        this.nodeManager.addNode(uaVariableNode);

                        this.uaNodeMap.put(uaVariableNode.getNodeId(), uaVariableNode);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Without an AWL entry, both the browse and display names are the address's own string
            // form.
            S7Address addr = S7Address.fromString(address);

            if (addr == null) {
                throw new AddressNotFoundException(String.format("%s is not a valid address.", address));
            } else {
                // Directly addressed variables get the same read-write access and base variable
                // type as AWL variables.
                UaNode uaVariableNode = UaVariableNode.builder(this.nodeContext)
                        .setNodeId(nodeId)
                        .setBrowseName(new QualifiedName(1, addr.toString()))
                        .setDisplayName(new LocalizedText(addr.toString()))
                        .setAccessLevel(AccessLevel.READ_WRITE)
                        .setUserAccessLevel(AccessLevel.READ_WRITE)
                        .setDataType(addr.getDataType()
                                .getNodeId())
                        .setTypeDefinition(NodeIds.BaseDataVariableType)
                        .build();

                nodeManager.addNode(uaVariableNode);

                uaNodeMap.put(uaVariableNode.getNodeId(), uaVariableNode);
            }
        }
    }


    @Override
    protected Optional<SamplingDiagnosticsBus> getDiagnosticsBus() {
        return Optional.of(samplingDiagnosticsAddressSpace.getDiagnosticsBus());
    }

    @Override
    public Optional<SamplingMetrics> getSamplingMetrics() {
        return Optional.of(samplingDiagnosticsAddressSpace.getSamplingMetrics());
    }

    /**
     * A plain mutable holder that starts at 240. The constructor overwrites that value with the
     * configured size, and the same container is read and written through the negotiate factory.
     */
    private static class PduSizeContainer implements MutableContainer<Short> {
        private short pduSize = 240;

        @Override
        public Short get() {
            return pduSize;
        }

        @Override
        public void set(Short t) {
            this.pduSize = t;
        }
    }
}
