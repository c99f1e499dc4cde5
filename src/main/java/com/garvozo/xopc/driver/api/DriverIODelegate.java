package com.garvozo.xopc.driver.api;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The transport of an {@link AbstractIODelegatingDriver}: opens and closes the connection, writes bytes, and hands
 * the bytes it reads to the driver.
 */
public interface DriverIODelegate {

    /**
     * Open the connection.
     *
     * @throws IOException if the connection cannot be opened.
     */
    void connect() throws IOException;

    /**
     * Close the connection.
     */
    void disconnect();

    /**
     * Write buffers to the connection, in order.
     *
     * @param buffers the buffers to write.
     */
    void writeToIO(ByteBuffer... buffers);

    /**
     * The driver completed a connect.
     */
    void onNotifyConnectSucceeded();

    /**
     * The driver's connect failed.
     *
     * @param connectError the error.
     */
    void onNotifyConnectFailed(Exception connectError);

    /**
     * The driver lost its connection.
     */
    void onNotifyConnectionLost();

    /**
     * The driver completed a disconnect.
     */
    void onNotifyDisconnectDone();

}
