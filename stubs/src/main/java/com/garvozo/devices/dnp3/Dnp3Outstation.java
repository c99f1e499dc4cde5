/* Stand-in for a DNP3 outstation (an RTU/IED on DNP3 over TCP): a simulator for the DNP3 driver, points held in memory. */
package com.garvozo.devices.dnp3;

import com.garvozo.dnp3.InternalIndicator;
import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.application.FunctionCode;
import com.garvozo.dnp3.link.LinkLayer;
import com.garvozo.dnp3.objects.AttributeObject;
import com.garvozo.dnp3.objects.Dnp3Object;
import com.garvozo.dnp3.objects.Dnp3ObjectContainer;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.Indexed;
import com.garvozo.dnp3.objects.PackedBits;
import com.garvozo.dnp3.objects.Packed;
import com.garvozo.dnp3.objects.PointObject;
import com.garvozo.dnp3.objects.g12.AbstractControlBlock;
import com.garvozo.dnp3.objects.g12.Group12Variation1;
import com.garvozo.dnp3.objects.g12.Group12Variation2;
import com.garvozo.dnp3.objects.g41.Group41Variation1;
import com.garvozo.dnp3.objects.g41.Group41Variation2;
import com.garvozo.dnp3.objects.g41.Group41Variation3;
import com.garvozo.dnp3.objects.g41.Group41Variation4;
import com.garvozo.dnp3.objects.g50.Group50Variation1;
import com.garvozo.dnp3.objects.g50.Group50Variation2;
import com.garvozo.dnp3.objects.header.Count2;
import com.garvozo.dnp3.objects.header.NoRange;
import com.garvozo.dnp3.objects.header.StartStopIndex1;
import com.garvozo.dnp3.objects.header.StartStopIndex2;
import com.garvozo.dnp3.objects.serialization.ObjectDecoder;
import com.garvozo.dnp3.objects.serialization.ObjectEncoder;
import com.garvozo.dnp3.objects.serialization.SerializationException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A DNP3 outstation on TCP at 127.0.0.1. It keeps its points in memory, seeded from a points file (lines
 * {@code <Type> <index> <value>}, {@code #} comments; types as the driver names them: SingleBitBinaryInput,
 * DoubleBitBinaryInput, BinaryOutput, Counter, FrozenCounter, AnalogInput, FrozenAnalogInput, AnalogOutput,
 * OctetString). It answers reads (class 0, event classes 1-3, static groups by range, the conformance level g0v249),
 * writes (time g50v1, internal indications g80v1), select/operate/direct operate of CROBs, PCB+PCM and analog output
 * blocks, freezes (immediate and at time) and enabling/disabling unsolicited responses. Every change of a point
 * becomes an event of its class; events are dropped once the master confirms them. It starts with DEVICE_RESTART
 * and NEED_TIME set.
 *
 * <p>{@code main(port [points-file] [outstation-address])}; then lines {@code set <Type> <index> <value>} on standard
 * input change points, {@code show} prints them.
 */
public class Dnp3Outstation implements Closeable {

    /** The point types, with their groups, event variations and event class. */
    public enum Kind {
        SingleBitBinaryInput(1, 2, 1),
        DoubleBitBinaryInput(3, 4, 1),
        BinaryOutput(10, 11, 1),
        Counter(20, 22, 3),
        FrozenCounter(21, 23, 3),
        AnalogInput(30, 32, 2),
        FrozenAnalogInput(31, 33, 2),
        AnalogOutput(40, 42, 2),
        OctetString(110, 111, 3);

        final int staticGroup;
        final int eventGroup;
        final int eventClass;

        Kind(int staticGroup, int eventGroup, int eventClass) {
            this.staticGroup = staticGroup;
            this.eventGroup = eventGroup;
            this.eventClass = eventClass;
        }

        static Kind ofStaticGroup(int group) {
            for (Kind kind : values()) {
                if (kind.staticGroup == group) {
                    return kind;
                }
            }
            return null;
        }

        Object parse(String text) {
            return switch (this) {
                case SingleBitBinaryInput, BinaryOutput -> "1".equals(text) || Boolean.parseBoolean(text);
                case DoubleBitBinaryInput -> Integer.parseInt(text) & 0x03;
                case Counter, FrozenCounter -> Long.parseLong(text);
                case AnalogInput, FrozenAnalogInput, AnalogOutput ->
                    text.contains(".") || text.contains("e") || text.contains("E")
                        ? (Object) Double.parseDouble(text) : (Object) Integer.parseInt(text);
                case OctetString -> text;
            };
        }
    }

    private record Event(Kind kind, int index, Object value, long time) {
    }

    private static final int ONLINE = 0x01;
    private static final int MAX_EVENTS = 1000;
    private static final long SELECT_TIMEOUT_MS = 10_000;

    private final ServerSocket serverSocket;
    private final int address;
    private final Map<Kind, TreeMap<Integer, Object>> points = new EnumMap<>(Kind.class);
    private final List<Event> events = new ArrayList<>();
    private final Set<Integer> unsolicitedClasses = new java.util.HashSet<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "dnp3-outstation-timer");
        thread.setDaemon(true);
        return thread;
    });

    private boolean restart = true;
    private boolean needTime = true;
    private boolean eventOverflow = false;
    private long clockOffset = 0L;

    private volatile Connection connection;
    private List<Event> awaitingSolicitedConfirm = List.of();
    private int solicitedConfirmSequence = -1;
    private List<Event> awaitingUnsolicitedConfirm = List.of();
    private long unsolicitedSentAt = 0L;
    private int unsolicitedSequence = 0;
    private byte[] selectedObjects;
    private int selectSequence = -1;
    private long selectedAt = 0L;

    private Dnp3Outstation(int port, int address, Reader pointsFile) throws IOException {
        this.address = address;
        for (Kind kind : Kind.values()) {
            points.put(kind, new TreeMap<>());
        }
        if (pointsFile != null) {
            load(pointsFile);
        }
        serverSocket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "dnp3-outstation-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts an outstation with link address 4 on 127.0.0.1.
     *
     * @param port       the port, 0 for any free port.
     * @param pointsFile the points file, or {@code null} for none.
     */
    public static Dnp3Outstation start(int port, Path pointsFile) throws IOException {
        return start(port, 4, pointsFile == null ? null : Files.readString(pointsFile));
    }

    /**
     * Starts an outstation on 127.0.0.1.
     *
     * @param points the contents of a points file, or {@code null} for none.
     */
    public static Dnp3Outstation start(int port, int address, String points) throws IOException {
        return new Dnp3Outstation(port, address, points == null ? null : new StringReader(points));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Dnp3Outstation <port> [points-file] [outstation-address]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String points = args.length > 1 ? Files.readString(Path.of(args[1])) : null;
        int address = args.length > 2 ? Integer.parseInt(args[2]) : 4;
        Dnp3Outstation outstation = start(port, address, points);
        System.out.println("DNP3 outstation " + address + " listening on 127.0.0.1:" + outstation.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 4);
            try {
                if (parts.length == 4 && parts[0].equals("set")) {
                    Kind kind = Kind.valueOf(parts[1]);
                    outstation.set(kind, Integer.parseInt(parts[2]), kind.parse(parts[3]));
                } else if (parts[0].equals("show")) {
                    System.out.println(outstation.describe());
                } else if (!parts[0].isEmpty()) {
                    System.out.println("commands: set <Type> <index> <value> | show");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        scheduler.shutdownNow();
        serverSocket.close();
        Connection c = connection;
        if (c != null) {
            c.socket.close();
        }
    }

    private void load(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 3) {
                throw new IOException("bad points line: " + line);
            }
            Kind kind = Kind.valueOf(parts[0]);
            points.get(kind).put(Integer.parseInt(parts[1]), kind.parse(parts[2]));
        }
    }

    // Points

    public synchronized Object get(Kind kind, int index) {
        return points.get(kind).get(index);
    }

    /**
     * Changes (or adds) a point; the change becomes an event of the point's class.
     */
    public void set(Kind kind, int index, Object value) {
        synchronized (this) {
            points.get(kind).put(index, value);
            events.add(new Event(kind, index, value, now()));
            if (events.size() > MAX_EVENTS) {
                events.remove(0);
                eventOverflow = true;
            }
        }
        sendUnsolicited();
    }

    /**
     * @return the indications the outstation would report now.
     */
    public synchronized Set<InternalIndicator> getIndicators() {
        return InternalIndicator.fromBits(indications(0));
    }

    private synchronized String describe() {
        StringBuilder text = new StringBuilder();
        points.forEach((kind, map) -> map.forEach((i, v) -> text.append(kind).append(' ').append(i).append(' ')
            .append(v).append('\n')));
        text.append("indicators ").append(getIndicators()).append(", events buffered ").append(events.size());
        return text.toString();
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private int indications(int requestBits) {
        int bits = requestBits;
        if (restart) {
            bits |= InternalIndicator.DEVICE_RESTART.getMask();
        }
        if (needTime) {
            bits |= InternalIndicator.NEED_TIME.getMask();
        }
        if (eventOverflow) {
            bits |= InternalIndicator.EVENT_BUFFER_OVERFLOW.getMask();
        }
        for (Event event : events) {
            bits |= 1 << event.kind().eventClass;
        }
        return bits;
    }

    // Connection

    private final class Connection {

        final Socket socket;
        final OutputStream out;
        final LinkLayer.Reassembler reassembler = new LinkLayer.Reassembler();
        int transportSequence = 0;
        int masterAddress = 3;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void sendFragment(byte[] fragment) {
            List<byte[]> segments = LinkLayer.segment(fragment, transportSequence);
            transportSequence = (transportSequence + segments.size()) & 0x3F;
            try {
                for (byte[] segment : segments) {
                    out.write(LinkLayer.encodeFrame(LinkLayer.PRM | LinkLayer.FC_UNCONFIRMED_USER_DATA,
                        masterAddress, address, segment));
                }
                out.flush();
            } catch (IOException e) {
                closeQuietly();
            }
        }

        synchronized void sendLinkFrame(int function) {
            try {
                out.write(LinkLayer.encodeFrame(function, masterAddress, address, new byte[0]));
                out.flush();
            } catch (IOException e) {
                closeQuietly();
            }
        }

        void closeQuietly() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                Connection previous = connection;
                if (previous != null) {
                    previous.closeQuietly();
                }
                Connection c = new Connection(socket);
                connection = c;
                Thread reader = new Thread(() -> readLoop(c), "dnp3-outstation-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Connection c) {
        try {
            byte[] bytes;
            while ((bytes = LinkLayer.readFrame(c.socket.getInputStream())) != null) {
                LinkLayer.Frame frame;
                try {
                    frame = LinkLayer.decodeFrame(bytes);
                } catch (IOException e) {
                    continue;
                }
                if (frame.destination() != address && frame.destination() < 0xFFFD) {
                    continue;
                }
                c.masterAddress = frame.source();
                if (!frame.isPrimary()) {
                    continue;
                }
                switch (frame.function()) {
                    case LinkLayer.FC_RESET_LINK -> c.sendLinkFrame(LinkLayer.FC_ACK);
                    case LinkLayer.FC_REQUEST_LINK_STATUS -> c.sendLinkFrame(LinkLayer.FC_LINK_STATUS);
                    case LinkLayer.FC_CONFIRMED_USER_DATA, LinkLayer.FC_UNCONFIRMED_USER_DATA -> {
                        if (frame.function() == LinkLayer.FC_CONFIRMED_USER_DATA) {
                            c.sendLinkFrame(LinkLayer.FC_ACK);
                        }
                        byte[] fragment = c.reassembler.accept(frame.userData());
                        if (fragment != null && fragment.length >= 2) {
                            byte[] response = handleRequest(fragment);
                            if (response != null) {
                                c.sendFragment(response);
                            }
                            sendUnsolicited();
                        }
                    }
                    default -> {
                    }
                }
            }
        } catch (IOException ignored) {
            // connection closed
        } finally {
            c.closeQuietly();
            if (connection == c) {
                connection = null;
            }
        }
    }

    // Application layer

    private synchronized byte[] handleRequest(byte[] fragment) {
        int control = fragment[0] & 0xFF;
        int sequence = control & 0x0F;
        int functionCode = fragment[1] & 0xFF;
        ByteBuf request = Unpooled.wrappedBuffer(fragment, 2, fragment.length - 2);
        ByteBuf objects = Unpooled.buffer();
        int[] requestBits = {0};
        boolean[] confirmWanted = {false};

        switch (functionCode) {
            case FunctionCode.CONFIRM -> {
                if ((control & FunctionCode.UNS) != 0) {
                    if (sequence == ((unsolicitedSequence - 1) & 0x0F)) {
                        events.removeAll(awaitingUnsolicitedConfirm);
                        awaitingUnsolicitedConfirm = List.of();
                    }
                } else if (sequence == solicitedConfirmSequence) {
                    events.removeAll(awaitingSolicitedConfirm);
                    awaitingSolicitedConfirm = List.of();
                    solicitedConfirmSequence = -1;
                }
                if (events.isEmpty()) {
                    eventOverflow = false;
                }
                return null;
            }
            case FunctionCode.READ -> read(request, objects, requestBits, confirmWanted, sequence);
            case FunctionCode.WRITE -> write(request, requestBits);
            case FunctionCode.SELECT, FunctionCode.OPERATE, FunctionCode.DIRECT_OPERATE,
                 FunctionCode.DIRECT_OPERATE_NR -> {
                operate(functionCode, sequence, fragment, request, objects, requestBits);
                if (functionCode == FunctionCode.DIRECT_OPERATE_NR) {
                    return null;
                }
            }
            case FunctionCode.IMMED_FREEZE, FunctionCode.IMMED_FREEZE_NR, FunctionCode.FREEZE_AT_TIME, 0x0C -> {
                freeze(functionCode == FunctionCode.FREEZE_AT_TIME || functionCode == 0x0C, request, requestBits);
                if (functionCode == FunctionCode.IMMED_FREEZE_NR || functionCode == 0x0C) {
                    return null;
                }
            }
            case FunctionCode.ENABLE_UNSOLICITED, FunctionCode.DISABLE_UNSOLICITED ->
                unsolicited(functionCode == FunctionCode.ENABLE_UNSOLICITED, request, requestBits);
            default -> requestBits[0] |= InternalIndicator.NO_FUNC_CODE_SUPPORT.getMask();
        }

        int iin = indications(requestBits[0]);
        byte[] response = new byte[4 + objects.readableBytes()];
        response[0] = (byte) (FunctionCode.FIR | FunctionCode.FIN | (confirmWanted[0] ? FunctionCode.CON : 0) | sequence);
        response[1] = (byte) FunctionCode.RESPONSE;
        response[2] = (byte) iin;
        response[3] = (byte) (iin >> 8);
        objects.readBytes(response, 4, response.length - 4);
        return response;
    }

    private List<Dnp3ObjectHeader> headers(ByteBuf request, int[] requestBits) {
        List<Dnp3ObjectHeader> headers = new ArrayList<>();
        try {
            while (request.isReadable()) {
                headers.add(Dnp3ObjectHeader.decode(request));
            }
        } catch (SerializationException e) {
            requestBits[0] |= InternalIndicator.PARAMETER_ERROR.getMask();
        }
        return headers;
    }

    private void read(ByteBuf request, ByteBuf out, int[] requestBits, boolean[] confirmWanted, int sequence) {
        List<Event> reported = new ArrayList<>();
        for (Dnp3ObjectHeader header : headers(request, requestBits)) {
            int group = header.getGroup();
            if (group == 60 && header.getVariation() == 1) {
                for (Kind kind : Kind.values()) {
                    writeStatic(kind, 0, points.get(kind), out);
                }
            } else if (group == 60 && header.getVariation() >= 2 && header.getVariation() <= 4) {
                int eventClass = header.getVariation() - 1;
                events.stream().filter(e -> e.kind().eventClass == eventClass).forEach(reported::add);
            } else if (group == 0 && header.getVariation() == 249) {
                ObjectEncoder.encode(new Dnp3ObjectHeader(0, 249, PrefixType.PACKED_NO_INDEX, new StartStopIndex1(0, 0)),
                    List.of(AttributeObject.visibleString(249, "4")), out);
            } else if (Kind.ofStaticGroup(group) != null) {
                Kind kind = Kind.ofStaticGroup(group);
                TreeMap<Integer, Object> all = points.get(kind);
                Map<Integer, Object> selected = all;
                if (header.getRange() != NoRange.INSTANCE) {
                    int start = header.getRange().getStartIndex();
                    int stop = start + header.getRange().getObjectCount() - 1;
                    selected = all.subMap(start, true, stop, true);
                    if (selected.size() < stop - start + 1) {
                        requestBits[0] |= InternalIndicator.PARAMETER_ERROR.getMask();
                    }
                }
                int variation = header.getVariation() == 255 ? 0 : header.getVariation();
                if (variation != 0 && !validStaticVariation(group, variation)) {
                    requestBits[0] |= InternalIndicator.OBJECT_UNKNOWN.getMask();
                } else {
                    writeStatic(kind, variation, selected, out);
                }
            } else {
                requestBits[0] |= InternalIndicator.OBJECT_UNKNOWN.getMask();
            }
        }
        if (!reported.isEmpty()) {
            writeEvents(reported, out);
            awaitingSolicitedConfirm = reported;
            solicitedConfirmSequence = sequence;
            confirmWanted[0] = true;
        }
    }

    private static boolean validStaticVariation(int group, int variation) {
        return group == 110 || PackedBits.bitsPerIndex(group, variation) > 0
            || PointObject.getLayout(group, variation) != null;
    }

    /** Writes points in runs of contiguous indexes sharing one variation (0: the default for each value). */
    private void writeStatic(Kind kind, int variation, Map<Integer, Object> selected, ByteBuf out) {
        List<Integer> run = new ArrayList<>();
        int runVariation = -1;
        for (Map.Entry<Integer, Object> entry : selected.entrySet()) {
            int v = variation != 0 ? variation : defaultStaticVariation(kind, entry.getValue());
            boolean contiguous = !run.isEmpty() && entry.getKey() == run.get(run.size() - 1) + 1;
            if (!run.isEmpty() && (!contiguous || v != runVariation)) {
                writeStaticRun(kind, runVariation, run, out);
                run.clear();
            }
            run.add(entry.getKey());
            runVariation = v;
        }
        if (!run.isEmpty()) {
            writeStaticRun(kind, runVariation, run, out);
        }
    }

    private void writeStaticRun(Kind kind, int variation, List<Integer> indexes, ByteBuf out) {
        int group = kind.staticGroup;
        int start = indexes.get(0);
        int stop = indexes.get(indexes.size() - 1);
        Map<Integer, Object> values = points.get(kind);
        if (kind == Kind.OctetString) {
            // an octet string's variation is its length: one header per string
            for (int index : indexes) {
                byte[] bytes = values.get(index).toString().getBytes(StandardCharsets.ISO_8859_1);
                if (bytes.length == 0) {
                    continue;
                }
                ObjectEncoder.encode(new Dnp3ObjectHeader(group, bytes.length, PrefixType.PACKED_NO_INDEX,
                    new StartStopIndex2(index, index)), List.of(new PointObject(group, bytes.length, 0, bytes, 0)), out);
            }
            return;
        }
        Dnp3ObjectHeader header = new Dnp3ObjectHeader(group, variation, PrefixType.PACKED_NO_INDEX,
            new StartStopIndex2(start, stop));
        if (PackedBits.bitsPerIndex(group, variation) > 0) {
            int[] bits = indexes.stream().mapToInt(i -> bitValue(values.get(i))).toArray();
            ObjectEncoder.encode(header, List.of(new PackedBits(group, variation, bits)), out);
        } else {
            List<Dnp3Object> objects = new ArrayList<>();
            for (int index : indexes) {
                objects.add(new PointObject(group, variation, ONLINE, wireValue(values.get(index)), now()));
            }
            ObjectEncoder.encode(header, objects, out);
        }
    }

    private static int bitValue(Object value) {
        return value instanceof Boolean b ? (b ? 1 : 0) : ((Number) value).intValue();
    }

    private static Object wireValue(Object value) {
        return value instanceof String s ? s.getBytes(StandardCharsets.ISO_8859_1) : value;
    }

    private static boolean integral(Object value) {
        return !(value instanceof Double || value instanceof Float);
    }

    private static int defaultStaticVariation(Kind kind, Object value) {
        return switch (kind) {
            case SingleBitBinaryInput, DoubleBitBinaryInput, BinaryOutput -> 2;
            case Counter, FrozenCounter -> 1;
            case AnalogInput -> integral(value) ? 1 : 6;
            case FrozenAnalogInput -> integral(value) ? 1 : 8;
            case AnalogOutput -> integral(value) ? 1 : 4;
            case OctetString -> 0;
        };
    }

    private static int eventVariation(Event event) {
        return switch (event.kind()) {
            case SingleBitBinaryInput, DoubleBitBinaryInput, BinaryOutput -> 2;
            case Counter, FrozenCounter -> 5;
            case AnalogInput, FrozenAnalogInput, AnalogOutput -> integral(event.value()) ? 3 : 8;
            case OctetString -> Math.max(1, event.value().toString().length());
        };
    }

    private void writeEvents(List<Event> list, ByteBuf out) {
        for (Event event : list) {
            int group = event.kind().eventGroup;
            int variation = eventVariation(event);
            Object value = event.kind() == Kind.OctetString && event.value().toString().isEmpty()
                ? new byte[1] : wireValue(event.value());
            ObjectEncoder.encode(new Dnp3ObjectHeader(group, variation, PrefixType.INDEX_2, new Count2(1)),
                List.of(new Indexed<>(new PointObject(group, variation, ONLINE, value, event.time()), event.index())),
                out);
        }
    }

    private void write(ByteBuf request, int[] requestBits) {
        try {
            while (request.isReadable()) {
                Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(request);
                List<Dnp3ObjectContainer<?>> containers = ObjectDecoder.decode(header, request);
                if (header.getGroup() == 50 && header.getVariation() == 1) {
                    long time = ((Group50Variation1) containers.get(0).getObject()).getTime();
                    clockOffset = time - System.currentTimeMillis();
                    needTime = false;
                } else if (header.getGroup() == 80 && header.getVariation() == 1) {
                    Packed<?> packed = (Packed<?>) containers.get(0);
                    int[] bits = ((PackedBits) packed.getObject()).getValues();
                    for (int i = 0; i < bits.length; i++) {
                        int index = packed.getStartIndex() + i;
                        if (bits[i] != 0) {
                            requestBits[0] |= InternalIndicator.PARAMETER_ERROR.getMask();
                        } else if (index == 7) {
                            restart = false;
                        } else if (index == 4) {
                            needTime = false;
                        } else {
                            requestBits[0] |= InternalIndicator.PARAMETER_ERROR.getMask();
                        }
                    }
                } else {
                    requestBits[0] |= InternalIndicator.OBJECT_UNKNOWN.getMask();
                }
            }
        } catch (SerializationException | RuntimeException e) {
            requestBits[0] |= InternalIndicator.PARAMETER_ERROR.getMask();
        }
    }

    private void operate(int functionCode, int sequence, byte[] fragment, ByteBuf request, ByteBuf out,
                         int[] requestBits) {
        byte[] objectBytes = Arrays.copyOfRange(fragment, 2, fragment.length);
        boolean execute = functionCode != FunctionCode.SELECT;
        int forcedStatus = 0;
        if (functionCode == FunctionCode.SELECT) {
            selectedObjects = objectBytes;
            selectSequence = sequence;
            selectedAt = System.currentTimeMillis();
        } else if (functionCode == FunctionCode.OPERATE) {
            boolean matches = selectedObjects != null && Arrays.equals(selectedObjects, objectBytes)
                && sequence == ((selectSequence + 1) & 0x0F)
                && System.currentTimeMillis() - selectedAt <= SELECT_TIMEOUT_MS;
            selectedObjects = null;
            if (!matches) {
                execute = false;
                forcedStatus = 2; // NO_SELECT
            }
        }

        try {
            AbstractControlBlock pattern = null;
            while (request.isReadable()) {
                Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(request);
                List<Dnp3ObjectContainer<?>> containers = ObjectDecoder.decode(header, request);
                List<Object> echo = new ArrayList<>();
                for (Dnp3ObjectContainer<?> container : containers) {
                    Object object = container.getObject();
                    int index = container instanceof Indexed<?> indexed ? indexed.getIndex() : -1;
                    if (object instanceof Group12Variation1 crob) {
                        int status = forcedStatus != 0 ? forcedStatus : control(crob, index, execute);
                        echo.add(new Indexed<>(crob.withStatusCode(status), index));
                    } else if (object instanceof Group12Variation2 pcb) {
                        pattern = pcb;
                        echo.add(container);
                    } else if (header.getGroup() == 12 && header.getVariation() == 3 && pattern != null) {
                        Packed<?> packed = (Packed<?>) container;
                        int[] mask = ((PackedBits) object).getValues();
                        int status = forcedStatus;
                        for (int i = 0; i < mask.length && status == 0; i++) {
                            if (mask[i] != 0 && !points.get(Kind.BinaryOutput).containsKey(packed.getStartIndex() + i)) {
                                status = 4;
                            }
                        }
                        for (int i = 0; i < mask.length && status == 0; i++) {
                            if (mask[i] != 0) {
                                control(pattern, packed.getStartIndex() + i, execute);
                            }
                        }
                        // the status of a pattern goes into the echoed control block
                        if (status != 0) {
                            requestBits[0] |= InternalIndicator.PARAMETER_ERROR.getMask();
                        }
                        echo.add(container);
                    } else if (isAnalogOutputBlock(object)) {
                        int status = forcedStatus != 0 ? forcedStatus : analogOutput(object, index, execute);
                        echo.add(new Indexed<>(analogEcho(object, status), index));
                    } else {
                        requestBits[0] |= InternalIndicator.OBJECT_UNKNOWN.getMask();
                        echo.add(container);
                    }
                }
                if (header.getGroup() == 12 && header.getVariation() == 2 && forcedStatus != 0) {
                    echo.replaceAll(o -> new Packed<>(((Group12Variation2) ((Dnp3ObjectContainer<?>) o).getObject())
                        .withStatusCode(2), 0, 0));
                }
                ObjectEncoder.encode(header, echo, out);
            }
        } catch (SerializationException | RuntimeException e) {
            requestBits[0] |= InternalIndicator.PARAMETER_ERROR.getMask();
        }
    }

    /** Operates one binary output; returns the control status (0 success, 4 not supported). */
    private int control(AbstractControlBlock block, int index, boolean execute) {
        if (!points.get(Kind.BinaryOutput).containsKey(index)) {
            return 4;
        }
        Boolean state = switch (block.getTripCloseCode()) {
            case 1 -> true;
            case 2 -> false;
            default -> switch (block.getOperationType()) {
                case 1, 3 -> true;
                case 2, 4 -> false;
                default -> null;
            };
        };
        if (state == null) {
            return 4;
        }
        if (execute) {
            setLater(Kind.BinaryOutput, index, state);
            int operation = block.getOperationType();
            long duration = operation == 1 ? block.getOnTime() : operation == 2 ? block.getOffTime() : 0;
            if ((operation == 1 || operation == 2) && duration > 0) {
                boolean revert = !state;
                scheduler.schedule(() -> set(Kind.BinaryOutput, index, revert), duration, TimeUnit.MILLISECONDS);
            }
        }
        return 0;
    }

    private static boolean isAnalogOutputBlock(Object object) {
        return object instanceof Group41Variation1 || object instanceof Group41Variation2
            || object instanceof Group41Variation3 || object instanceof Group41Variation4;
    }

    private int analogOutput(Object block, int index, boolean execute) {
        if (!points.get(Kind.AnalogOutput).containsKey(index)) {
            return 4;
        }
        Number value;
        if (block instanceof Group41Variation1 v1) {
            value = v1.getValue();
        } else if (block instanceof Group41Variation2 v2) {
            value = (int) v2.getValue();
        } else if (block instanceof Group41Variation3 v3) {
            value = (double) v3.getValue();
        } else {
            value = ((Group41Variation4) block).getValue();
        }
        if (execute) {
            setLater(Kind.AnalogOutput, index, value);
        }
        return 0;
    }

    private static Dnp3Object analogEcho(Object block, int status) {
        if (block instanceof Group41Variation1 v1) {
            return new Group41Variation1(v1.getValue(), (short) status);
        } else if (block instanceof Group41Variation2 v2) {
            return new Group41Variation2(v2.getValue(), (short) status);
        } else if (block instanceof Group41Variation3 v3) {
            return new Group41Variation3(v3.getValue(), (short) status);
        }
        return new Group41Variation4(((Group41Variation4) block).getValue(), (short) status);
    }

    /** Changes a point while handling a request (the lock is held; the unsolicited report follows the response). */
    private void setLater(Kind kind, int index, Object value) {
        points.get(kind).put(index, value);
        events.add(new Event(kind, index, value, now()));
        if (events.size() > MAX_EVENTS) {
            events.remove(0);
            eventOverflow = true;
        }
    }

    private void freeze(boolean atTime, ByteBuf request, int[] requestBits) {
        try {
            long time = 0;
            long interval = 0;
            List<Dnp3ObjectHeader> targets = new ArrayList<>();
            while (request.isReadable()) {
                Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(request);
                List<Dnp3ObjectContainer<?>> containers = ObjectDecoder.decode(header, request);
                if (header.getGroup() == 50 && header.getVariation() == 2) {
                    Group50Variation2 g50v2 = (Group50Variation2) containers.get(0).getObject();
                    time = g50v2.getTime();
                    interval = g50v2.getInterval();
                } else if (header.getGroup() == 20 || header.getGroup() == 30) {
                    targets.add(header);
                } else {
                    requestBits[0] |= InternalIndicator.OBJECT_UNKNOWN.getMask();
                }
            }
            if (!atTime) {
                targets.forEach(this::freezeNow);
            } else {
                long delay = Math.max(0, time - now());
                Runnable task = () -> {
                    synchronized (this) {
                        targets.forEach(this::freezeNow);
                    }
                    sendUnsolicited();
                };
                if (interval > 0) {
                    scheduler.scheduleAtFixedRate(task, delay, interval, TimeUnit.MILLISECONDS);
                } else {
                    scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
                }
            }
        } catch (SerializationException | RuntimeException e) {
            requestBits[0] |= InternalIndicator.PARAMETER_ERROR.getMask();
        }
    }

    private void freezeNow(Dnp3ObjectHeader header) {
        Kind source = header.getGroup() == 20 ? Kind.Counter : Kind.AnalogInput;
        Kind frozen = header.getGroup() == 20 ? Kind.FrozenCounter : Kind.FrozenAnalogInput;
        Map<Integer, Object> selected = points.get(source);
        if (header.getRange() != NoRange.INSTANCE) {
            int start = header.getRange().getStartIndex();
            selected = points.get(source).subMap(start, true, start + header.getRange().getObjectCount() - 1, true);
        }
        new TreeMap<>(selected).forEach((index, value) -> setLater(frozen, index, value));
    }

    private void unsolicited(boolean enable, ByteBuf request, int[] requestBits) {
        for (Dnp3ObjectHeader header : headers(request, requestBits)) {
            if (header.getGroup() == 60 && header.getVariation() >= 2 && header.getVariation() <= 4) {
                if (enable) {
                    unsolicitedClasses.add(header.getVariation() - 1);
                } else {
                    unsolicitedClasses.remove(header.getVariation() - 1);
                }
            } else {
                requestBits[0] |= InternalIndicator.OBJECT_UNKNOWN.getMask();
            }
        }
    }

    /**
     * Reports the buffered events of the enabled classes in an unsolicited response, unless one is waiting for its
     * confirmation (for less than the select timeout).
     */
    private void sendUnsolicited() {
        Connection c = connection;
        byte[] fragment;
        synchronized (this) {
            if (c == null || unsolicitedClasses.isEmpty()) {
                return;
            }
            if (!awaitingUnsolicitedConfirm.isEmpty()
                && System.currentTimeMillis() - unsolicitedSentAt < SELECT_TIMEOUT_MS) {
                return;
            }
            List<Event> toReport = new ArrayList<>();
            for (Event event : events) {
                if (unsolicitedClasses.contains(event.kind().eventClass) && !awaitingSolicitedConfirm.contains(event)) {
                    toReport.add(event);
                }
            }
            if (toReport.isEmpty()) {
                return;
            }
            ByteBuf objects = Unpooled.buffer();
            writeEvents(toReport, objects);
            int iin = indications(0);
            fragment = new byte[4 + objects.readableBytes()];
            fragment[0] = (byte) (FunctionCode.FIR | FunctionCode.FIN | FunctionCode.CON | FunctionCode.UNS
                | unsolicitedSequence);
            fragment[1] = (byte) FunctionCode.UNSOLICITED_RESPONSE;
            fragment[2] = (byte) iin;
            fragment[3] = (byte) (iin >> 8);
            objects.readBytes(fragment, 4, fragment.length - 4);
            unsolicitedSequence = (unsolicitedSequence + 1) & 0x0F;
            awaitingUnsolicitedConfirm = toReport;
            unsolicitedSentAt = System.currentTimeMillis();
        }
        c.sendFragment(fragment);
    }
}
