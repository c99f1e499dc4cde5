/*
 * Opens a TCP connection to hostname:port and runs an AsyncSocketIOSession on it. The session's
 * event handler cuts incoming bytes into messages using the driver's messageLength and passes each
 * one to driver.messageArrived on the driver's executor. connect must succeed before writeToIO,
 * which writes each buffer to the session. connect, disconnect, writeToIO and connect-failure
 * cleanup all use the session field under ioSessionLock. A lost connection is reported through
 * driver.notifyConnectionLost, and a read timeout makes the driver reconnect.
 */
package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.ByteArrayPool;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.iosession.async.IOEventHandler;
import com.garvozo.iosession.socket.AsyncSocketIOSession;
import com.garvozo.iosession.socket.IOTimeoutHandler;
import com.garvozo.xopc.driver.util.ByteUtilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class SocketIODelegate implements DriverIODelegate {
    /**
     * A zero timeout means no limit, both for Socket.connect and for setSoTimeout.
     */
    public static final int DEFAULT_TIMEOUT = 0;
    public static final int DEFAULT_SO_TIMEOUT = 0;

    private final Object ioSessionLock = new Object();

    private AsyncSocketIOSession ioSession;

    private final LoggerEx log;
    private final AbstractIODelegatingDriver driver;
    private final String hostname;
    private final int port;
    private final int timeout;
    private final int soTimeout;

    public SocketIODelegate(AbstractIODelegatingDriver driver, String hostname, int port) {
        this(driver, hostname, port, DEFAULT_TIMEOUT, DEFAULT_SO_TIMEOUT);
    }

    public SocketIODelegate(AbstractIODelegatingDriver driver, String hostname, int port, int timeout, int soTimeout) {
        this.driver = driver;
        this.hostname = hostname;
        this.port = port;
        this.timeout = timeout;
        this.soTimeout = soTimeout;

        log = driver.log.createSubLogger(SocketIODelegate.this.getClass());
        log.setIdentObject(new Object() {
            final String hostname = SocketIODelegate.this.hostname;
            final int port = SocketIODelegate.this.port;
        });
    }

    @Override
    public void connect() throws IOException {
        log.debug("Opening TCP connection...");
        InetAddress ip = InetAddress.getByName(hostname);
        InetSocketAddress address = new InetSocketAddress(ip, port);
        Socket socket = new Socket();

        // Blocks for up to timeout milliseconds; on failure the IOException propagates and no
        // session is created.
        socket.connect(address, timeout);
        socket.setKeepAlive(true);
        socket.setSoTimeout(soTimeout);

        synchronized (ioSessionLock) {
            // Each connect builds a new session, with a thread factory named after the driver, and
            // stores it in ioSession.
            ioSession = new AsyncSocketIOSession(socket, TPC.newThreadFactory(
                    String.format("AsyncSocketIOSession[%s]", driver.getName()), "Devices"));
            ioSession.setEventHandler(new DriverIOEventHandler());
            ioSession.start();
        }

        log.debug("TCP connection successfully opened.");
    }

    @Override
    public void disconnect() {
        synchronized (ioSessionLock) {
            if (ioSession != null) {
                ioSession.stop();
            }
        }
    }

    @Override
    public void writeToIO(ByteBuffer... buffers) {
        // A null or empty argument writes nothing.
        if (buffers == null || buffers.length < 1) {
            return;
        }

        synchronized (ioSessionLock) {
            for (ByteBuffer buf : buffers) {
                if (log.isTraceEnabled()) {
                    log.trace("Sending ByteBuffer " + ByteUtilities.toString(buf));
                }
                // Requires a prior successful connect, because ioSession is null until then.
                ioSession.write(buf);
            }
        }
    }

    @Override
    public void onNotifyConnectSucceeded() {
    }

    @Override
    public void onNotifyConnectFailed(Exception connectError) {
        synchronized (ioSessionLock) {
            if (ioSession != null) {
                ioSession.stop();
            }
        }
    }

    @Override
    public void onNotifyConnectionLost() {
    }

    @Override
    public void onNotifyDisconnectDone() {
    }


    private class DriverIOEventHandler implements IOEventHandler, IOTimeoutHandler {

        private static final int BUFFER_SIZE = 8192;
        /**
         * Holds the bytes of an incomplete message between reads. Leftover bytes plus a new read
         * must fit in 8192, or put throws BufferOverflowException.
         */
        private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        private final ByteArrayPool arrayPool = new ByteArrayPool();


        @Override
        public final void dataArrived(final byte[] data, int bytesRead) {
            buffer.put(data, 0, bytesRead);
            // Between calls the buffer stays in write mode; flip switches it to reading what has
            // accumulated.
            buffer.flip();

            // Example: 30 bytes buffered, and the first length is 12. One message is delivered,
            // then the length is read again from the remaining 18 bytes. If it is 20, the loop
            // stops and the 18 bytes wait for more data.
            int length = getLengthAndResetPosition(buffer);

            while (length > 0 && buffer.remaining() >= length) {
                // The pooled array goes back to the pool in deliverMessage's finally block, after
                // messageArrived returns.
                byte[] msg = arrayPool.takeArray(length);
                buffer.get(msg);
                deliverMessage(msg);

                length = buffer.hasRemaining() ? getLengthAndResetPosition(buffer) : -1;
            }

            // Moves unread bytes to the front and returns the buffer to write mode for the next
            // read.
            buffer.compact();
        }

        private int getLengthAndResetPosition(ByteBuffer buffer) {
            // save the current position for use in subsequent call to buffer.get()
            int position = buffer.position();

            // get length header w/o advancing the position
            int length = driver.messageLength(buffer);

            // put position back
            buffer.position(position);

            return length;
        }

        private void deliverMessage(final byte[] msg) {
            // Processing runs on the driver executor rather than the IO thread. The array is
            // returned to the pool afterwards, so messageArrived must not keep a reference to msg.
            driver.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        driver.messageArrived(msg);
                    } catch (Throwable t) {
                        String message = String.format("Uncaught Throwable during messageArrived(). msg=%s", ByteUtilities.toString(msg));
                        log.error(message, t);
                    } finally {
                        arrayPool.returnArray(msg);
                    }
                }
            });
        }


        @Override
        public void connectionLost(IOException e) {
            // Runs on the calling thread, unlike readTimeout, which moves its work to the driver
            // executor.
            log.error(String.format("Socket connection closed, DriverState was %s.", driver.getDriverState()), e);
            // Pass the buck to the general driver logic
            driver.notifyConnectionLost();
        }

        @Override
        public void readTimeout(final SocketTimeoutException e) {
            driver.executor.execute(new Runnable() {
                @Override
                public void run() {
                    log.warn("Reconnecting due to read inactivity.", e);
                    // Reconnecting runs on the driver executor, not on the session thread that
                    // reported the timeout.
                    driver.reconnect();
                }
            });
        }
    }
}
