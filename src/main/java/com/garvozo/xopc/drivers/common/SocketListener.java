/*
 * Lifecycle contract for a listener: start, stop, its socket and port. AbstractSocketListener
 * answers null and -1.
 */
package com.garvozo.xopc.drivers.common;

import java.net.Socket;

public interface SocketListener {

    void startListening() throws Exception;

    void stopListening() throws Exception;

    Socket getSocket();

    int getPort();

}
