package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.xopc.driver.api.AbstractIODelegatingDriver;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverIODelegate;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.items.DriverItem;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.driver.api.tags.DriverTag;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.modbus2.address.ModbusAddress;
import com.garvozo.xopc.drivers.modbus2.address.ModbusTable;
import com.garvozo.xopc.drivers.modbus2.address.parser.ModbusAddressParser;
import com.garvozo.xopc.drivers.modbus2.configuration.map.DesignatorRange;
import com.garvozo.xopc.drivers.modbus2.configuration.map.ModbusRange;
import com.garvozo.xopc.drivers.modbus2.configuration.map.MutableModbusAddressMap;
import com.garvozo.xopc.drivers.modbus2.configuration.settings.ModbusDriverSettings;
import com.garvozo.xopc.drivers.modbus2.factories.ModbusTransportFactory;
import com.garvozo.xopc.drivers.modbus2.protocols.ApplicationData;
import com.garvozo.xopc.drivers.modbus2.protocols.ModbusTransport;
import com.garvozo.xopc.drivers.modbus2.protocols.TxPacket;
import com.garvozo.xopc.drivers.modbus2.requests.handlers.CoilAndDiscreteInputReadHandler;
import com.garvozo.xopc.drivers.modbus2.requests.optimizer.constraints.ModbusTableConstraint;
import com.garvozo.xopc.drivers.modbus2.requests.optimizer.constraints.UnitIdConstraint;
import com.garvozo.xopc.drivers.modbus2.requests.util.CommunicationCallback;
import com.garvozo.xopc.drivers.modbus2.requests.util.RequestOffsets;
import com.garvozo.xopc.drivers.modbus2.structs.ExceptionCode;
import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;
import com.garvozo.xopc.drivers.modbus2.structs.HasLength;
import com.garvozo.xopc.drivers.modbus2.structs.MaskWriteRegister;
import com.garvozo.xopc.drivers.modbus2.structs.ReadCoils;
import com.garvozo.xopc.drivers.modbus2.structs.ReadDiscreteInputs;
import com.garvozo.xopc.drivers.modbus2.structs.ReadHoldingRegisters;
import com.garvozo.xopc.drivers.modbus2.structs.ReadInputRegisters;
import com.garvozo.xopc.drivers.modbus2.structs.ReadRequest;
import com.garvozo.xopc.drivers.modbus2.structs.WriteMultipleCoils;
import com.garvozo.xopc.drivers.modbus2.structs.WriteMultipleRegisters;
import com.garvozo.xopc.drivers.modbus2.structs.WriteSingleCoil;
import com.garvozo.xopc.drivers.modbus2.structs.WriteSingleRegister;
import com.garvozo.xopc.drivers.modbus2.structs.readers.ReadCoilsResponseReader;
import com.garvozo.xopc.drivers.modbus2.structs.readers.ReadDiscreteInputsResponseReader;
import com.garvozo.xopc.drivers.modbus2.structs.readers.ReadHoldingRegistersResponseReader;
import com.garvozo.xopc.drivers.modbus2.structs.readers.ReadInputRegistersResponseReader;
import com.garvozo.xopc.drivers.modbus2.structs.writers.MaskWriteRegisterRequestWriter;
import com.garvozo.xopc.drivers.modbus2.structs.writers.ReadRequestWriter;
import com.garvozo.xopc.drivers.modbus2.structs.writers.WriteMultipleCoilsRequestWriter;
import com.garvozo.xopc.drivers.modbus2.structs.writers.WriteMultipleRegistersRequestWriter;
import com.garvozo.xopc.drivers.modbus2.structs.writers.WriteSingleCoilRequestWriter;
import com.garvozo.xopc.drivers.modbus2.structs.writers.WriteSingleRegisterRequestWriter;
import com.garvozo.xopc.drivers.modbus2.structs.writers.Writer;
import com.garvozo.xopc.drivers.modbus2.util.AddressResolver;
import com.garvozo.xopc.drivers.modbus2.util.ModbusAddressComparator;
import com.garvozo.xopc.drivers.modbus2.util.ModbusValueCodec;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.jspecify.annotations.Nullable;

/**
 * The Modbus driver engine, whatever the framing: resolves addresses (through the address map if there is one, else
 * as written), groups reads into requests within the per-table maximums, encodes and decodes values, writes with
 * FC 5/6/15/16/22, retries on the busy/gateway exception codes and reconnects after consecutive timeouts.
 * Subclasses give the transport (framing) and the connection.
 */
public abstract class AbstractModbusDriver extends AbstractIODelegatingDriver implements AddressResolver {

    static final int MAX_CONSECUTIVE_TIMEOUTS = 3;

    /**
     * Exception codes after which a request is sent again, up to the max retry count.
     */
    static final Set<ExceptionCode> RETRY_EXCEPTION_CODES = EnumSet.of(
        ExceptionCode.GatewayPathUnavailable,
        ExceptionCode.GatewayTargetDeviceFailToRespond,
        ExceptionCode.SlaveDeviceBusy,
        ExceptionCode.SlaveDeviceFailure
    );

    protected final ModbusDriverSettings settings;

    private final @Nullable MutableModbusAddressMap addressMap;
    private final Map<String, ModbusAddress> resolved = new ConcurrentHashMap<>();
    private final AtomicInteger consecutiveTimeouts = new AtomicInteger(0);

    private final CommunicationCallback communicationCallback = new CommunicationCallback() {
        @Override
        public void notifyCommunicationSuccess() {
            consecutiveTimeouts.set(0);
        }

        @Override
        public void notifyCommunicationTimeout() {
            int timeouts = consecutiveTimeouts.incrementAndGet();
            if (settings.isReconnectAfterConsecutiveTimeouts() && timeouts >= MAX_CONSECUTIVE_TIMEOUTS &&
                getDriverState() == DriverState.Connected) {
                log.info(String.format("%s consecutive timeouts; reconnecting.", timeouts));
                consecutiveTimeouts.set(0);
                executor.execute(AbstractModbusDriver.this::reconnect);
            }
        }
    };

    public AbstractModbusDriver(DriverContext driverContext, ModbusDriverSettings settings, @Nullable String addressMap) {
        super(driverContext);
        this.settings = settings;

        MutableModbusAddressMap map = null;
        if (addressMap != null && !addressMap.isBlank()) {
            try {
                map = MutableModbusAddressMap.fromParseableString(addressMap.trim());
            } catch (RuntimeException e) {
                log.error("Address map could not be read; addresses are used as written.", e);
            }
        }
        this.addressMap = map;
    }

    protected abstract ModbusTransportFactory getTransportFactory();

    /**
     * @return the delegate to connect with.
     */
    public abstract DriverIODelegate getIODelegate();

    @Override
    protected DriverIODelegate createIODelegate() {
        return getIODelegate();
    }

    @Override
    protected void messageArrived(byte[] message) {
        // the delegate reuses its arrays once this returns
        super.messageArrived(message.clone());
    }

    //region Addresses

    /**
     * @return the address, through the address map if it maps it, else as written; {@code null} if neither parses.
     */
    @Override
    public @Nullable ModbusAddress resolve(String addressString) {
        ModbusAddress address = resolved.get(addressString);
        if (address == null) {
            String mapped = addressMap != null ? mapAddress(addressMap, addressString) : null;
            address = parse(mapped != null ? mapped : addressString);
            if (address != null) {
                resolved.put(addressString, address);
            }
        }
        return address;
    }

    /**
     * @return the address as written, or {@code null} if it does not parse.
     */
    public static @Nullable ModbusAddress parse(String addressString) {
        try {
            Object value = new ModbusAddressParser(new StringReader(addressString)).parse().value;
            return (ModbusAddress) value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the address written in Modbus syntax that the address map maps {@code address} to, or {@code null}.
     */
    static @Nullable String mapAddress(MutableModbusAddressMap addressMap, String address) {
        int radix = addressMap.getDesignatorRadix();

        for (Map.Entry<DesignatorRange, ModbusRange> entry : addressMap.entrySet()) {
            DesignatorRange range = entry.getKey();
            ModbusRange modbus = entry.getValue();
            if (!address.startsWith(range.getDesignator())) {
                continue;
            }
            String rest = address.substring(range.getDesignator().length());
            String suffix = "";
            int colon = rest.indexOf(':');
            if (colon >= 0) {
                suffix = rest.substring(colon);
                rest = rest.substring(0, colon);
            }
            try {
                int n = Integer.parseInt(rest, radix);
                int start = Integer.parseInt(range.getStart(), radix);
                int end = Integer.parseInt(range.getEnd(), radix);
                if (n < start || n > end) {
                    continue;
                }
                int modbusAddress = Integer.parseInt(modbus.getStart()) + (n - start) * (range.getStep() ? 2 : 1);
                String unit = modbus.getUnitID() == null || modbus.getUnitID().isBlank() ? "" : modbus.getUnitID() + ".";
                return unit + modbus.getModbusAddressType().getShortString() + modbusAddress + suffix;
            } catch (NumberFormatException e) {
                // not in this range
            }
        }
        return null;
    }

    /**
     * @return the address on the wire: the address as written, less one unless zero-based.
     */
    protected int wireAddress(int address) {
        return settings.isZeroBasedAddressing() ? address : address - 1;
    }

    private static int end(ModbusAddress address) {
        return address.getStartAddress() + address.getLength() - 1;
    }

    private static boolean isWritable(ModbusAddress address) {
        return address.getTable() == ModbusTable.Coils || address.getTable() == ModbusTable.HoldingRegisters;
    }

    //endregion

    //region Nodes and browsing

    @Override
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {
        QualifiedName browseName = new QualifiedName(nodeId.getNamespaceIndex(), address);
        LocalizedText displayName = LocalizedText.english(address);

        UaNode node;
        if (folderRange(address) != null) {
            node = new UaFolderNode(nodeContext, nodeId, browseName, displayName);
        } else if (address.startsWith(getDriverTagAddressPrefix())) {
            DriverTag tag = findTag(address);
            if (tag == null) {
                throw new AddressNotFoundException(String.format("Address \"%s\" is not a diagnostics tag.", address));
            }
            node = UaVariableNode.builder(nodeContext)
                .setNodeId(nodeId)
                .setBrowseName(browseName)
                .setDisplayName(displayName)
                .setDataType(tag.getDataType().getNodeId())
                .setTypeDefinition(NodeIds.BaseDataVariableType)
                .setAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                .setUserAccessLevel(AccessLevel.toValue(AccessLevel.READ_ONLY))
                .build();
        } else {
            ModbusAddress modbusAddress = resolve(address);
            if (modbusAddress == null) {
                throw new AddressNotFoundException(String.format("Address \"%s\" is not a Modbus address.", address));
            }
            var accessLevels = isWritable(modbusAddress) ? AccessLevel.READ_WRITE : AccessLevel.READ_ONLY;

            node = UaVariableNode.builder(nodeContext)
                .setNodeId(nodeId)
                .setBrowseName(browseName)
                .setDisplayName(displayName)
                .setDataType(modbusAddress.getUADataType().getNodeId())
                .setTypeDefinition(NodeIds.BaseDataVariableType)
                .setAccessLevel(AccessLevel.toValue(accessLevels))
                .setUserAccessLevel(AccessLevel.toValue(accessLevels))
                .build();
        }
        nodeManager.addNode(node);
    }

    /**
     * @return the folder address of an address map range: {@code <prefix>[<start>-<end>]}.
     */
    private static String folderAddress(DesignatorRange range) {
        return String.format("%s[%s-%s]", range.getDesignator(), range.getStart(), range.getEnd());
    }

    private @Nullable DesignatorRange folderRange(String address) {
        if (addressMap == null) {
            return null;
        }
        for (DesignatorRange range : addressMap.keySet()) {
            if (folderAddress(range).equals(address)) {
                return range;
            }
        }
        return null;
    }

    @Override
    protected boolean isBrowsingSupported() {
        return addressMap != null;
    }

    @Override
    protected boolean isOfflineBrowsingSupported() {
        return true;
    }

    /**
     * Browses the address map: a folder per designator range at the root, holding the range's addresses.
     */
    @Override
    protected Request<byte[]> createBrowseRequest(BrowseOperation browseOp) {
        String start = browseOp.getStartingAddress();
        List<String> children = new ArrayList<>();

        if (addressMap != null) {
            if (start == null || start.isEmpty()) {
                for (DesignatorRange range : addressMap.keySet()) {
                    children.add(folderAddress(range));
                }
            } else {
                DesignatorRange range = folderRange(start);
                if (range != null) {
                    int radix = addressMap.getDesignatorRadix();
                    int first = Integer.parseInt(range.getStart(), radix);
                    int last = Integer.parseInt(range.getEnd(), radix);
                    for (int n = first; n <= last; n++) {
                        children.add(range.getDesignator() + Integer.toString(n, radix).toUpperCase());
                    }
                }
            }
        }

        browseOp.browseDone(StatusCode.GOOD, children, currentGuid());
        return null;
    }

    //endregion

    //region Reads

    @Override
    protected List<List<? extends ReadItem>> optimizeRead(List<? extends ReadItem> items) {
        List<ReadItem> valid = new ArrayList<>();
        for (ReadItem item : items) {
            ModbusAddress address = resolve(item.getAddress());
            if (address == null) {
                item.setValue(new DataValue(StatusCodes.Bad_NodeIdUnknown));
            } else {
                item.setAddressObject(address);
                valid.add(item);
            }
        }

        List<List<? extends ReadItem>> requests = new ArrayList<>();
        for (List<ReadItem> unit : new UnitIdConstraint<ReadItem>().constrain(valid)) {
            for (List<ReadItem> table : new ModbusTableConstraint<ReadItem>().constrain(unit)) {
                requests.addAll(group(table, settings));
            }
        }
        return requests;
    }

    /**
     * Group the items of one unit and table into requests: sorted by address, each request within the table's
     * maximum, spanning gaps only if allowed, one address per request if multi-reads are not allowed.
     */
    static List<List<ReadItem>> group(List<ReadItem> items, ModbusDriverSettings settings) {
        List<ReadItem> sorted = new ArrayList<>(items);
        sorted.sort(new ModbusAddressComparator().thenComparing(Comparator.comparingInt(
            (DriverItem i) -> ((ModbusAddress) i.getAddressObject()).getLength())));

        ModbusTable table = ((ModbusAddress) sorted.get(0).getAddressObject()).getTable();
        int max = maxPerRequest(table, settings);
        boolean multiple = multipleReadsAllowed(table, settings);

        List<List<ReadItem>> groups = new ArrayList<>();
        List<ReadItem> current = new ArrayList<>();
        int first = 0;
        int last = 0;

        for (ReadItem item : sorted) {
            ModbusAddress address = (ModbusAddress) item.getAddressObject();
            if (!current.isEmpty()) {
                int newLast = Math.max(last, end(address));
                boolean fits = newLast - first + 1 <= max;
                boolean contiguous = address.getStartAddress() <= last + 1;
                boolean sameSpan = address.getStartAddress() == first && end(address) <= last;
                if ((multiple || sameSpan) && fits && (settings.isSpanGaps() || contiguous)) {
                    current.add(item);
                    last = newLast;
                    continue;
                }
                groups.add(current);
                current = new ArrayList<>();
            }
            current.add(item);
            first = address.getStartAddress();
            last = end(address);
        }
        if (!current.isEmpty()) {
            groups.add(current);
        }
        return groups;
    }

    private static int maxPerRequest(ModbusTable table, ModbusDriverSettings settings) {
        switch (table) {
            case Coils:
                return settings.getMaxCoilsPerRequest();
            case DiscreteInputs:
                return settings.getMaxDiscreteInputsPerRequest();
            case InputRegisters:
                return settings.getMaxInputRegistersPerRequest();
            default:
                return settings.getMaxHoldingRegistersPerRequest();
        }
    }

    private static boolean multipleReadsAllowed(ModbusTable table, ModbusDriverSettings settings) {
        switch (table) {
            case Coils:
                return settings.isReadMultipleCoilsAllowed();
            case DiscreteInputs:
                return settings.isReadMultipleDiscreteInputsAllowed();
            default:
                return settings.isReadMultipleRegistersRequestAllowed();
        }
    }

    @Override
    protected Request<byte[]> createReadRequest(List<? extends ReadItem> items) {
        return new ReadItemsRequest(items);
    }

    //endregion

    //region Writes

    @Override
    protected Request<byte[]> createWriteRequest(List<? extends WriteItem> items) {
        WriteItem item = items.get(0);
        ModbusAddress address = resolve(item.getAddress());
        if (address == null) {
            return new UnsentRequest(item, new StatusCode(StatusCodes.Bad_NodeIdUnknown));
        }
        if (!isWritable(address)) {
            return new UnsentRequest(item, new StatusCode(StatusCodes.Bad_NotWritable));
        }
        item.setAddressObject(address);

        try {
            return new WriteItemRequest(item, address);
        } catch (RuntimeException e) {
            log.debug(String.format("Cannot write %s to %s: %s", item.getWriteValue(), item.getAddress(), e));
            return new UnsentRequest(item, new StatusCode(StatusCodes.Bad_TypeMismatch));
        }
    }

    /**
     * A write that is not sent: it gives the item its status when the request cycle gets to it. (A {@code null}
     * request would mark every item of the batch not connected.)
     */
    private static class UnsentRequest implements Request<byte[]> {

        private final WriteItem item;
        private final StatusCode status;

        UnsentRequest(WriteItem item, StatusCode status) {
            this.item = item;
            this.status = status;
        }

        @Override
        public boolean sendMessage() {
            item.setWriteStatus(status);
            return false;
        }

        @Override
        public Object getKey() {
            return this;
        }

        @Override
        public ReceiveAction receiveMessage(byte[] message, Object key) {
            return ReceiveAction.Done;
        }

        @Override
        public void fail(FailureType type, DriverState state, Exception ex) {
            item.setWriteStatus(type.getStatusCode());
        }

        @Override
        public int getTimeout() {
            return 0;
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

    //endregion

    //region Requests

    /**
     * @return the status an exception reply gives the items.
     */
    static StatusCode exceptionStatus(@Nullable ExceptionCode code) {
        if (code == ExceptionCode.IllegalFunction) {
            return new StatusCode(StatusCodes.Bad_NotSupported);
        } else if (code == ExceptionCode.IllegalDataAddress || code == ExceptionCode.IllegalDataValue) {
            return new StatusCode(StatusCodes.Bad_OutOfRange);
        }
        return new StatusCode(StatusCodes.Bad_DeviceFailure);
    }

    private static <T extends HasLength> ApplicationData pdu(T struct, Writer<T> writer) {
        return new ApplicationData() {
            @Override
            public int length() {
                return struct.length();
            }

            @Override
            public void write(ByteBuffer buffer) {
                writer.write(struct, buffer);
            }
        };
    }

    /**
     * One Modbus request/response exchange with a unit, through that unit's transport.
     */
    abstract class ModbusRequest implements Request<byte[]> {

        protected final ModbusTransport transport;
        private int retries = 0;

        ModbusRequest(int unitId) {
            transport = getTransportFactory().get((byte) unitId);
            transport.setApplicationDataSource(this::applicationData);
        }

        protected abstract ApplicationData applicationData();

        /**
         * Handle a reply that is not an exception.
         *
         * @param pdu the reply's PDU, from its function code.
         */
        protected abstract ReceiveAction handle(ByteBuffer pdu) throws Exception;

        protected abstract void setStatus(StatusCode status);

        @Override
        public boolean sendMessage() {
            TxPacket packet = transport.next();
            writeToIO(packet.toBuffer());
            return true;
        }

        @Override
        public Object getKey() {
            return transport.getKey();
        }

        @Override
        public ReceiveAction receiveMessage(byte[] message, Object key) {
            communicationCallback.notifyCommunicationSuccess();

            ByteBuffer pdu;
            try {
                pdu = transport.getProtocolStack().receiveData(message);
            } catch (RuntimeException e) {
                log.debug("Bad reply: " + e.getMessage());
                setStatus(new StatusCode(StatusCodes.Bad_CommunicationError));
                return ReceiveAction.Done;
            }

            byte functionCode = pdu.get(pdu.position());
            if ((functionCode & 0x80) != 0) {
                ExceptionCode code = ExceptionCode.fromByte(pdu.get(pdu.position() + 1));
                if (RETRY_EXCEPTION_CODES.contains(code) && retries < settings.getMaxRetryCount()) {
                    retries++;
                    log.debug(String.format("Exception %s, retry %s.", code, retries));
                    return ReceiveAction.PostAgain;
                }
                log.debug(String.format("Exception reply %s.", code));
                setStatus(exceptionStatus(code));
                return ReceiveAction.Done;
            }

            try {
                return handle(pdu);
            } catch (Exception e) {
                log.debug("Reply could not be read: " + e.getMessage());
                setStatus(new StatusCode(StatusCodes.Bad_DecodingError));
                return ReceiveAction.Done;
            }
        }

        @Override
        public void fail(FailureType type, DriverState state, Exception ex) {
            if (type == FailureType.TIMEOUT) {
                communicationCallback.notifyCommunicationTimeout();
            }
            setStatus(type.getStatusCode());
        }

        @Override
        public int getTimeout() {
            return settings.getCommunicationTimeout();
        }

        @Override
        public boolean isRetryAllowed() {
            return false;
        }
    }

    /**
     * Reads one group of items of a unit and table with FC 1, 2, 3 or 4.
     */
    class ReadItemsRequest extends ModbusRequest {

        private final List<? extends ReadItem> items;
        private final ModbusTable table;
        private final RequestOffsets offsets;
        private final ReadRequest readRequest;

        ReadItemsRequest(List<? extends ReadItem> items) {
            super(((ModbusAddress) items.get(0).getAddressObject()).getUnitId());
            this.items = items;

            int first = Integer.MAX_VALUE;
            int last = Integer.MIN_VALUE;
            for (ReadItem item : items) {
                ModbusAddress address = (ModbusAddress) item.getAddressObject();
                first = Math.min(first, address.getStartAddress());
                last = Math.max(last, end(address));
            }
            offsets = new RequestOffsets(first, last - first + 1);
            table = ((ModbusAddress) items.get(0).getAddressObject()).getTable();

            short start = (short) wireAddress(first);
            short quantity = (short) offsets.getLength();
            switch (table) {
                case Coils:
                    readRequest = new ReadCoils.Request(start, quantity);
                    break;
                case DiscreteInputs:
                    readRequest = new ReadDiscreteInputs.Request(start, quantity);
                    break;
                case InputRegisters:
                    readRequest = new ReadInputRegisters.Request(start, quantity);
                    break;
                default:
                    readRequest = new ReadHoldingRegisters.Request(start, quantity);
                    break;
            }
        }

        @Override
        protected ApplicationData applicationData() {
            return pdu(readRequest, new ReadRequestWriter());
        }

        @Override
        protected ReceiveAction handle(ByteBuffer pdu) throws Exception {
            switch (table) {
                case Coils:
                    new CoilAndDiscreteInputReadHandler(items, offsets)
                        .handle(new ReadCoilsResponseReader().read(pdu).getCoilStatus());
                    break;
                case DiscreteInputs:
                    new CoilAndDiscreteInputReadHandler(items, offsets)
                        .handle(new ReadDiscreteInputsResponseReader().read(pdu).getInputStatus());
                    break;
                case InputRegisters:
                    handleRegisters(new ReadInputRegistersResponseReader().read(pdu).getRegisterValues());
                    break;
                default:
                    handleRegisters(new ReadHoldingRegistersResponseReader().read(pdu).getRegisterValues());
                    break;
            }
            return ReceiveAction.Done;
        }

        private void handleRegisters(byte[] registers) {
            ByteBuffer buffer = ByteBuffer.wrap(registers);
            for (ReadItem item : items) {
                ModbusAddress address = (ModbusAddress) item.getAddressObject();
                try {
                    Object value = ModbusValueCodec.decode(
                        address, buffer, address.getStartAddress() - offsets.getStartAddress(), settings);
                    item.setValue(new DataValue(new Variant(value)));
                } catch (RuntimeException e) {
                    item.setValue(new DataValue(StatusCodes.Bad_DecodingError));
                }
            }
        }

        @Override
        protected void setStatus(StatusCode status) {
            DataValue value = new DataValue(status);
            items.forEach(item -> item.setValue(value));
        }

        @Override
        public RequestPriority getPriority() {
            return RequestPriority.LOW;
        }
    }

    /**
     * Writes one item: a coil with FC 5 (FC 15 when multiple writes are forced and FC 15 allowed), registers with
     * FC 6 or 16, a bit in a register with FC 22. Without FC 16 a value of several registers is written one register at a
     * time with FC 6.
     */
    class WriteItemRequest extends ModbusRequest {

        private final WriteItem item;
        private final List<ApplicationData> pdus = new ArrayList<>();
        private int index = 0;

        WriteItemRequest(WriteItem item, ModbusAddress address) {
            super(address.getUnitId());
            this.item = item;

            Object value = item.getWriteValue().getValue();
            int wire = wireAddress(address.getStartAddress());

            if (address.getTable() == ModbusTable.Coils) {
                boolean on = ModbusValueCodec.toBoolean(value);
                if (settings.isWriteMultipleCoilsRequestAllowed() && settings.isForceMultipleRegisterWritesEnabled()) {
                    pdus.add(pdu(new WriteMultipleCoils.Request((short) wire, (short) 1, new byte[]{(byte) (on ? 1 : 0)}),
                        new WriteMultipleCoilsRequestWriter()));
                } else {
                    pdus.add(pdu(new WriteSingleCoil.Request((short) wire, (short) (on ? 0xFF00 : 0x0000)),
                        new WriteSingleCoilRequestWriter()));
                }
            } else if (address.getBit() >= 0) {
                int words = address.getLength();
                int fromLow = address.getBit() / 16;
                int register = wire + (settings.isReverseWordOrder() ? fromLow : words - 1 - fromLow);
                int mask = 1 << (address.getBit() % 16);
                boolean on = ModbusValueCodec.toBoolean(value);
                pdus.add(pdu(new MaskWriteRegister.Request((short) register, (short) ~mask, (short) (on ? mask : 0)),
                    new MaskWriteRegisterRequestWriter()));
            } else {
                short[] words = ModbusValueCodec.encode(address, value, settings);
                boolean multiple = settings.isWriteMultipleRegistersRequestAllowed() &&
                    (words.length > 1 || settings.isForceMultipleRegisterWritesEnabled()) &&
                    words.length <= settings.getMaxHoldingRegistersPerWriteRequest();

                if (multiple) {
                    ByteBuffer bytes = ByteBuffer.allocate(words.length * 2);
                    for (short w : words) {
                        bytes.putShort(w);
                    }
                    pdus.add(pdu(new WriteMultipleRegisters.Request((short) wire, (short) words.length, bytes.array()),
                        new WriteMultipleRegistersRequestWriter()));
                } else {
                    for (int i = 0; i < words.length; i++) {
                        pdus.add(pdu(new WriteSingleRegister.Request((short) (wire + i), words[i]),
                            new WriteSingleRegisterRequestWriter()));
                    }
                }
            }
        }

        @Override
        protected ApplicationData applicationData() {
            return pdus.get(index);
        }

        @Override
        protected ReceiveAction handle(ByteBuffer pdu) {
            if (++index < pdus.size()) {
                return ReceiveAction.PostAgain;
            }
            item.setWriteStatus(StatusCode.GOOD);
            return ReceiveAction.Done;
        }

        @Override
        protected void setStatus(StatusCode status) {
            item.setWriteStatus(status);
        }

        @Override
        public RequestPriority getPriority() {
            return RequestPriority.HIGH;
        }
    }

    //endregion
}
