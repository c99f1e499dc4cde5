package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.iosession.async.IOEventHandler;
import com.garvozo.iosession.socket.AsyncSocketIOSession;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.util.ByteUtilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * An {@link AbstractDriver} exchanging byte messages with a device over a TCP socket.
 * <p>
 * {@link #connect()} opens the socket to {@link #getHostname()}:{@link #getPort()} (bound to the local address if one
 * is set) and posts the request made by {@link #createConnectRequest()}, which calls
 * {@link #notifyConnectSucceeded()} or {@link #notifyConnectFailed(Exception)} when the device has answered; without a
 * connect request the driver is connected once the socket is open. Incoming bytes are cut into messages with
 * {@link #messageLength(ByteBuffer)} and each message goes to {@link #messageArrived}, in the order received. A drop of
 * the socket is a lost connection: the driver connects again.
 */
public abstract class AbstractSocketDriver extends AbstractDriver<byte[]> {

    private static final int INITIAL_BUFFER_SIZE = 8192;

    protected final DriverContext driverContext;

    private final Object sessionLock = new Object();
    private AsyncSocketIOSession session;

    private volatile String hostname;
    private volatile int port;
    private final String localAddress;
    private final int timeout;

    /**
     * @param driverContext the driver's context.
     * @param hostname      the device's host name or IP address.
     * @param port          the device's TCP port.
     * @param localAddress  the local address to connect from; {@code null} or empty for any.
     * @param timeout       the connect and request timeout, in milliseconds.
     */
    public AbstractSocketDriver(DriverContext driverContext,
                                String hostname,
                                int port,
                                String localAddress,
                                int timeout) {
        super(driverContext);

        this.driverContext = driverContext;
        this.hostname = hostname;
        this.port = port;
        this.localAddress = localAddress;
        this.timeout = timeout;
    }

    /**
     * @return the request that opens the conversation with the device once the socket is open, or {@code null} if
     * none is needed. It must end in {@link #notifyConnectSucceeded()} or {@link #notifyConnectFailed(Exception)}.
     */
    protected abstract Request<byte[]> createConnectRequest();

    /**
     * Tell the length of the message that starts at the buffer's position (0). The buffer is a view of the bytes read:
     * moving its position has no effect on them.
     *
     * @param buffer the bytes read so far, from the start of a message.
     * @return the length of the message in bytes, or 0 or less if there are not yet enough bytes to tell.
     */
    protected abstract int messageLength(ByteBuffer buffer);

    @Override
    protected void connect() {
        setState(DriverState.Connecting);

        closeSession();

        try {
            openSession();
        } catch (IOException e) {
            log.debug(String.format("Connect to %s:%s failed: %s", hostname, port, e.getMessage()));

            notifyConnectFailed(e);
            return;
        }

        Request<byte[]> connectRequest = createConnectRequest();

        if (connectRequest != null) {
            postRequest(connectRequest, 0);
        } else {
            notifyConnectSucceeded();
        }
    }

    private void openSession() throws IOException {
        log.debug(String.format("Opening TCP connection to %s:%s...", hostname, port));

        Socket socket = new Socket();

        try {
            if (localAddress != null && !localAddress.isBlank()) {
                socket.bind(new InetSocketAddress(InetAddress.getByName(localAddress.trim()), 0));
            }

            socket.connect(new InetSocketAddress(InetAddress.getByName(hostname), port), Math.max(timeout, 0));
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }

        AsyncSocketIOSession newSession = new AsyncSocketIOSession(
            socket, TPC.newThreadFactory(String.format("AsyncSocketIOSession[%s]", getName()), "Devices"));

        synchronized (sessionLock) {
            newSession.setEventHandler(new SocketEventHandler(newSession));
            session = newSession;
            newSession.start();
        }

        log.debug("TCP connection opened.");
    }

    private void closeSession() {
        synchronized (sessionLock) {
            if (session != null) {
                session.stop();
                session = null;
            }
        }
    }

    @Override
    protected void disconnect() {
        closeSession();

        notifyDisconnectDone();
    }

    /**
     * Drop the connection and connect again.
     */
    public void reconnect() {
        closeSession();

        notifyConnectionLost();
    }

    /**
     * Write buffers to the device, in order.
     *
     * @param buffers the buffers to write.
     * @return {@code false} if there is no open connection.
     */
    public boolean writeToChannel(ByteBuffer... buffers) {
        AsyncSocketIOSession current;
        synchronized (sessionLock) {
            current = session;
        }

        if (current == null) {
            log.debug("writeToChannel() called without a connection.");
            return false;
        }

        for (ByteBuffer buffer : buffers) {
            if (log.isTraceEnabled()) {
                log.trace("Sending ByteBuffer " + ByteUtilities.toString(buffer));
            }
            current.write(buffer);
        }

        return true;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    /**
     * @return the connect and request timeout, in milliseconds.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Cuts the bytes read from one session into messages.
     */
    private class SocketEventHandler implements IOEventHandler {

        private final AsyncSocketIOSession owner;
        private ByteBuffer buffer = ByteBuffer.allocate(INITIAL_BUFFER_SIZE);

        SocketEventHandler(AsyncSocketIOSession owner) {
            this.owner = owner;
        }

        @Override
        public void dataArrived(byte[] data, int bytesRead) {
            if (buffer.remaining() < bytesRead) {
                ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytesRead));
                buffer.flip();
                larger.put(buffer);
                buffer = larger;
            }

            buffer.put(data, 0, bytesRead);
            buffer.flip();

            int length = buffer.hasRemaining() ? lengthAt(buffer) : -1;

            while (length > 0 && buffer.remaining() >= length) {
                byte[] message = new byte[length];
                buffer.get(message);

                try {
                    messageArrived(message);
                } catch (Throwable t) {
                    log.error(String.format("Uncaught Throwable during messageArrived(). msg=%s",
                        ByteUtilities.toString(message)), t);
                }

                length = buffer.hasRemaining() ? lengthAt(buffer) : -1;
            }

            buffer.compact();
        }

        private int lengthAt(ByteBuffer buffer) {
            // a view starting at the message, so that the driver's reads cannot move this buffer's position
            return messageLength(buffer.slice());
        }

        @Override
        public void connectionLost(IOException e) {
            synchronized (sessionLock) {
                if (session != owner) {
                    return;
                }
            }

            log.warn(String.format("Socket connection closed, DriverState was %s: %s", getDriverState(), e.getMessage()));

            // the state changes before the session goes, so that no request is sent to a session that is not there
            notifyConnectionLost();

            synchronized (sessionLock) {
                if (session == owner) {
                    session = null;
                }
            }
        }
    }

}
