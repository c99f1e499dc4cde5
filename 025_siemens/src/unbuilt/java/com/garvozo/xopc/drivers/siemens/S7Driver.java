/*
 * Implements an abstract socket driver that connects to an S7 controller over TPKT/COTP framing,
 * then turns OPC UA reads and writes into S7 requests and matches replies back to them.
 * createConnectRequest queues a COTP connect followed by PDU-size negotiation and sets cotpStage.
 * The base driver then calls getRequestKey on each reply, which parses the first reply as a COTP
 * connect response and every later one as an S7 message keyed by its sequence number. Reads and
 * writes go through optimizeRead/optimizeWrite, which attach parsed addresses and group items, and
 * then through createReadRequest/createWriteRequest, which build the requests. buildNode publishes
 * address-space nodes, and shutdown removes them.
 */
package com.garvozo.xopc.drivers.siemens;

import com.google.common.collect.Lists;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.LegacyDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.server.DriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.xopc.driver.api.AbstractSocketDriver;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.driver.util.BrowseNodeToAddressString;
import com.garvozo.xopc.driver.util.OldByteUtilities;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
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
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jetbrains.annotations.NotNull;

public abstract class S7Driver extends AbstractSocketDriver {
    private static final String ROOT_FOLDER_NAME = "DataBlocks";

    /**
     * These readers are static, so every driver instance shares them.
     */
    private static final TPKTReader tpktReader = new TPKTReader();
    private static final COTPConnectResponseReader cotpConnectResponseReader = new COTPConnectResponseReader();
    private static final S7HeaderReader s7HeaderReader = new S7HeaderReader();

    /**
     * Stack for ordinary S7 traffic: the payload is wrapped in COTP data and TPKT. Used by
     * readKeyFromS7Message.
     */
    private final LinkedList<ProtocolLayer> s7Layers = new LinkedList<>();
    private final ProtocolStack s7Stack;

    /**
     * Stack for the connect handshake, with only a TPKT layer, because the connect response is
     * parsed directly as a COTP connect response rather than as COTP data.
     */
    private final LinkedList<ProtocolLayer> connectLayers;
    private final ProtocolStack connectStack;

    /**
     * One sequence is shared by all four request factories, so every request draws from the same
     * counter. readKeyFromS7Message matches replies on that number.
     */
    private final Sequence<Short> sequence;
    /**
     * Browse nodes keyed by address string; both createBrowseRequest and buildNode look up here
     * first. Plain HashMap.
     */
    private final Map<String, BrowseNode> nodes;
    /**
     * Records every node this driver adds to the node manager, so shutdown can remove exactly
     * those. Concurrent, because buildNode and shutdown may run on different threads.
     */
    private final Map<NodeId, UaNode> uaNodeMap;

    /**
     * Mutable holder rather than a short, so the same object handed to the PDU negotiation factory
     * and read by getPduSize always shows the currently stored value.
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
     * Replaced on every createConnectRequest. connectDoneNotifier compares incoming completions
     * against these by identity.
     */
    private volatile ConnectRequest currentConnectRequest;
    private volatile NegotiatePDURequest currentNegotiatePDURequest;

    /**
     * True means the next reply must be treated as the COTP connect response. getRequestKey clears
     * it after one message, and createConnectRequest sets it again.
     */
    private volatile boolean cotpStage;

    private final S7DriverSettings settings;

    protected S7Driver(DriverContext driverContext, S7DriverSettings settings) {
        super(
            driverContext,
            settings.getHostname(),
            settings.getPort(),
            settings.getLocalAddress(),
            settings.getTimeout()
        );

        s7Layers.add(new COTPDataLayer());
        s7Layers.add(new TPKTLayer());

        s7Stack = new ProtocolStack(s7Layers);

        connectLayers = new LinkedList<>();
        connectLayers.add(new TPKTLayer());

        connectStack = new ProtocolStack(connectLayers);

        sequence = new ShortSequence();
        nodes = new HashMap<>();
        uaNodeMap = new ConcurrentHashMap<>();

        pduSize = new S7Driver.PduSizeContainer();

        cotpStage = true;

        this.settings = settings;

        // The container's default of 240 is overwritten here with the configured PDU size,
        // narrowed to a short.
        pduSize.set((short) settings.getPDUSize());

        this.logFactory = new S7LogFactory(log);
        this.readOptimizer = new S7ReadOptimizer(this);
        this.writeOptimizer = new S7WriteOptimizer(this);

        // All factories send through this driver's channel via this method reference.
        ChannelWriter channelWriter = this::writeToChannel;

        CommunicationCallback communicationCallback = new CommunicationCallback() {
            // Counts consecutive communication timeouts for this driver instance; reset on any
            // success or while not connected.
            private final AtomicInteger timeouts = new AtomicInteger();

            @Override
            public void notifyCommunicationTimeout() {
                // Timeouts during connecting or disconnected states must not build up toward a
                // reconnect, so the count is cleared and ignored.
                if (getDriverState() != DriverState.Connected) {
                    timeouts.set(0);
                    return;
                }

                // Reconnects on the fourth consecutive timeout (the count goes 1, 2, 3, then 4 >
                // 3), and only if the setting allows it. The count is reset first so the next
                // cycle starts from zero.
                if (timeouts.incrementAndGet() > 3 && settings.isReconnectAfterConsecutiveTimeouts()) {
                    timeouts.set(0);

                    reconnect();
                }
            }

            @Override
            public void notifyCommunicationSuccess() {
                timeouts.set(0);
            }
        };

        ConnectDoneNotifier connectDoneNotifier = (request, success) -> {
            // Only the request objects from the latest createConnectRequest may change connection
            // state. A completion from an earlier, replaced attempt arriving late is just logged,
            // so it cannot mark a newer attempt as succeeded or failed.
            if (request == currentConnectRequest || request == currentNegotiatePDURequest){
                log.debug(String.format("notifyConnectDone() success=%s from current request: %s.", success, request));

                if (success) {
                    notifyConnectSucceeded();
                } else {
                    notifyConnectFailed(
                        new Exception(String.format(
                            "Connect request '%s' failed.",
                            request.getClass().getSimpleName())
                        )
                    );
                }
            } else {
                log.debug(String.format("notifyConnectDone() success=%s from previous request: %s", success, request));
            }
        };

        //assemble local tsap
        int slotNumber = settings.getCPUSlotNumber();
        // Worked example of the packing below: slot 3, rack 1 gives 3 | (1 << 5) = 3 | 32 = 35
        // (0x23). Slot 33 would be masked to 1, so values outside the ranges wrap silently.
        int rackNumber = settings.getRackNumber();
        // slot occupies the lower 5 bits ( mask 0b00011111 )
        // rack occupies the next 3 bits ( mask 0b00000111 )
        byte rackAndSlot = (byte) (((slotNumber & 0x1F) | (rackNumber & 0x07) << 5));

        // The packed rack/slot byte goes only to the connect request, which carries it as the
        // remote address for the handshake.
        this.connectRequestFactory = new ConnectRequestFactory(
            channelWriter,
            connectDoneNotifier,
            rackAndSlot,
            sequence,
            getTimeout(),
            logFactory);
        // This factory receives pduSize as the shared container, which lets the negotiation work
        // with the same value getPduSize returns.
        this.negotiatePDURequestFactory = new NegotiatePDURequestFactory(
            channelWriter,
            connectDoneNotifier,
            pduSize,
            sequence,
            getTimeout(),
            logFactory);
        // Only read requests get the communication callback, so only read timeouts and successes
        // drive the reconnect counter above.
        this.readRequestFactory = new ReadRequestFactory(
            channelWriter,
            communicationCallback,
            sequence,
            getTimeout(),
            logFactory);
        // Write requests get neither callback, so write timeouts do not count toward a reconnect.
        this.writeRequestFactory = new WriteRequestFactory(
            channelWriter,
            sequence,
            getTimeout(),
            logFactory);

        //Set up Legacy Diagnostics AddressSpace
        // Get the DriverAdapter created to represent this specific driver instance
        DriverAdapter driverAdapter = DriverAdapter.INSTANCES.get(getName());

        // The adapter is looked up by driver name and dereferenced at once, so one must already be
        // registered under getName() before this constructor runs. The anonymous subclass reads
        // settings and driver state live on each call rather than copying them.
        this.legacyDiagnosticsAddressSpace = new LegacyDiagnosticsAddressSpace(
            driverContext.getNodeContext().getServer(),
            driverAdapter,
            driverAdapter.getDeviceContext()
        ) {
            @NotNull
            @Override
            protected String getHostname() {
                return settings.getHostname();
            }

            @NotNull
            @Override
            protected int getPort() {
                return settings.getPort();
            }

            @NotNull
            @Override
            protected String getState() {
                return getDriverState().toString();
            }

            @NotNull
            @Override
            protected String getStatus() {
                return S7Driver.this.getDriverStatus();
            }

            @Override
            protected boolean getConnected() {
                return S7Driver.this.getDriverState() == DriverState.Connected;
            }
        };
        // Both diagnostics spaces are started in the constructor and stopped in shutdown, so their
        // lifetime matches the driver's.
        legacyDiagnosticsAddressSpace.startup();

        this.samplingDiagnosticsAddressSpace =
            new SamplingDiagnosticsAddressSpace(
                driverContext.getNodeContext().getServer(),
                driverAdapter,
                driverAdapter.getDeviceContext()
            );
        samplingDiagnosticsAddressSpace.startup();
    }

    /**
     * Returns whatever value is currently held in the shared container: the configured size unless
     * something has stored another through it.
     */
    public short getPduSize() {
        return this.pduSize.get();
    }

    /**
     * Base shutdown runs first, then diagnostics are stopped, then every node recorded in
     * uaNodeMap is removed from the node manager.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        legacyDiagnosticsAddressSpace.shutdown();
        samplingDiagnosticsAddressSpace.shutdown();

        for (UaNode node : uaNodeMap.values()) {
            nodeManager.removeNode(node);
        }
    }

    /**
     * Builds a two-step sequence: the COTP connect, then PDU negotiation. Storing both in the
     * volatile fields before returning lets connectDoneNotifier recognise them as current.
     */
    protected com.garvozo.xopc.driver.api.requests.Request<byte[]> createConnectRequest() {
        List<com.garvozo.xopc.driver.api.requests.Request<byte[]>> requests = new ArrayList<>();

        currentConnectRequest = connectRequestFactory.get();
        requests.add(currentConnectRequest);

        currentNegotiatePDURequest = negotiatePDURequestFactory.get();
        requests.add(currentNegotiatePDURequest);

        // Resetting cotpStage here makes getRequestKey parse the next reply as the COTP connect
        // response, not as an S7 message.
        cotpStage = true;

        return new RequestSequence<>(requests);
    }

    /**
     * Reads the total message length from the TPKT header at the buffer's front, so the base
     * driver can frame incoming bytes. Returns -1 when the header cannot be read.
     */
    protected int messageLength(ByteBuffer buffer) {
        try {
            int packetLength = tpktReader.read(buffer).getMessageLength();

            if (log.isTraceEnabled()) {
                log.trace(String.format("Found message of length %s in buffer: %s",
                    packetLength,
                    OldByteUtilities.toString(buffer)));
            }

            return packetLength;
        } catch (ReadException e) {
            log.error("Error reading message length.", e);

            return -1;
        }
    }

    /**
     * Answers the browse at once from the nodes map: an empty or null starting address means the
     * root folder, and the children's addresses are passed to browseDone.
     */
    protected com.garvozo.xopc.driver.api.requests.Request<byte[]> createBrowseRequest(BrowseOperation browseOp) {
        String address = browseOp.getStartingAddress();
        BrowseNode node;
        if (address != null && !address.isEmpty()) {
            node = nodes.get(address);
        } else {
            node = nodes.get(ROOT_FOLDER_NAME);
        }

        List<BrowseNode> results = new ArrayList<>();
        Iterator<BrowseNode> iter = node.getChildren();
        while (iter.hasNext()) {
            results.add(iter.next());
        }

        browseOp.browseDone(StatusCode.GOOD, Lists.transform(results, new BrowseNodeToAddressString()), currentGuid());

        // No request goes on the wire, because the result was already delivered through browseDone
        // above.
        return null;
    }

    /**
     * Relies on optimizeRead having set each item's address object, since the optimizer works from
     * those parsed addresses.
     */
    protected com.garvozo.xopc.driver.api.requests.Request<byte[]> createReadRequest(List<? extends ReadItem> items) {
        List<ReadAddressBlock> addressBlocks = readOptimizer.getAddressBlocks((List<ReadItem>) items);

        // A missing block list is logged and replaced by an empty one, so a request is still built
        // and the call does not fail here.
        if (addressBlocks == null) {
            log.error(String.format("No optimized AddressBlock list found for items: %s", items));

            addressBlocks = new ArrayList<>();
        }

        return readRequestFactory.get(addressBlocks);
    }

    /**
     * As with reads, the address objects must already be set by optimizeWrite. Value blocks are
     * built from the items in their given order, separately from the optimizer's address blocks.
     */
    protected com.garvozo.xopc.driver.api.requests.Request<byte[]> createWriteRequest(List<? extends WriteItem> items) {
        List<WriteAddressBlock> addressBlocks = writeOptimizer.getAddressBlocks((List<WriteItem>) items);

        if (addressBlocks == null) {
            log.error(String.format("No optimized AddressBlock list found for items: %s", items));

            addressBlocks = new ArrayList<>();
        }

        List<ValueBlock> valueBlocks = buildValueBlocks(items);

        return writeRequestFactory.get(addressBlocks, valueBlocks);
    }

    /**
     * Makes one value block per item, in item order; the cast requires each item's address object
     * to be an S7Address.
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

    /**
     * The base driver uses the returned key to pair a reply with its pending request. On a parse
     * failure it returns -1, which is logged.
     */
    @Override
    protected Object getRequestKey(byte[] message) {
        if (log.isTraceEnabled()) {
            log.trace(String.format("Getting request key for message: %s", ByteBufUtil.hexDump(message)));
        }

        try {
            // The flag is cleared before parsing, so even a connect reply that fails to parse
            // moves later messages onto the S7 path.
            if (cotpStage) {
                cotpStage = false;

                return readKeyFromCOTPMessage(message);
            } else {
                return readKeyFromS7Message(message);
            }
        } catch (ReadException e) {
            log.error("Error getting request key.", e);

            return -1;
        }
    }

    /**
     * Peels the TPKT layer, then reads the COTP connect response; its destination reference serves
     * as the key for the pending connect request.
     */
    private Object readKeyFromCOTPMessage(byte[] message) throws ReadException {
        RxPacket packet = connectStack.receive(message);

        COTPConnectResponse response = cotpConnectResponseReader.read(packet.dataBuffer());

        Object key = response.getDestinationReference();

        if (log.isTraceEnabled()) {
            log.trace(String.format(
                "Returning key \"%s\" from COTPConnectResponse: %s", key, ByteBufUtil.hexDump(message)));
        }

        return key;
    }

    /**
     * Peels the TPKT and COTP data layers, then reads the S7 header; its sequence number is the
     * key, matching the number drawn from the shared sequence when the request was built.
     */
    private Object readKeyFromS7Message(byte[] message) throws ReadException {
        RxPacket packet = s7Stack.receive(message);

        S7Header header = s7HeaderReader.read(packet.dataBuffer());

        Object key = header.getSequence();

        if (log.isTraceEnabled()) {
            log.trace(String.format("Returning key \"%s\" from S7Header: %s", key, ByteBufUtil.hexDump(message)));
        }

        return key;
    }

    /**
     * Both browse flags are false, although createBrowseRequest can still answer from the nodes
     * map.
     */
    protected boolean isBrowsingSupported() {
        return false;
    }

    protected boolean isOfflineBrowsingSupported() {
        return false;
    }

    /**
     * Parses each item's address string into an S7Address first, so the optimizer and
     * createReadRequest can use the parsed form, then copies the optimizer's groups into a new
     * list.
     */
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
            // On any optimizer exception, every item in the batch is marked BAD and the empty list
            // is returned, so no read request is made for that batch.
            log.error("Error optimizing read items.", e);

            for (ReadItem item : items) {
                item.setValue(new DataValue(StatusCode.BAD));
            }
        }

        return optimized;
    }

    /**
     * Same flow as optimizeRead: parse addresses onto the items, group them with the write
     * optimizer, and on any exception mark every item's write status BAD and return no groups.
     */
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
            log.error("Error optimizing write items.", e);

            for (WriteItem item : items) {
                item.setWriteStatus(StatusCode.BAD);
            }
        }

        return optimized;
    }

    /** Creates and assigns a Node to the address space of type depending on the BrowseNode type or address at the given address.
     * @param address the address to be built to a node
     * @param nodeId the nodeId to be assigned to the node at the address
     * @throws AddressNotFoundException if the address is not found in the list of browse nodes and is not a valid address
     */
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {
        // Known browse addresses take their node type from the BrowseNode; any other address must
        // parse as an S7Address and becomes a read-write variable named by the parsed address's
        // string form. Every node added is also recorded in uaNodeMap for removal at shutdown.
        if (nodes.containsKey(address)) {
            BrowseNode node = nodes.get(address);

            switch (node.getBrowseNodeType()) {
                case Folder:
                    // Build and add folder node to nodes of node manager
                    UaNode uaNode = new UaFolderNode(
                        nodeContext,
                        nodeId,
                        new QualifiedName(1, node.getDisplayName()),
                        LocalizedText.english(node.getDisplayName()));
                    nodeManager.addNode(uaNode);
                    uaNodeMap.put(uaNode.getNodeId(), uaNode);

                    break;
                case Variable:
                    S7Address addr = S7Address.fromString(address);

                    // If a Variable browse node's address does not parse, nothing is added and no
                    // exception is thrown, unlike the unknown-address path below.
                    if (addr != null) {
                        uaNode = UaVariableNode
                            .builder(nodeContext)
                            .setNodeId(nodeId)
                            .setBrowseName(new QualifiedName(1, node.getBrowseName()))
                            .setDisplayName(new LocalizedText(node.getDisplayName()))
                            .setAccessLevel(AccessLevel.READ_WRITE)
                            .setUserAccessLevel(AccessLevel.READ_WRITE)
                            .setDataType(addr.getDataType().getNodeId())
                            .setTypeDefinition(Identifiers.BaseDataVariableType)
                            .build();

                        nodeManager.addNode(uaNode);
                        uaNodeMap.put(uaNode.getNodeId(), uaNode);
                    }

                    break;
                default:
                    break;
            }
        } else {
            S7Address addr = S7Address.fromString(address);
            if (addr == null) {
                throw new AddressNotFoundException(String.format("%s is not a valid address.", address));
            }

            UaNode uaNode = UaVariableNode
                .builder(nodeContext)
                .setNodeId(nodeId)
                .setBrowseName(new QualifiedName(1, addr.toString()))
                .setDisplayName(new LocalizedText(addr.toString()))
                .setAccessLevel(AccessLevel.READ_WRITE)
                .setUserAccessLevel(AccessLevel.READ_WRITE)
                .setDataType(addr.getDataType().getNodeId())
                .setTypeDefinition(Identifiers.BaseDataVariableType)
                .build();

            nodeManager.addNode(uaNode);
            uaNodeMap.put(uaNode.getNodeId(), uaNode);
        }
    }

    /**
     * Never empty: both getters wrap the diagnostics space's objects with Optional.of.
     */
    protected Optional<SamplingDiagnosticsBus> getDiagnosticsBus() {
        return Optional.of(samplingDiagnosticsAddressSpace.getDiagnosticsBus());
    }

    public Optional<SamplingMetrics> getSamplingMetrics() {
        return Optional.of(samplingDiagnosticsAddressSpace.getSamplingMetrics());
    }

    /**
     * Default of 240 applies only until the constructor stores the configured size.
     */
    private static class PduSizeContainer implements MutableContainer<Short> {
        private short pduSize = 240;

        @Override
        public Short get() {
            return pduSize;
        }

        @Override
        public void set(Short t) {
            pduSize = t;
        }
    }
}
