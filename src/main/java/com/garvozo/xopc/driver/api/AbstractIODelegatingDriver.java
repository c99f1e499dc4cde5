package com.garvozo.xopc.driver.api;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An {@link AbstractDriver} exchanging byte messages over a {@link DriverIODelegate} (e.g. a
 * {@link SocketIODelegate}). The delegate reads bytes, cuts them into messages with {@link #messageLength} and hands
 * each message to {@link #messageArrived}; the driver writes with {@link #writeToIO}.
 */
public abstract class AbstractIODelegatingDriver extends AbstractDriver<byte[]> {

    private volatile DriverIODelegate ioDelegate;

    /**
     * @param driverContext the driver's context.
     */
    public AbstractIODelegatingDriver(DriverContext driverContext) {
        super(driverContext);
    }

    /**
     * @return a new delegate for a connect attempt.
     */
    protected abstract DriverIODelegate createIODelegate();

    /**
     * Tell the length of the message that starts at the buffer's position. The buffer's position may be moved; the
     * caller puts it back.
     *
     * @param buffer the bytes read so far, from the start of a message.
     * @return the length of the message in bytes, or 0 or less if there are not yet enough bytes to tell.
     */
    protected abstract int messageLength(ByteBuffer buffer);

    @Override
    protected void connect() {
        setState(DriverState.Connecting);

        DriverIODelegate delegate = createIODelegate();
        ioDelegate = delegate;

        try {
            delegate.connect();
        } catch (IOException e) {
            log.debug(String.format("Connect failed: %s", e.getMessage()));

            notifyConnectFailed(e);
            delegate.onNotifyConnectFailed(e);
            return;
        }

        notifyConnectSucceeded();
        delegate.onNotifyConnectSucceeded();
    }

    @Override
    protected void disconnect() {
        DriverIODelegate delegate = ioDelegate;

        if (delegate != null) {
            delegate.disconnect();
        }

        notifyDisconnectDone();

        if (delegate != null) {
            delegate.onNotifyDisconnectDone();
        }
    }

    @Override
    public void notifyConnectionLost() {
        super.notifyConnectionLost();

        DriverIODelegate delegate = ioDelegate;
        if (delegate != null) {
            delegate.onNotifyConnectionLost();
        }
    }

    /**
     * Drop the connection and connect again.
     */
    public void reconnect() {
        DriverIODelegate delegate = ioDelegate;

        if (delegate != null) {
            delegate.disconnect();
        }

        notifyConnectionLost();
    }

    /**
     * Write buffers to the connection.
     *
     * @param buffers the buffers to write, in order.
     */
    protected void writeToIO(ByteBuffer... buffers) {
        DriverIODelegate delegate = ioDelegate;

        if (delegate != null) {
            delegate.writeToIO(buffers);
        } else {
            log.warn("writeToIO() called without a connection.");
        }
    }

}
