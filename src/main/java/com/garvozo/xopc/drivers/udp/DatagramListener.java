/*
 * Receives unicast UDP datagrams on one bound address and port and appends each one to the byte
 * buffer inherited from AbstractSocketListener. start binds the socket and must run before listen,
 * which performs a single receive. After each packet, the buffer evaluator splits out complete
 * messages and then the buffer is trimmed.
 */
package com.garvozo.xopc.drivers.udp;

import com.garvozo.xopc.drivers.common.AbstractSocketListener;
import com.garvozo.xopc.drivers.common.BufferEvaluator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DatagramListener extends AbstractSocketListener {
    private DatagramSocket socket;

    private final String address;
    private final int port;
    private final int bufferSize;

    public DatagramListener(UDPDriver driver, BufferEvaluator bufferEvaluator,
                            String address, int port, int bufferSize) {
        super(driver, bufferEvaluator);

        this.address = address;
        this.port = port;
        this.bufferSize = bufferSize;
    }

    @Override
    public void start() throws Exception {
        log.debug(String.format("Binding DatagramSocket to %s:%s...", address, port));

        socket = new DatagramSocket(port, InetAddress.getByName(address));
        // The one-second timeout makes listen return at least once a second even when no traffic
        // arrives. The resulting SocketTimeoutException is an IOException, so the catch below
        // swallows it.
        socket.setSoTimeout(1000);
    }

    @Override
    public void stop() throws Exception {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public void listen() throws Exception{
        // A new array is allocated on every call, and DatagramSocket discards any part of a
        // datagram longer than bufferSize.
        byte[] dataBuffer = new byte[bufferSize];
        var packet = new DatagramPacket(dataBuffer, dataBuffer.length);

        try {
            socket.receive(packet);

            // Get total bytes and offset from packet

            int offset = packet.getOffset();
            int length = packet.getLength();
            byte[] data = packet.getData();

            getBuffer().writeBytes(data, offset, length);
            getBufferEvaluator().evaluateBuffer(getBuffer());
            trimBuffer();
        } catch (IOException ignored) {}
    }
}
