// Stand-in for a Logix PLC (ControlLogix/CompactLogix): EtherNet/IP + CIP server on localhost serving tags from LogixTags.
package com.garvozo.devices.logix;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simulated Logix controller. Answers, on 127.0.0.1:
 * <ul>
 *     <li>EtherNet/IP encapsulation: RegisterSession, UnRegisterSession, ListIdentity, SendRRData, SendUnitData;</li>
 *     <li>Unconnected Send, Forward Open, Large Forward Open, Forward Close (connection manager, class 6);</li>
 *     <li>Multiple Service Packet (message router, class 2);</li>
 *     <li>Read Tag, Read Tag Fragmented, Write Tag, Write Tag Fragmented, Read-Modify-Write Tag on tag paths
 *     (symbolic, or symbol instance + member ids);</li>
 *     <li>Get Instance Attribute List on the symbol class 0x6B (controller and program scope, in pages),
 *     Get Attribute List and Read Template on templates (class 0x6C), the browse hash (class 0xAC) and the
 *     identity (class 1: Get Attributes All, revision).</li>
 * </ul>
 * Usage: {@code LogixPlc <port> [seed-file] [loopback-address]} (see {@link LogixTags} for the seed format).
 */
public class LogixPlc implements AutoCloseable {

    private static final int UNCONNECTED_REPLY_SIZE = 504;

    private static final int STATUS_PARTIAL = 0x06;

    /**
     * The program class: one instance per program (same id as the program's symbol), attribute 0x10 its map id.
     */
    private static final int PROGRAM_CLASS = 0x68;

    /**
     * Controller mode word reported by attribute 0x0B of class 0xAC: Run.
     */
    private static final int MODE_RUN = 0x6000;

    private final LogixTags tags;
    private final ServerSocket serverSocket;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Connection> connections = new ConcurrentHashMap<>();
    private final AtomicInteger nextConnectionId = new AtomicInteger(new Random().nextInt() & 0x0FFFFFFF);

    private volatile boolean closed = false;

    private LogixPlc(LogixTags tags, InetAddress bindAddress, int port) throws IOException {
        this.tags = tags;
        this.serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(bindAddress, port));

        Thread acceptor = new Thread(this::acceptLoop, "logix-plc-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Start a PLC on {@code port} (0 for any free port) with the tags from {@code seedFile} (may be null).
     */
    public static LogixPlc start(int port, Path seedFile) throws IOException {
        return start(port, seedFile == null ? List.of() : Files.readAllLines(seedFile));
    }

    public static LogixPlc start(int port, List<String> seedLines) throws IOException {
        LogixTags tags = new LogixTags();
        seedLines.forEach(tags::apply);
        return new LogixPlc(tags, InetAddress.getLoopbackAddress(), port);
    }

    /**
     * Start a PLC on another loopback address (127.0.0.x): the legacy ControlLogix driver always uses port 44818, so
     * PLCs side by side need addresses of their own.
     */
    public static LogixPlc start(InetAddress bindAddress, int port, List<String> seedLines) throws IOException {
        if (!bindAddress.isLoopbackAddress()) {
            throw new IllegalArgumentException("only a loopback address may be used: " + bindAddress);
        }
        LogixTags tags = new LogixTags();
        seedLines.forEach(tags::apply);
        return new LogixPlc(tags, bindAddress, port);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LogixPlc <port> [seed-file] [loopback-address]");
            System.exit(1);
        }
        InetAddress bind = args.length > 2 ? InetAddress.getByName(args[2]) : InetAddress.getLoopbackAddress();
        LogixPlc plc = start(bind, Integer.parseInt(args[0]),
            args.length > 1 ? Files.readAllLines(Path.of(args[1])) : List.of());
        System.out.println("Logix PLC stand-in listening on " + bind.getHostAddress() + ":" + plc.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public LogixTags getTags() {
        return tags;
    }

    /**
     * Close every client connection (as when the PLC drops off the network); new connections are still accepted.
     */
    public void dropConnections() {
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        connections.clear();
    }

    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        dropConnections();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                socket.setTcpNoDelay(true);
                sockets.add(socket);
                Thread t = new Thread(() -> serve(socket), "logix-plc-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("accept failed: " + e);
                }
            }
        }
    }

    // ---- encapsulation ----

    private void serve(Socket socket) {
        int session = 0;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();

            while (true) {
                byte[] header = new byte[24];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getShort(0) & 0xFFFF;
                int length = h.getShort(2) & 0xFFFF;
                byte[] data = new byte[length];
                in.readFully(data);
                ByteBuffer d = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

                byte[] reply;
                switch (command) {
                    case 0x65 -> {
                        session = new Random().nextInt() | 1;
                        reply = data;
                    }
                    case 0x66 -> {
                        return;
                    }
                    case 0x63 -> reply = new byte[]{0, 0};
                    case 0x6F -> reply = sendRRData(d);
                    case 0x70 -> {
                        reply = sendUnitData(d);
                        if (reply == null) {
                            continue;
                        }
                    }
                    case 0x00 -> {
                        continue;
                    }
                    default -> {
                        writeEncapsulation(out, header, session, 0x01, new byte[0]);
                        continue;
                    }
                }
                writeEncapsulation(out, header, session, 0, reply);
            }
        } catch (EOFException | java.net.SocketException ignored) {
            // client went away or the connection was dropped
        } catch (Throwable t) {
            if (!closed) {
                t.printStackTrace();
            }
        } finally {
            sockets.remove(socket);
        }
    }

    private static void writeEncapsulation(OutputStream out, byte[] requestHeader, int session, int status, byte[] data)
        throws IOException {

        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, ByteBuffer.wrap(requestHeader).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
        b.putShort(2, (short) data.length);
        b.putInt(4, session);
        b.putInt(8, status);
        System.arraycopy(requestHeader, 12, b.array(), 12, 8);
        b.putInt(20, 0);
        System.arraycopy(data, 0, b.array(), 24, data.length);
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    private byte[] sendRRData(ByteBuffer d) {
        d.position(6);
        int count = d.getShort() & 0xFFFF;
        byte[] request = null;
        for (int i = 0; i < count; i++) {
            int type = d.getShort() & 0xFFFF;
            int len = d.getShort() & 0xFFFF;
            byte[] item = new byte[len];
            d.get(item);
            if (type == 0xB2) {
                request = item;
            }
        }
        byte[] response = request == null ? errorReply(0, 0x08) : handle(request, UNCONNECTED_REPLY_SIZE);

        ByteBuffer r = ByteBuffer.allocate(6 + 2 + 4 + 4 + response.length).order(ByteOrder.LITTLE_ENDIAN);
        r.putInt(0).putShort((short) 0).putShort((short) 2);
        r.putShort((short) 0).putShort((short) 0);
        r.putShort((short) 0xB2).putShort((short) response.length).put(response);
        return r.array();
    }

    private byte[] sendUnitData(ByteBuffer d) {
        d.position(6);
        int count = d.getShort() & 0xFFFF;
        int connectionId = 0;
        byte[] payload = null;
        for (int i = 0; i < count; i++) {
            int type = d.getShort() & 0xFFFF;
            int len = d.getShort() & 0xFFFF;
            byte[] item = new byte[len];
            d.get(item);
            if (type == 0xA1) {
                connectionId = ByteBuffer.wrap(item).order(ByteOrder.LITTLE_ENDIAN).getInt();
            } else if (type == 0xB1) {
                payload = item;
            }
        }
        Connection connection = connections.get(connectionId);
        if (connection == null || payload == null || payload.length < 2) {
            return null;
        }

        byte[] request = new byte[payload.length - 2];
        System.arraycopy(payload, 2, request, 0, request.length);
        byte[] response = handle(request, connection.size);

        ByteBuffer r = ByteBuffer.allocate(6 + 2 + 8 + 4 + 2 + response.length).order(ByteOrder.LITTLE_ENDIAN);
        r.putInt(0).putShort((short) 0).putShort((short) 2);
        r.putShort((short) 0xA1).putShort((short) 4).putInt(connection.t2oId);
        r.putShort((short) 0xB1).putShort((short) (2 + response.length)).put(payload, 0, 2).put(response);
        return r.array();
    }

    private record Connection(int o2tId, int t2oId, int serial, int size) {}

    // ---- message router ----

    /**
     * Handle one message router request; the reply (header included) must fit in {@code replySize} bytes.
     */
    private byte[] handle(byte[] request, int replySize) {
        ByteBuffer b = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        int service = b.get() & 0xFF;
        int pathWords = b.get() & 0xFF;
        byte[] pathBytes = new byte[pathWords * 2];
        b.get(pathBytes);
        List<LogixTags.Segment> path = parseEPath(pathBytes);
        ByteBuffer data = b.slice().order(ByteOrder.LITTLE_ENDIAN);

        try {
            int classId = classOf(path);

            if (classId == 0x06) {
                return switch (service) {
                    case 0x52 -> unconnectedSend(data);
                    case 0x54, 0x5B -> forwardOpen(service, data);
                    case 0x4E -> forwardClose(data);
                    default -> errorReply(service, 0x08);
                };
            }
            if (classId == 0x02 && service == 0x0A) {
                return multipleServicePacket(data, replySize);
            }
            if (service == 0x55 && (classId == LogixTags.SYMBOL_CLASS || classId == PROGRAM_CLASS)) {
                return symbolList(path, data, replySize);
            }
            if (service == 0x0E && classId == 0xAC) {
                return controllerStatus(path);
            }
            if (service == 0x01 && classId == LogixTags.TEMPLATE_CLASS) {
                return templateAttributesAll(path);
            }
            if (service == 0x03) {
                return getAttributeList(path, data);
            }
            if (service == 0x01 && classId == 0x01) {
                return identity();
            }
            if (service == 0x4C && classId == LogixTags.TEMPLATE_CLASS) {
                return readTemplate(path, data, replySize);
            }

            LogixTags.Target target = tags.resolve(path);
            if (target == null) {
                return errorReply(service, 0x05);
            }

            synchronized (tags) {
                return switch (service) {
                    case 0x4C -> readTag(target, data, replySize, false);
                    case 0x52 -> readTag(target, data, replySize, true);
                    case 0x4D -> writeTag(target, data, false);
                    case 0x53 -> writeTag(target, data, true);
                    case 0x4E -> readModifyWrite(target, data);
                    default -> errorReply(service, 0x08);
                };
            }
        } catch (RuntimeException e) {
            return errorReply(service, 0x04);
        }
    }

    private static int classOf(List<LogixTags.Segment> path) {
        for (LogixTags.Segment s : path) {
            if (s.kind() == 'C') {
                return s.number();
            }
            if (s.kind() == 'S' && !s.name().startsWith("Program:")) {
                return -1;
            }
        }
        return -1;
    }

    private static int instanceOf(List<LogixTags.Segment> path) {
        for (LogixTags.Segment s : path) {
            if (s.kind() == 'I') {
                return s.number();
            }
        }
        return 0;
    }

    static List<LogixTags.Segment> parseEPath(byte[] p) {
        List<LogixTags.Segment> segments = new ArrayList<>();
        int i = 0;
        while (i < p.length) {
            int t = p[i] & 0xFF;
            if (t == 0x91) {
                int len = p[i + 1] & 0xFF;
                segments.add(LogixTags.Segment.symbol(new String(p, i + 2, len, StandardCharsets.US_ASCII)));
                i += 2 + len + (len % 2);
            } else if ((t & 0xE0) == 0x20) {
                char kind = switch (t & 0x1C) {
                    case 0x00 -> 'C';
                    case 0x04 -> 'I';
                    case 0x08 -> 'M';
                    case 0x10 -> 'A';
                    default -> '?';
                };
                int format = t & 0x03;
                if (format == 0) {
                    segments.add(LogixTags.Segment.of(kind, p[i + 1] & 0xFF));
                    i += 2;
                } else if (format == 1) {
                    segments.add(LogixTags.Segment.of(kind, (p[i + 2] & 0xFF) | (p[i + 3] & 0xFF) << 8));
                    i += 4;
                } else {
                    segments.add(LogixTags.Segment.of(kind, (int) LogixTags.readLong(p, i + 2, 4)));
                    i += 6;
                }
            } else if ((t & 0xE0) == 0x00) {
                // port segment: skip (extended link addresses carry a length)
                if ((t & 0x10) != 0) {
                    int len = p[i + 1] & 0xFF;
                    i += 2 + len + (len % 2);
                } else {
                    i += 2;
                }
            } else {
                throw new IllegalArgumentException("unsupported segment 0x" + Integer.toHexString(t));
            }
        }
        return segments;
    }

    private static byte[] reply(int service, int status, byte[] data) {
        byte[] r = new byte[4 + data.length];
        r[0] = (byte) (service | 0x80);
        r[2] = (byte) status;
        System.arraycopy(data, 0, r, 4, data.length);
        return r;
    }

    private static byte[] errorReply(int service, int status) {
        return reply(service, status, new byte[0]);
    }

    // ---- connection manager ----

    private byte[] unconnectedSend(ByteBuffer data) {
        data.get();
        data.get();
        int length = data.getShort() & 0xFFFF;
        byte[] embedded = new byte[length];
        data.get(embedded);
        return handle(embedded, UNCONNECTED_REPLY_SIZE);
    }

    private byte[] forwardOpen(int service, ByteBuffer data) {
        boolean large = service == 0x5B;
        data.get();
        data.get();
        data.getInt();
        int t2oId = data.getInt();
        int serial = data.getShort() & 0xFFFF;
        int vendor = data.getShort() & 0xFFFF;
        int originatorSerial = data.getInt();
        data.get();
        data.get();
        data.get();
        data.get();
        int o2tRpi = data.getInt();
        int o2tParams = large ? data.getInt() : data.getShort() & 0xFFFF;
        int t2oRpi = data.getInt();
        int t2oParams = large ? data.getInt() : data.getShort() & 0xFFFF;
        int size = Math.min(large ? o2tParams & 0xFFFF : o2tParams & 0x1FF, large ? t2oParams & 0xFFFF : t2oParams & 0x1FF);

        int o2tId = nextConnectionId.incrementAndGet();
        connections.put(o2tId, new Connection(o2tId, t2oId, serial, size));

        ByteBuffer r = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN);
        r.putInt(o2tId).putInt(t2oId).putShort((short) serial).putShort((short) vendor).putInt(originatorSerial);
        r.putInt(o2tRpi).putInt(t2oRpi).put((byte) 0).put((byte) 0);
        return reply(service, 0, r.array());
    }

    private byte[] forwardClose(ByteBuffer data) {
        data.get();
        data.get();
        int serial = data.getShort() & 0xFFFF;
        int vendor = data.getShort() & 0xFFFF;
        int originatorSerial = data.getInt();
        connections.values().removeIf(c -> c.serial() == serial);

        ByteBuffer r = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        r.putShort((short) serial).putShort((short) vendor).putInt(originatorSerial).put((byte) 0).put((byte) 0);
        return reply(0x4E, 0, r.array());
    }

    // ---- message router services ----

    private byte[] multipleServicePacket(ByteBuffer data, int replySize) {
        int count = data.getShort(0) & 0xFFFF;
        int[] offsets = new int[count + 1];
        for (int i = 0; i < count; i++) {
            offsets[i] = data.getShort(2 + 2 * i) & 0xFFFF;
        }
        offsets[count] = data.limit();

        int remaining = replySize - 4 - 2 - 2 * count;
        List<byte[]> replies = new ArrayList<>();
        boolean anyError = false;
        for (int i = 0; i < count; i++) {
            byte[] request = new byte[offsets[i + 1] - offsets[i]];
            data.get(offsets[i], request);
            byte[] r = handle(request, Math.max(remaining, 16));
            remaining -= r.length;
            replies.add(r);
            anyError |= r[2] != 0 && r[2] != STATUS_PARTIAL;
        }

        int total = 2 + 2 * count + replies.stream().mapToInt(r -> r.length).sum();
        ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) count);
        int offset = 2 + 2 * count;
        for (byte[] r : replies) {
            out.putShort((short) offset);
            offset += r.length;
        }
        replies.forEach(out::put);
        return reply(0x0A, anyError ? 0x1E : 0, out.array());
    }

    private byte[] symbolList(List<LogixTags.Segment> path, ByteBuffer data, int replySize) {
        String program = null;
        if (!path.isEmpty() && path.get(0).kind() == 'S') {
            program = path.get(0).name();
        }
        int start = instanceOf(path);

        List<LogixTags.Tag> symbols = tags.symbols(program);
        symbols.sort((a, b) -> Integer.compare(a.instanceId, b.instanceId));

        if (classOf(path) == PROGRAM_CLASS) {
            symbols.removeIf(t -> t.type != null);
        }
        int attributeCount = data.remaining() >= 2 ? data.getShort() & 0xFFFF : 0;
        int[] attributes = new int[attributeCount];
        for (int a = 0; a < attributeCount; a++) {
            attributes[a] = data.getShort() & 0xFFFF;
        }

        ByteBuffer out = ByteBuffer.allocate(replySize).order(ByteOrder.LITTLE_ENDIAN);
        boolean more = false;
        for (LogixTags.Tag t : symbols) {
            if (t.instanceId < start) {
                continue;
            }
            byte[] entry = symbolEntry(t, attributes);
            if (out.position() + entry.length > replySize - 4) {
                more = true;
                break;
            }
            out.put(entry);
        }
        byte[] r = new byte[out.position()];
        out.get(0, r);
        return reply(0x55, more ? STATUS_PARTIAL : 0, r);
    }

    /**
     * One entry of a Get Instance Attribute List reply: the instance id, then each attribute asked for: 1 name,
     * 2 symbol type, 3 symbol address, 7 element size, 8 dimensions.
     */
    private static byte[] symbolEntry(LogixTags.Tag t, int[] attributes) {
        byte[] name = t.name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer e = ByteBuffer.allocate(4 + attributes.length * 12 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        e.putInt(t.instanceId);
        for (int id : attributes) {
            switch (id) {
                case 1 -> e.putShort((short) name.length).put(name);
                case 2 -> e.putShort((short) t.symbolType());
                case 3 -> e.putInt(symbolAddress(t));
                case 7 -> e.putShort((short) (t.type == null ? 0 : t.type.size));
                case 8 -> {
                    for (int d = 0; d < 3; d++) {
                        e.putInt(d < t.dims.length ? t.dims[d] : 0);
                    }
                }
                default -> {
                }
            }
        }
        byte[] r = new byte[e.position()];
        e.get(0, r);
        return r;
    }

    /**
     * Attribute 3 of a symbol: where its data lies in controller memory (4-byte aligned); for a program's symbol, its
     * map id.
     */
    private static int symbolAddress(LogixTags.Tag t) {
        return t.type == null ? t.instanceId : t.instanceId << 12;
    }

    /**
     * Get Attribute Single of class 0xAC: attribute 0x0B the mode, 0x0C the edit number, each as two DINTs of which
     * the second holds the value.
     */
    private byte[] controllerStatus(List<LogixTags.Segment> path) {
        int attribute = -1;
        for (LogixTags.Segment s : path) {
            if (s.kind() == 'A') {
                attribute = s.number();
            }
        }
        ByteBuffer v = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        switch (attribute) {
            case 0x0B -> v.putInt(0).putInt(MODE_RUN);
            case 0x0C -> v.putInt(0).putInt(tags.changeCount);
            default -> {
                return errorReply(0x0E, 0x14);
            }
        }
        return reply(0x0E, 0, v.array());
    }

    /**
     * Get Attributes All of a template: handle, member count, a reserved word, definition size in words, structure
     * size.
     */
    private byte[] templateAttributesAll(List<LogixTags.Segment> path) {
        LogixTags.Template t = tags.template(instanceOf(path));
        if (t == null) {
            return errorReply(0x01, 0x05);
        }
        ByteBuffer v = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
        v.putShort((short) t.handle).putShort((short) t.members.size()).putShort((short) 0);
        v.putInt(t.objectDefinitionSize()).putInt(t.size);
        return reply(0x01, 0, v.array());
    }

    private byte[] getAttributeList(List<LogixTags.Segment> path, ByteBuffer data) {
        int classId = classOf(path);
        int instance = instanceOf(path);
        int count = data.getShort() & 0xFFFF;

        ByteBuffer out = ByteBuffer.allocate(2 + count * 12).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) count);
        for (int i = 0; i < count; i++) {
            int id = data.getShort() & 0xFFFF;
            out.putShort((short) id);
            byte[] value = attribute(classId, instance, id);
            if (value == null) {
                if (i == 0 && (classId != 0x01 && classId != 0xAC && classId != LogixTags.TEMPLATE_CLASS)) {
                    return errorReply(0x03, 0x05);
                }
                if (classId == LogixTags.TEMPLATE_CLASS && tags.template(instance) == null) {
                    return errorReply(0x03, 0x16);
                }
                out.putShort((short) 0x14);
            } else {
                out.putShort((short) 0);
                out.put(value);
            }
        }
        byte[] r = new byte[out.position()];
        out.get(0, r);
        return reply(0x03, 0, r);
    }

    private byte[] attribute(int classId, int instance, int id) {
        ByteBuffer v = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        if (classId == 0x01 && id == 4) {
            v.put((byte) tags.firmwareMajor).put((byte) tags.firmwareMinor);
        } else if (classId == 0xAC) {
            switch (id) {
                case 1 -> v.putShort((short) 1);
                case 2 -> v.putShort((short) 0x0E);
                case 3 -> v.putInt(0x5A);
                case 4 -> v.putInt(tags.firmwareMajor << 8 | tags.firmwareMinor);
                case 10 -> v.putInt(tags.changeCount);
                default -> {
                    return null;
                }
            }
        } else if (classId == LogixTags.SYMBOL_CLASS && id == 3 && tags.tag(instance) != null) {
            v.putInt(symbolAddress(tags.tag(instance)));
        } else if (classId == PROGRAM_CLASS && id == 0x10 && tags.tag(instance) != null) {
            v.putShort((short) instance);
        } else if (classId == LogixTags.TEMPLATE_CLASS) {
            LogixTags.Template t = tags.template(instance);
            if (t == null) {
                return null;
            }
            switch (id) {
                case 1 -> v.putShort((short) t.handle);
                case 2 -> v.putShort((short) t.members.size());
                case 4 -> v.putInt(t.objectDefinitionSize());
                case 5 -> v.putInt(t.size);
                default -> {
                    return null;
                }
            }
        } else {
            return null;
        }
        byte[] r = new byte[v.position()];
        v.get(0, r);
        return r;
    }

    private byte[] identity() {
        byte[] name = "1756-L83E/B Logix stand-in".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer out = ByteBuffer.allocate(15 + name.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        out.putShort((short) 1).putShort((short) 0x0E).putShort((short) 0xA6);
        out.put((byte) tags.firmwareMajor).put((byte) tags.firmwareMinor);
        out.putShort((short) 0x3160).putInt(0x00C0FFEE);
        out.put((byte) name.length).put(name).put((byte) 3);
        return reply(0x01, 0, out.array());
    }

    private byte[] readTemplate(List<LogixTags.Segment> path, ByteBuffer data, int replySize) {
        LogixTags.Template t = tags.template(instanceOf(path));
        if (t == null) {
            return errorReply(0x4C, 0x05);
        }
        int offset = data.getInt();
        int length = data.getShort() & 0xFFFF;

        int chunk = Math.min(length, (replySize - 8) & ~3);
        byte[] out = new byte[Math.max(0, chunk)];
        for (int i = 0; i < out.length; i++) {
            int at = offset + i;
            out[i] = at < t.definition.length ? t.definition[at] : 0;
        }
        return reply(0x4C, chunk < length ? STATUS_PARTIAL : 0, out);
    }

    private static byte[] typeHeader(LogixTags.Type type) {
        if (type.template != null) {
            return new byte[]{(byte) 0xA0, 0x02, (byte) type.template.handle, (byte) (type.template.handle >> 8)};
        }
        return new byte[]{(byte) type.code, (byte) (type.code >> 8)};
    }

    private byte[] readTag(LogixTags.Target target, ByteBuffer data, int replySize, boolean fragmented) {
        int service = fragmented ? 0x52 : 0x4C;
        int count = data.getShort() & 0xFFFF;
        int offset = fragmented ? data.getInt() : 0;

        if (count > target.count()) {
            return errorReply(service, 0x05);
        }
        byte[] header = typeHeader(target.type());
        int total = count * target.type().size;

        if (target.bit() >= 0) {
            byte value = (byte) (((target.data()[target.offset()] >> target.bit()) & 1) == 1 ? 1 : 0);
            return reply(service, 0, concat(header, new byte[]{value}));
        }

        int available = Math.max(8, replySize - 4 - header.length);
        int chunk = Math.max(0, Math.min(total - offset, fragmented ? available : total));
        byte[] value = new byte[chunk];
        System.arraycopy(target.data(), target.offset() + offset, value, 0, chunk);
        return reply(service, offset + chunk < total ? STATUS_PARTIAL : 0, concat(header, value));
    }

    private byte[] writeTag(LogixTags.Target target, ByteBuffer data, boolean fragmented) {
        int service = fragmented ? 0x53 : 0x4D;
        int type = data.getShort() & 0xFFFF;
        LogixTags.Type targetType = target.type();
        if (type == 0x02A0) {
            int handle = data.getShort() & 0xFFFF;
            if (targetType.template == null || targetType.template.handle != handle) {
                return reply(service, 0xFF, new byte[0]);
            }
        } else if (targetType.template != null || (targetType.code != type && !(targetType.code == 0xD3 && type == 0xC4))) {
            return reply(service, 0xFF, new byte[0]);
        }
        int count = data.getShort() & 0xFFFF;
        int offset = fragmented ? data.getInt() : 0;
        byte[] value = new byte[data.remaining()];
        data.get(value);

        if (count > target.count() || offset + value.length > target.count() * targetType.size) {
            return errorReply(service, 0x05);
        }
        if (target.bit() >= 0) {
            byte host = target.data()[target.offset()];
            target.data()[target.offset()] = (byte) (value.length > 0 && value[0] != 0
                ? host | (1 << target.bit()) : host & ~(1 << target.bit()));
        } else {
            System.arraycopy(value, 0, target.data(), target.offset() + offset, value.length);
        }
        return reply(service, 0, new byte[0]);
    }

    private byte[] readModifyWrite(LogixTags.Target target, ByteBuffer data) {
        int size = data.getShort() & 0xFFFF;
        if (size > target.type().size || target.type().template != null) {
            return errorReply(0x4E, 0x05);
        }
        byte[] or = new byte[size];
        byte[] and = new byte[size];
        data.get(or);
        data.get(and);
        for (int i = 0; i < size; i++) {
            int at = target.offset() + i;
            target.data()[at] = (byte) ((target.data()[at] | or[i]) & and[i]);
        }
        return reply(0x4E, 0, new byte[0]);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

}
