// Stand-in for an Allen-Bradley PCCC PLC (MicroLogix, SLC 5/0x, PLC-5): EtherNet/IP (PCCC encapsulated in SendRRData) and CSP server on localhost, with its data files in memory.
package com.garvozo.devices.pccc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simulated PCCC controller. Answers, on a local address:
 * <ul>
 *     <li>EtherNet/IP encapsulation (RegisterSession, UnRegisterSession, SendRRData carrying a PCCC command in item
 *     0x91) on the EtherNet/IP port, and CSP (the 28-byte header of the older AB Ethernet protocol) on the CSP
 *     port;</li>
 *     <li>PCCC: diagnostic status (0x06/0x03, the processor model at reply offset 5), and command 0x0F with the
 *     typed logical reads 0xA1/0xA2, write 0xAA and masked write 0xAB (MicroLogix, SLC), word range read 0x01,
 *     word range write 0x00, read-modify-write 0x26 and section size 0x29 (PLC-5).</li>
 * </ul>
 * The data files are seeded from lines:
 * <pre>
 * # comment
 * model 1763-LEC         (MicroLogix: 1763-LEC, 1762-LRC, 1764-LSP, 1766-LEC; SLC: 5/03, 5/04, 5/05; PLC-5: PLC-5)
 * file N7 10             (a data file: type letter(s) O I S B T C R N F ST L, file number, element count)
 * set N7:0 42            (a value: N B S O I words, L longs, F floats, ST strings, T C R sub-elements .PRE .ACC)
 * </pre>
 * Without file lines the controller has O0 I1 S2 B3 T4 C5 R6 N7 F8 ST9 L10. The file directory a MicroLogix or SLC
 * driver browses lies in file 0 under the model's file type (1 for SLC, 2 or 3 for MicroLogix).
 * <p>
 * Usage: {@code PcccPlc <eip-port> [csp-port|0] [seed-file] [bind-address]}.
 */
public class PcccPlc implements AutoCloseable {

    enum Family { MICROLOGIX, SLC, PLC5 }

    /**
     * A data file: its type letter(s), element size in bytes and the bytes of its elements.
     */
    static final class DataFile {
        final String type;
        final int elementSize;
        byte[] data;

        DataFile(String type, int elements) {
            this.type = type;
            this.elementSize = elementSize(type);
            this.data = new byte[elements * elementSize];
        }
    }

    private static final String[] DEFAULT_FILES = {"O0 2", "I1 2", "S2 66", "B3 4", "T4 4", "C5 4", "R6 2", "N7 10",
        "F8 5", "ST9 2", "L10 4"};

    private final TreeMap<Integer, DataFile> files = new TreeMap<>();
    private String model = "1763-LEC";
    private Family family = Family.MICROLOGIX;

    private final List<ServerSocket> serverSockets = new ArrayList<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean closed = false;

    private PcccPlc(List<String> seedLines) {
        boolean filesGiven = seedLines.stream().anyMatch(l -> l.strip().startsWith("file "));
        if (!filesGiven) {
            for (String f : DEFAULT_FILES) {
                apply("file " + f);
            }
        }
        seedLines.forEach(this::apply);
    }

    /**
     * Start a PLC on 127.0.0.1.
     *
     * @param eipPort  the EtherNet/IP port (0 for any free port).
     * @param cspPort  the CSP port, or -1 for none.
     * @param seedFile the seed lines, may be null.
     */
    public static PcccPlc start(int eipPort, int cspPort, Path seedFile) throws IOException {
        return start(InetAddress.getLoopbackAddress(), eipPort, cspPort,
            seedFile == null ? List.of() : Files.readAllLines(seedFile));
    }

    /**
     * Start a PLC on a local address (the PCCC drivers use the fixed ports 44818 and 2222, so PLCs side by side need
     * addresses of their own, like 127.0.0.2).
     */
    public static PcccPlc start(InetAddress bindAddress, int eipPort, int cspPort, List<String> seedLines)
        throws IOException {

        PcccPlc plc = new PcccPlc(seedLines);
        try {
            plc.listen(bindAddress, eipPort, false);
            if (cspPort >= 0) {
                plc.listen(bindAddress, cspPort, true);
            }
        } catch (IOException e) {
            plc.close();
            throw e;
        }
        return plc;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PcccPlc <eip-port> [csp-port|0] [seed-file] [bind-address]");
            System.exit(1);
        }
        int cspPort = args.length > 1 && !args[1].equals("0") ? Integer.parseInt(args[1]) : -1;
        List<String> seed = args.length > 2 ? Files.readAllLines(Path.of(args[2])) : List.of();
        InetAddress bind = args.length > 3 ? InetAddress.getByName(args[3]) : InetAddress.getLoopbackAddress();
        if (!bind.isLoopbackAddress()) {
            throw new IllegalArgumentException("only a loopback address may be used: " + bind);
        }
        PcccPlc plc = start(bind, Integer.parseInt(args[0]), cspPort, seed);
        System.out.println("PCCC PLC stand-in (" + plc.model + ") listening on " + bind.getHostAddress() + ":"
            + plc.getPort() + (cspPort >= 0 ? " and CSP port " + plc.serverSockets.get(1).getLocalPort() : ""));
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSockets.get(0).getLocalPort();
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
    }

    @Override
    public void close() {
        closed = true;
        for (ServerSocket s : serverSockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        dropConnections();
    }

    // ---- seeding and values ----

    public synchronized void apply(String line) {
        String l = line.strip();
        if (l.isEmpty() || l.startsWith("#")) {
            return;
        }
        String[] parts = l.split("\\s+", 3);
        switch (parts[0]) {
            case "model" -> {
                model = parts[1];
                family = model.startsWith("5/") ? Family.SLC : model.startsWith("PLC-5") ? Family.PLC5 : Family.MICROLOGIX;
            }
            case "file" -> {
                String name = parts[1].toUpperCase();
                int digits = firstDigit(name);
                files.put(Integer.parseInt(name.substring(digits)),
                    new DataFile(name.substring(0, digits), Integer.parseInt(parts[2])));
            }
            case "set" -> set(parts[1], parts[2]);
            default -> throw new IllegalArgumentException("unknown seed line: " + line);
        }
    }

    /**
     * Assign a value to {@code N7:0}, {@code F8:1}, {@code ST9:0}, {@code T4:0.ACC}, {@code B3:0/5}.
     */
    public synchronized void set(String address, String value) {
        Location at = locate(address);
        DataFile file = at.file;
        switch (file.type) {
            case "F" -> {
                byte[] b = le(Float.floatToIntBits(Float.parseFloat(value)), 4);
                if (family == Family.PLC5) {
                    swapWords(b);
                }
                System.arraycopy(b, 0, file.data, at.offset, 4);
            }
            case "L" -> System.arraycopy(le(Long.parseLong(value), 4), 0, file.data, at.offset, 4);
            case "ST" -> {
                byte[] text = value.getBytes(StandardCharsets.US_ASCII);
                int length = Math.min(text.length, file.elementSize - 2);
                byte[] chars = new byte[file.elementSize - 2];
                System.arraycopy(text, 0, chars, 0, length);
                swapBytePairs(chars);
                System.arraycopy(le(length, 2), 0, file.data, at.offset, 2);
                System.arraycopy(chars, 0, file.data, at.offset + 2, chars.length);
            }
            default -> {
                int word = readWord(file.data, at.offset);
                if (at.bit >= 0) {
                    boolean on = value.equals("1") || value.equalsIgnoreCase("true");
                    word = on ? word | (1 << at.bit) : word & ~(1 << at.bit);
                } else {
                    word = Integer.parseInt(value);
                }
                System.arraycopy(le(word, 2), 0, file.data, at.offset, 2);
            }
        }
    }

    /**
     * @return the value at an address, as {@link #set} takes it.
     */
    public synchronized String get(String address) {
        Location at = locate(address);
        DataFile file = at.file;
        return switch (file.type) {
            case "F" -> {
                byte[] b = new byte[4];
                System.arraycopy(file.data, at.offset, b, 0, 4);
                if (family == Family.PLC5) {
                    swapWords(b);
                }
                yield String.valueOf(Float.intBitsToFloat((int) readLe(b, 0, 4)));
            }
            case "L" -> String.valueOf((int) readLe(file.data, at.offset, 4));
            case "ST" -> {
                int length = readWord(file.data, at.offset);
                byte[] chars = new byte[file.elementSize - 2];
                System.arraycopy(file.data, at.offset + 2, chars, 0, chars.length);
                swapBytePairs(chars);
                yield new String(chars, 0, Math.min(length, chars.length), StandardCharsets.US_ASCII);
            }
            default -> {
                short word = (short) readWord(file.data, at.offset);
                yield at.bit >= 0 ? String.valueOf((word >> at.bit) & 1) : String.valueOf(word);
            }
        };
    }

    private record Location(DataFile file, int offset, int bit) {}

    private Location locate(String address) {
        String a = address.toUpperCase();
        int colon = a.indexOf(':');
        int digits = firstDigit(a.substring(0, colon));
        DataFile file = files.get(Integer.parseInt(a.substring(digits, colon)));
        if (file == null) {
            throw new IllegalArgumentException("no such file: " + address);
        }
        String rest = a.substring(colon + 1);
        int bit = -1;
        if (rest.contains("/")) {
            bit = Integer.parseInt(rest.substring(rest.indexOf('/') + 1));
            rest = rest.substring(0, rest.indexOf('/'));
        }
        int sub = 0;
        if (rest.contains(".")) {
            sub = switch (rest.substring(rest.indexOf('.') + 1)) {
                case "PRE", "LEN" -> 1;
                case "ACC", "POS" -> 2;
                default -> 0;
            };
            rest = rest.substring(0, rest.indexOf('.'));
        }
        int start = Integer.parseInt(rest) * file.elementSize;
        if (start + file.elementSize > file.data.length) {
            throw new IllegalArgumentException("no such element: " + address);
        }
        return new Location(file, start + sub * 2, bit);
    }

    // ---- sessions ----

    private void listen(InetAddress bindAddress, int port, boolean csp) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(bindAddress, port));
        serverSockets.add(serverSocket);

        Thread acceptor = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = serverSocket.accept();
                    socket.setTcpNoDelay(true);
                    sockets.add(socket);
                    Thread t = new Thread(() -> serve(socket, csp), "pccc-plc-session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!closed) {
                        System.err.println("accept failed: " + e);
                    }
                }
            }
        }, "pccc-plc-" + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket, boolean csp) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int session = new Random().nextInt() | 1;

            while (true) {
                byte[] reply = csp ? serveCsp(in, session) : serveEip(in, session);
                if (reply == null) {
                    return;
                }
                if (reply.length > 0) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (EOFException | SocketException ignored) {
            // the client went away or the connection was dropped
        } catch (Throwable t) {
            if (!closed) {
                t.printStackTrace();
            }
        } finally {
            sockets.remove(socket);
        }
    }

    /**
     * One EtherNet/IP message: 24-byte header (command, length, session, status, sender context, options), data.
     */
    private byte[] serveEip(DataInputStream in, int session) throws IOException {
        byte[] header = new byte[24];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = h.getShort(0) & 0xFFFF;
        byte[] data = new byte[h.getShort(2) & 0xFFFF];
        in.readFully(data);

        byte[] replyData;
        int status = 0;
        switch (command) {
            case 0x65 -> replyData = data;
            case 0x66 -> {
                return null;
            }
            case 0x6F -> {
                replyData = sendRRData(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                if (replyData == null) {
                    replyData = new byte[0];
                    status = 0x03;
                }
            }
            default -> {
                replyData = new byte[0];
                status = 0x01;
            }
        }

        ByteBuffer r = ByteBuffer.allocate(24 + replyData.length).order(ByteOrder.LITTLE_ENDIAN);
        r.putShort((short) command).putShort((short) replyData.length).putInt(session).putInt(status);
        r.put(header, 12, 8).putInt(0).put(replyData);
        return r.array();
    }

    /**
     * SendRRData: interface handle, timeout, items; the PCCC command is the data of item 0x91. The reply carries a
     * null address item and the PCCC reply in item 0x91.
     */
    private byte[] sendRRData(ByteBuffer d) {
        d.position(6);
        int count = d.getShort() & 0xFFFF;
        byte[] pccc = null;
        for (int i = 0; i < count && d.remaining() >= 4; i++) {
            int type = d.getShort() & 0xFFFF;
            byte[] item = new byte[d.getShort() & 0xFFFF];
            d.get(item);
            if (type == 0x91) {
                pccc = item;
            }
        }
        if (pccc == null) {
            return null;
        }
        byte[] reply = pccc(pccc);

        ByteBuffer r = ByteBuffer.allocate(16 + reply.length).order(ByteOrder.LITTLE_ENDIAN);
        r.putInt(0).putShort((short) 0).putShort((short) 2);
        r.putShort((short) 0).putShort((short) 0);
        r.putShort((short) 0x91).putShort((short) reply.length).put(reply);
        return r.array();
    }

    /**
     * One CSP message: command (1 request, 2 reply), type (1 connect, 7 PCCC), big-endian payload length, session,
     * status, context; a PCCC payload starts with 4 LSAP bytes.
     */
    private byte[] serveCsp(DataInputStream in, int session) throws IOException {
        byte[] header = new byte[28];
        in.readFully(header);
        int type = header[1];
        int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
        byte[] payload = new byte[length];
        in.readFully(payload);

        byte[] replyPayload;
        if (type == 0x01) {
            replyPayload = new byte[0];
        } else if (type == 0x07 && payload.length >= 4) {
            byte[] command = new byte[payload.length - 4];
            System.arraycopy(payload, 4, command, 0, command.length);
            byte[] reply = pccc(command);
            replyPayload = new byte[4 + reply.length];
            replyPayload[0] = payload[2];
            replyPayload[1] = payload[1];
            replyPayload[2] = payload[0];
            System.arraycopy(reply, 0, replyPayload, 4, reply.length);
        } else {
            return new byte[0];
        }

        ByteBuffer r = ByteBuffer.allocate(28 + replyPayload.length);
        r.put(0, (byte) 0x02).put(1, (byte) type);
        r.putShort(2, (short) replyPayload.length);
        r.order(ByteOrder.LITTLE_ENDIAN).putInt(4, session).putInt(8, 0);
        r.position(12);
        r.put(header, 12, 16).put(replyPayload);
        return r.array();
    }

    // ---- PCCC ----

    private static final int STS_ILLEGAL_COMMAND = 0x10;
    private static final int STS_ADDRESS_PROBLEM = 0x50;

    /**
     * Execute a PCCC command {@code [CMD][STS][TNS TNS][FNC]...}; the reply is {@code [CMD|0x40][STS][TNS TNS]...}.
     */
    synchronized byte[] pccc(byte[] c) {
        if (c.length < 5) {
            return new byte[]{(byte) 0x40, (byte) STS_ILLEGAL_COMMAND, 0, 0};
        }
        int cmd = c[0] & 0xFF;
        int fnc = c[4] & 0xFF;
        ByteBuffer b = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
        b.position(5);

        try {
            byte[] data;
            if (cmd == 0x06 && fnc == 0x03) {
                data = diagnosticStatus();
            } else if (cmd == 0x0F) {
                data = switch (fnc) {
                    case 0xA1, 0xA2 -> typedRead(b, fnc == 0xA2);
                    case 0xAA -> typedWrite(b, false);
                    case 0xAB -> typedWrite(b, true);
                    case 0x01 -> wordRangeRead(b);
                    case 0x00 -> wordRangeWrite(b);
                    case 0x26 -> readModifyWrite(b);
                    case 0x29 -> sectionSize(b);
                    default -> null;
                };
            } else {
                data = null;
            }
            return data == null ? reply(c, STS_ILLEGAL_COMMAND, new byte[0]) : reply(c, 0, data);
        } catch (RuntimeException e) {
            return reply(c, STS_ADDRESS_PROBLEM, new byte[0]);
        }
    }

    private static byte[] reply(byte[] command, int status, byte[] data) {
        byte[] r = new byte[4 + data.length];
        r[0] = (byte) (command[0] | 0x40);
        r[1] = (byte) status;
        r[2] = command[2];
        r[3] = command[3];
        System.arraycopy(data, 0, r, 4, data.length);
        return r;
    }

    /**
     * Diagnostic status: 5 bytes of mode and series, the model in 11 characters, then revision bytes.
     */
    private byte[] diagnosticStatus() {
        byte[] r = new byte[24];
        r[0] = (byte) 0xEE;
        r[1] = (byte) 0x42;
        byte[] name = String.format("%-11s", model).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, r, 5, 11);
        return r;
    }

    /**
     * 0xA1/0xA2: byte count, file number, file type, element (and sub-element for 0xA2).
     */
    private byte[] typedRead(ByteBuffer b, boolean withSubElement) {
        int count = b.get() & 0xFF;
        int fileNumber = number(b);
        int fileType = b.get() & 0xFF;
        int element = number(b);
        int sub = withSubElement && b.hasRemaining() ? number(b) : 0;

        byte[] source;
        int offset;
        if (fileType < 0x80) {
            // file 0 under the model's type: the system area holding the file directory, addressed in words
            source = directory();
            offset = element * 2;
        } else {
            DataFile file = file(fileNumber);
            source = file.data;
            offset = element * file.elementSize + sub * 2;
        }
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) {
            int at = offset + i;
            out[i] = at < source.length ? source[at] : 0;
        }
        if (fileType >= 0x80 && offset + count > source.length) {
            throw new IllegalArgumentException("read past the end of file " + fileNumber);
        }
        return out;
    }

    /**
     * 0xAA/0xAB: byte count, file number, file type, element, sub-element, (mask,) data.
     */
    private byte[] typedWrite(ByteBuffer b, boolean masked) {
        int count = b.get() & 0xFF;
        DataFile file = file(number(b));
        b.get();
        int element = number(b);
        int sub = number(b);
        int offset = element * file.elementSize + sub * 2;
        int mask = masked ? b.getShort() & 0xFFFF : 0xFFFF;

        byte[] value = new byte[Math.min(count, b.remaining())];
        b.get(value);
        if (offset + value.length > file.data.length) {
            throw new IllegalArgumentException("write past the end of the file");
        }
        if (masked) {
            int old = readWord(file.data, offset);
            int word = (old & ~mask) | ((int) readLe(value, 0, Math.min(2, value.length)) & mask);
            System.arraycopy(le(word, 2), 0, file.data, offset, 2);
        } else {
            System.arraycopy(value, 0, file.data, offset, value.length);
        }
        return new byte[0];
    }

    /**
     * A PLC-5 logical binary address: level mask, then the levels it flags (data table, file, element, sub-element);
     * the mask is returned last.
     */
    private int[] plc5Address(ByteBuffer b) {
        int mask = b.get() & 0xFF;
        int[] levels = new int[5];
        levels[4] = mask;
        for (int level = 0; level < 4; level++) {
            if ((mask & (1 << level)) != 0) {
                levels[level] = number(b);
            }
        }
        return levels;
    }

    private byte[] wordRangeRead(ByteBuffer b) {
        int packetOffset = b.getShort() & 0xFFFF;
        int words = b.getShort() & 0xFFFF;
        int[] address = plc5Address(b);
        int size = b.get() & 0xFF;
        DataFile file = file(address[1]);
        int offset = address[2] * file.elementSize + address[3] * 2 + packetOffset * 2;
        int count = Math.max(size, words * 2);
        if (offset + count > file.data.length) {
            throw new IllegalArgumentException("read past the end of the file");
        }
        byte[] out = new byte[count];
        System.arraycopy(file.data, offset, out, 0, count);
        return out;
    }

    private byte[] wordRangeWrite(ByteBuffer b) {
        int packetOffset = b.getShort() & 0xFFFF;
        b.getShort();
        int[] address = plc5Address(b);
        DataFile file = file(address[1]);
        int offset = address[2] * file.elementSize + address[3] * 2 + packetOffset * 2;
        byte[] value = new byte[b.remaining()];
        b.get(value);
        if (offset + value.length > file.data.length) {
            throw new IllegalArgumentException("write past the end of the file");
        }
        System.arraycopy(value, 0, file.data, offset, value.length);
        return new byte[0];
    }

    /**
     * 0x26: address, AND mask, OR mask (one word).
     */
    private byte[] readModifyWrite(ByteBuffer b) {
        int[] address = plc5Address(b);
        DataFile file = file(address[1]);
        int offset = address[2] * file.elementSize + address[3] * 2;
        int and = b.getShort() & 0xFFFF;
        int or = b.getShort() & 0xFFFF;
        int word = (readWord(file.data, offset) & and) | or;
        System.arraycopy(le(word, 2), 0, file.data, offset, 2);
        return new byte[0];
    }

    /**
     * 0x29: of the data table (number of files) or of one file (element count and file type).
     */
    private byte[] sectionSize(ByteBuffer b) {
        int[] address = plc5Address(b);
        ByteBuffer r = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN);
        if ((address[4] & 0x02) == 0) {
            r.putShort((short) 0).putShort((short) (files.lastKey() + 1));
            return r.array();
        }
        DataFile file = files.get(address[1]);
        if (file == null) {
            r.putShort((short) 0).putShort((short) 0).put((byte) 0);
        } else {
            r.putShort((short) 0).putShort((short) (file.data.length / file.elementSize)).put((byte) plc5TypeCode(file));
        }
        return r.array();
    }

    private DataFile file(int number) {
        DataFile file = files.get(number);
        if (file == null) {
            throw new IllegalArgumentException("no file " + number);
        }
        return file;
    }

    /**
     * The system area a MicroLogix or SLC driver browses: at the model's memory address the ladder file count, two
     * more counts and the data file count; from there, 10 bytes per file: the data files' type and size.
     */
    private byte[] directory() {
        boolean micrologix = family != Family.SLC;
        int memoryAddress = model.startsWith("1766") ? 56 : 46;
        int definitionOffset = micrologix ? 58 : 34;
        int ladderFiles = 2;
        int dataFiles = files.isEmpty() ? 0 : files.lastKey() + 1;

        byte[] area = new byte[(ladderFiles + dataFiles) * 10 + memoryAddress + definitionOffset + 10];
        ByteBuffer a = ByteBuffer.wrap(area).order(ByteOrder.LITTLE_ENDIAN);
        a.putShort(memoryAddress, (short) ladderFiles);
        a.putShort(memoryAddress + 6, (short) dataFiles);

        int first = ladderFiles * 10 + memoryAddress + definitionOffset - 1;
        for (int n = 0; n < dataFiles; n++) {
            DataFile file = files.get(n);
            if (file != null) {
                a.put(first + n * 10, (byte) browseTypeCode(file.type));
                // The drivers read the size of the output and input files in words.
                boolean io = file.type.equals("O") || file.type.equals("I");
                a.putShort(first + n * 10 + 1, (short) (io ? file.data.length / 2 : file.data.length));
            }
        }
        return area;
    }

    private static int browseTypeCode(String type) {
        return switch (type) {
            case "O" -> 130;
            case "I" -> 131;
            case "S" -> 132;
            case "B" -> 133;
            case "T" -> 134;
            case "C" -> 135;
            case "R" -> 136;
            case "N" -> 137;
            case "F" -> 138;
            case "ST" -> 141;
            case "L" -> 145;
            default -> 0;
        };
    }

    private static int plc5TypeCode(DataFile file) {
        return switch (file.type) {
            case "B" -> 0x10;
            case "T" -> 0x50;
            case "C" -> 0x60;
            case "R" -> 0x70;
            case "F" -> 0x08;
            case "ST" -> 0x1E;
            default -> 0x40;
        };
    }

    private static int elementSize(String type) {
        return switch (type) {
            case "T", "C", "R" -> 6;
            case "F", "L" -> 4;
            case "ST" -> 84;
            default -> 2;
        };
    }

    // ---- bytes ----

    /**
     * A number of a PCCC address: one byte, or 0xFF and two bytes (low first).
     */
    private static int number(ByteBuffer b) {
        int n = b.get() & 0xFF;
        return n == 0xFF ? b.getShort() & 0xFFFF : n;
    }

    private static int firstDigit(String s) {
        int i = 0;
        while (i < s.length() && !Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int readWord(byte[] data, int offset) {
        return (int) readLe(data, offset, 2);
    }

    private static long readLe(byte[] data, int offset, int size) {
        long v = 0;
        for (int i = 0; i < size; i++) {
            v |= (data[offset + i] & 0xFFL) << (8 * i);
        }
        return v;
    }

    private static byte[] le(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (value >>> (8 * i));
        }
        return b;
    }

    private static void swapWords(byte[] b) {
        for (int i = 0; i + 3 < b.length; i += 4) {
            byte b0 = b[i];
            byte b1 = b[i + 1];
            b[i] = b[i + 2];
            b[i + 1] = b[i + 3];
            b[i + 2] = b0;
            b[i + 3] = b1;
        }
    }

    private static void swapBytePairs(byte[] b) {
        for (int i = 0; i + 1 < b.length; i += 2) {
            byte t = b[i];
            b[i] = b[i + 1];
            b[i + 1] = t;
        }
    }
}
