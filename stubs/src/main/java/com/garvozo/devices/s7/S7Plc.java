/* Stand-in for a Siemens S7 PLC (S7-300/400/1200/1500) speaking S7 communication over ISO-on-TCP (TPKT + COTP). */
package com.garvozo.devices.s7;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An S7 PLC with its memory in RAM: inputs (I, area 0x81), outputs (Q, 0x82), flags (M, 0x83), data blocks DB1 to
 * DB{@value #DATA_BLOCKS} (0x84), each {@value #AREA_SIZE} bytes, and {@value #TIMERS} counters (0x1C) and timers
 * (0x1D) of one 16-bit word each, kept as the raw (BCD) words. All memory starts zeroed.
 * <p>
 * It answers a COTP connection request with a connection confirm, and in COTP data units the S7 jobs setup
 * communication (the PDU size is the smaller of the one asked for and its own maximum), read var and write var.
 * An item of a data block it does not have answers 0x0A (object does not exist), one beyond the end of an area
 * 0x05 (address out of range). For tests it can stop answering ({@link #setSilent(boolean)}).
 * <p>
 * {@code main}: {@code <port> [max-pdu-size]} listens on 127.0.0.1 until stopped.
 */
public class S7Plc implements AutoCloseable {

    public static final int AREA_SIZE = 8192;
    public static final int DATA_BLOCKS = 100;
    public static final int TIMERS = 512;
    public static final int DEFAULT_MAX_PDU_SIZE = 480;

    public static final int INPUTS = 0x81;
    public static final int OUTPUTS = 0x82;
    public static final int FLAGS = 0x83;
    public static final int DATA_BLOCK = 0x84;
    public static final int COUNTERS = 0x1C;
    public static final int TIMER_AREA = 0x1D;

    private static final byte OK = (byte) 0xFF;
    private static final byte OBJECT_DOES_NOT_EXIST = 0x0A;
    private static final byte ADDRESS_OUT_OF_RANGE = 0x05;

    private final Map<Long, byte[]> memory = new ConcurrentHashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final AtomicInteger connections = new AtomicInteger();
    private final int maxPduSize;
    private final ServerSocket server;
    private volatile boolean silent = false;

    private S7Plc(ServerSocket server, int maxPduSize) {
        this.server = server;
        this.maxPduSize = maxPduSize;
    }

    public static S7Plc start(int port) throws IOException {
        return start(port, DEFAULT_MAX_PDU_SIZE);
    }

    /**
     * Listens on 127.0.0.1:{@code port} (0 for any free port) with the given maximum PDU size.
     */
    public static S7Plc start(int port, int maxPduSize) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        S7Plc plc = new S7Plc(server, maxPduSize);

        Thread acceptor = new Thread(plc::acceptLoop, "S7Plc-accept-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();

        return plc;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: S7Plc <port> [max-pdu-size]");
            System.exit(2);
        }
        int maxPdu = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_MAX_PDU_SIZE;
        S7Plc plc = start(Integer.parseInt(args[0]), maxPdu);
        System.out.printf("S7 PLC listening on 127.0.0.1:%d (max PDU size %d)%n", plc.getPort(), maxPdu);
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * @return the number of TCP connections accepted so far.
     */
    public int getConnectionCount() {
        return connections.get();
    }

    /**
     * While silent, messages are read and dropped without an answer.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Reads {@code length} bytes of an area (for timers and counters: 2 bytes per timer or counter, from number * 2).
     */
    public synchronized byte[] read(int area, int dataBlock, int offset, int length) {
        byte[] bs = new byte[length];
        System.arraycopy(bytesOf(area, dataBlock), offset, bs, 0, length);
        return bs;
    }

    public synchronized void write(int area, int dataBlock, int offset, byte[] bs) {
        System.arraycopy(bs, 0, bytesOf(area, dataBlock), offset, bs.length);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private byte[] bytesOf(int area, int dataBlock) {
        int size = area == COUNTERS || area == TIMER_AREA ? TIMERS * 2 : AREA_SIZE;
        long key = ((long) area << 32) | (area == DATA_BLOCK ? dataBlock : 0);
        return memory.computeIfAbsent(key, k -> new byte[size]);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections.incrementAndGet();
                sockets.add(socket);
                Thread t = new Thread(() -> serve(socket), "S7Plc-connection-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            int pduSize = maxPduSize;

            while (true) {
                // TPKT: version, reserved, length of the whole packet
                byte[] tpkt = new byte[4];
                in.readFully(tpkt);
                int length = ((tpkt[2] & 0xFF) << 8) | (tpkt[3] & 0xFF);
                byte[] packet = new byte[length - 4];
                in.readFully(packet);

                if (silent) {
                    continue;
                }

                ByteBuffer cotp = ByteBuffer.wrap(packet);
                int lengthIndicator = cotp.get() & 0xFF;
                int type = cotp.get() & 0xF0;

                byte[] reply;
                if (type == 0xE0) {
                    reply = connectConfirm(cotp.getShort(4));
                } else if (type == 0xF0) {
                    ByteBuffer s7 = ByteBuffer.wrap(packet, 1 + lengthIndicator, packet.length - 1 - lengthIndicator)
                            .slice();
                    ByteBuffer job = answer(s7, pduSize);
                    if (job.get(10) == (byte) 0xF0 && job.get(1) == 0x03) {
                        pduSize = job.getShort(16);
                    }
                    reply = data(job);
                } else {
                    return;
                }

                out.write(reply);
                out.flush();
            }
        } catch (EOFException | SocketException e) {
            // connection closed
        } catch (IOException e) {
            System.err.println("S7Plc: " + e);
        } finally {
            sockets.remove(socket);
        }
    }

    /**
     * TPKT + COTP connection confirm (CC) answering the request with source reference {@code callerReference}.
     */
    private static byte[] connectConfirm(short callerReference) {
        ByteBuffer b = ByteBuffer.allocate(4 + 10);
        b.put((byte) 0x03).put((byte) 0x00).putShort((short) 14);
        b.put((byte) 9).put((byte) 0xD0).putShort(callerReference).putShort((short) 0x0001).put((byte) 0x00);
        b.put((byte) 0xC0).put((byte) 0x01).put((byte) 0x0A); // TPDU size 1024
        return b.array();
    }

    /**
     * TPKT + COTP data unit carrying the S7 message {@code s7}.
     */
    private static byte[] data(ByteBuffer s7) {
        int length = 4 + 3 + s7.remaining();
        ByteBuffer b = ByteBuffer.allocate(length);
        b.put((byte) 0x03).put((byte) 0x00).putShort((short) length);
        b.put((byte) 0x02).put((byte) 0xF0).put((byte) 0x80);
        b.put(s7);
        return b.array();
    }

    /**
     * Answers the S7 job {@code s7} (header of 10 bytes, parameters, data) with an acknowledgement with data.
     */
    private ByteBuffer answer(ByteBuffer s7, int pduSize) {
        short reference = s7.getShort(4);
        int parameterLength = s7.getShort(6) & 0xFFFF;
        ByteBuffer parameters = ByteBuffer.wrap(s7.array(), s7.arrayOffset() + 10, parameterLength).slice();
        ByteBuffer data = ByteBuffer.wrap(s7.array(), s7.arrayOffset() + 10 + parameterLength,
                s7.limit() - 10 - parameterLength).slice();

        ByteBuffer replyParameters = ByteBuffer.allocate(parameterLength + 8);
        ByteBuffer replyData = ByteBuffer.allocate(Math.max(pduSize, maxPduSize) * 2 + AREA_SIZE);
        short error = 0;

        byte function = parameters.get(0);
        switch (function) {
            case (byte) 0xF0: {
                int asked = parameters.getShort(6) & 0xFFFF;
                replyParameters.put((byte) 0xF0).put((byte) 0x00).putShort((short) 1).putShort((short) 1)
                        .putShort((short) Math.min(asked, maxPduSize));
                break;
            }
            case 0x04:
                readVar(parameters, replyParameters, replyData);
                break;
            case 0x05:
                writeVar(parameters, data, replyParameters, replyData);
                break;
            default:
                error = (short) 0x8104; // function not supported
                break;
        }

        replyParameters.flip();
        replyData.flip();

        ByteBuffer reply = ByteBuffer.allocate(12 + replyParameters.remaining() + replyData.remaining());
        reply.put((byte) 0x32).put((byte) 0x03).putShort((short) 0).putShort(reference)
                .putShort((short) replyParameters.remaining()).putShort((short) replyData.remaining())
                .putShort(error);
        reply.put(replyParameters).put(replyData);
        reply.flip();
        return reply;
    }

    private synchronized void readVar(ByteBuffer parameters, ByteBuffer replyParameters, ByteBuffer replyData) {
        int count = parameters.get(1) & 0xFF;
        replyParameters.put((byte) 0x04).put((byte) count);

        for (int i = 0; i < count; i++) {
            Item item = new Item(parameters, 2 + i * 12);
            byte code = item.check();

            if (code != OK) {
                replyData.put(code).put((byte) 0).putShort((short) 0);
                continue;
            }

            byte[] bytes = bytesOf(item.area, item.dataBlock);
            int length = item.byteLength();
            if (item.transportSize == 0x01) {
                replyData.put(OK).put((byte) 0x03).putShort((short) 1)
                        .put((byte) ((bytes[item.offset()] >> item.bit()) & 1));
            } else if (item.isTimerOrCounter()) {
                replyData.put(OK).put((byte) 0x09).putShort((short) length).put(bytes, item.offset(), length);
            } else {
                replyData.put(OK).put((byte) 0x04).putShort((short) (length * 8)).put(bytes, item.offset(), length);
            }

            if (replyData.position() % 2 == 1 && i < count - 1) {
                replyData.put((byte) 0x00);
            }
        }
    }

    private synchronized void writeVar(ByteBuffer parameters, ByteBuffer data, ByteBuffer replyParameters,
                                       ByteBuffer replyData) {
        int count = parameters.get(1) & 0xFF;
        replyParameters.put((byte) 0x05).put((byte) count);

        for (int i = 0; i < count; i++) {
            Item item = new Item(parameters, 2 + i * 12);

            data.get(); // reserved
            byte transportSize = data.get();
            int length = data.getShort() & 0xFFFF;
            int byteCount = transportSize == 0x03 || transportSize == 0x04 ? (length + 7) / 8 : length;
            byte[] value = new byte[byteCount];
            data.get(value);
            if (byteCount % 2 == 1 && i < count - 1) {
                data.get();
            }

            byte code = item.check();
            if (code == OK) {
                byte[] bytes = bytesOf(item.area, item.dataBlock);
                if (item.transportSize == 0x01) {
                    int mask = 1 << item.bit();
                    bytes[item.offset()] = (byte) (value[0] != 0 ? bytes[item.offset()] | mask : bytes[item.offset()] & ~mask);
                } else {
                    System.arraycopy(value, 0, bytes, item.offset(), Math.min(byteCount, item.byteLength()));
                }
            }
            replyData.put(code);
        }
    }

    /**
     * An S7ANY variable specification: {@code 12 0A 10 ts count(2) db(2) area address(3)}.
     */
    private static final class Item {
        final int transportSize;
        final int count;
        final int dataBlock;
        final int area;
        final int address;

        Item(ByteBuffer parameters, int position) {
            transportSize = parameters.get(position + 3) & 0xFF;
            count = parameters.getShort(position + 4) & 0xFFFF;
            dataBlock = parameters.getShort(position + 6) & 0xFFFF;
            area = parameters.get(position + 8) & 0xFF;
            address = ((parameters.get(position + 9) & 0xFF) << 16) | ((parameters.get(position + 10) & 0xFF) << 8)
                    | (parameters.get(position + 11) & 0xFF);
        }

        boolean isTimerOrCounter() {
            return area == COUNTERS || area == TIMER_AREA;
        }

        /**
         * Byte offset in the area: timers and counters are numbered, the others addressed by bit.
         */
        int offset() {
            return isTimerOrCounter() ? address * 2 : address >> 3;
        }

        int bit() {
            return address & 0x07;
        }

        int byteLength() {
            if (isTimerOrCounter()) {
                return count * 2;
            }
            return transportSize == 0x01 ? 1 : count;
        }

        byte check() {
            boolean known = area == INPUTS || area == OUTPUTS || area == FLAGS || isTimerOrCounter()
                    || (area == DATA_BLOCK && dataBlock >= 1 && dataBlock <= DATA_BLOCKS);
            if (!known) {
                return OBJECT_DOES_NOT_EXIST;
            }
            int size = isTimerOrCounter() ? TIMERS * 2 : AREA_SIZE;
            return offset() + byteLength() <= size ? OK : ADDRESS_OUT_OF_RANGE;
        }
    }
}
