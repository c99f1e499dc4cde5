/*
 * Receives UDP multicast datagrams. start opens a MulticastSocket on the port, sets a one-second
 * receive timeout and joins the configured group. Each listen call then copies one received packet
 * into the inherited buffer, lets the evaluator split out messages and trims the buffer. listen
 * relies on start having created the socket.
 */
package com.garvozo.xopc.drivers.udp;

import com.garvozo.xopc.drivers.common.AbstractSocketListener;
import com.garvozo.xopc.drivers.common.BufferEvaluator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastListener extends AbstractSocketListener {
    private MulticastSocket socket;

    private final String group;
    private final int port;
    private final int bufferSize;

    public MulticastListener(UDPDriver driver, BufferEvaluator bufferEvaluator,
                             String group, int port, int bufferSize) {
        super(driver, bufferEvaluator);
        this.group = group;
        this.port = port;
        this.bufferSize = bufferSize;
    }

    @Override
    public void listen(){
        byte[] dataBuffer = new byte[bufferSize];
        var packet = new DatagramPacket(dataBuffer, dataBuffer.length);

        // A timeout or other I/O error leaves the buffer untouched and makes listen return
        // normally.
        try {
            socket.receive(packet);

            int offset = packet.getOffset();
            int length = packet.getLength();
            byte[] data = packet.getData();

            getBuffer().writeBytes(data, offset, length);
            getBufferEvaluator().evaluateBuffer(getBuffer());
            trimBuffer();
        } catch (IOException ignored) {}
    }

    @Override
    public void start() throws Exception {
        // The socket is bound by port only, on the wildcard address; joining the group afterwards
        // decides which multicast traffic is delivered.
        socket = new MulticastSocket(port);
        InetAddress groupAddress = InetAddress.getByName(group);
        socket.setSoTimeout(1000);
        socket.joinGroup(groupAddress);
    }

    @Override
    public void stop() {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    public String toString() {
        return String.format("MulticastListener (%s:%s)", group, port);
    }
}
