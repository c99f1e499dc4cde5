/* Stand-in for the iosession library's AsyncSocketIOSession: reads a connected socket on its own thread and hands data to an event handler. */
package com.garvozo.iosession.socket;

import com.garvozo.iosession.async.IOEventHandler;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.ThreadFactory;

/**
 * A session over a connected {@link Socket}. {@link #start()} starts a reader thread (made by the given factory) that
 * passes everything read to {@link IOEventHandler#dataArrived}; a read timeout (the socket's SO_TIMEOUT) goes to the
 * handler's {@link IOTimeoutHandler#readTimeout} if it implements that interface, and the reading goes on; end of
 * stream or a read error goes to {@link IOEventHandler#connectionLost} once, and the session stops. {@link #write}
 * writes synchronously on the calling thread. {@link #stop()} closes the socket and ends the reader thread.
 */
public class AsyncSocketIOSession {

    private static final int READ_BUFFER_SIZE = 8192;

    private final Socket socket;
    private final ThreadFactory threadFactory;
    private final Object writeLock = new Object();

    private volatile IOEventHandler eventHandler;
    private volatile boolean running;
    private Thread readerThread;

    public AsyncSocketIOSession(Socket socket, ThreadFactory threadFactory) {
        this.socket = socket;
        this.threadFactory = threadFactory;
    }

    public void setEventHandler(IOEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        readerThread = threadFactory.newThread(this::readLoop);
        readerThread.start();
    }

    public synchronized void stop() {
        running = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        if (readerThread != null && readerThread != Thread.currentThread()) {
            readerThread.interrupt();
        }
        readerThread = null;
    }

    /**
     * Writes the remaining bytes of {@code buffer} to the socket. A write error stops the session and goes to the
     * handler's {@link IOEventHandler#connectionLost}.
     */
    public void write(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        try {
            synchronized (writeLock) {
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            lost(e);
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];

        try {
            InputStream in = socket.getInputStream();

            while (running) {
                int read;
                try {
                    read = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    if (running && eventHandler instanceof IOTimeoutHandler timeoutHandler) {
                        timeoutHandler.readTimeout(e);
                    }
                    continue;
                }

                if (read < 0) {
                    lost(new EOFException("Connection closed by peer."));
                    return;
                }
                if (read > 0) {
                    IOEventHandler handler = eventHandler;
                    if (handler != null) {
                        handler.dataArrived(buffer, read);
                    }
                }
            }
        } catch (IOException e) {
            lost(e);
        }
    }

    private void lost(IOException e) {
        boolean wasRunning;
        synchronized (this) {
            wasRunning = running;
            running = false;
        }
        if (!wasRunning) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // already failed
        }
        IOEventHandler handler = eventHandler;
        if (handler != null) {
            handler.connectionLost(e);
        }
    }
}
