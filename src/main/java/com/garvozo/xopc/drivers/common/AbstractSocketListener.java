/*
 * Runs a subclass's listen() over and over on its own thread and holds one shared ByteBuf that
 * subclasses fill and read through getBuffer and trimBuffer. startListening creates the buffer if
 * there is none, calls start(), sets the run flag and then starts the thread. stopListening clears
 * the flag, calls stop(), waits for the thread and releases the buffer. If listen() throws while
 * the flag is still set, the listener stops itself and tells the driver the connection was lost.
 */
package com.garvozo.xopc.drivers.common;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.xopc.drivers.udp.UDPDriver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public abstract class AbstractSocketListener implements SocketListener, Runnable {

    protected Logger log;

    /**
     * Volatile so that a stopListening call from another thread ends the run loop.
     */
    private volatile boolean keepListening = true;
    private Thread thread;
    private final AtomicReference<ByteBuf> bufferRef = new AtomicReference<>();

    protected final UDPDriver driver;
    protected final BufferEvaluator bufferEvaluator;

    /**
     * Prepares socket listener implementation for evaluation
     * @param driver driver
     * @param bufferEvaluator buffer evaluator
     */
    public AbstractSocketListener(UDPDriver driver, BufferEvaluator bufferEvaluator) {
        this.driver = driver;
        this.bufferEvaluator = bufferEvaluator;
        log = Logger.getLogger(String.format("%s.%s.%s", driver.getClass().getSimpleName(), driver.getName(), this.getClass().getSimpleName()));
    }

    @Override
    public void startListening() throws Exception {
        bufferRef.compareAndSet(null, Unpooled.buffer());
        start();
        // Set before the thread starts, because a prior stopListening leaves it false and the loop
        // would otherwise exit at once.
        keepListening = true;

        thread = new Thread(this, "drivers-tcpudp-socket-listener");
        TPC.setSystem(thread, "OPC");
        thread.start();
    }

    @Override
    public void stopListening() throws Exception {
        keepListening = false;
        stop();

        // When handleUnintentionalDisconnect calls this from the listener thread itself, joining
        // would wait forever, so the join is skipped.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                log.error("Interrupted during stopListening()", e);
            }
        }

        // getAndSet(null) makes sure a second stop cannot release the buffer twice, and it lets
        // the next startListening's compareAndSet create a fresh buffer.
        ByteBuf buffer = bufferRef.getAndSet(null);
        if (buffer != null) {
            buffer.release();
        }
    }

    @Override
    public void run() {
        while (keepListening) {
            try {
                listen();
            } catch (Exception e) {
                log.debug("Error during listen().", e);

                // After an intended stop, stop() can make listen() throw; the flag keeps that case
                // from counting as a lost connection.
                if (keepListening) {
                    handleUnintentionalDisconnect();
                }
            }
        }
    }

    protected void handleUnintentionalDisconnect() {
        try {
            stopListening();
        } catch (Exception ignored) {
        }
        // stopListening has already cleared the flag, so the run loop ends after this returns.
        driver.notifyConnectionLost();
    }

    /**
     * Implementation specific start action
     * @throws Exception operation exception
     */
    public abstract void start() throws Exception;

    /**
     * Implementation specific stop action
     * @throws Exception operation exception
     */
    public abstract void stop() throws Exception;

    /**
     * Implementation specific listen action
     * @throws Exception operation exception
     */
    public abstract void listen() throws Exception;

    public ByteBuf getBuffer() {
        return bufferRef.get();
    }

    public void trimBuffer() {
        // BufferUtil.trim releases the old buffer when it copies, so callers must call getBuffer()
        // again after trimming rather than keep the old reference.
        bufferRef.set(BufferUtil.trim(bufferRef.get()));
    }

    public BufferEvaluator getBufferEvaluator() {
        return bufferEvaluator;
    }

    /**
     * Not supported by this listener; present only to satisfy SocketListener.
     *
     * @return always null
     */
    @Override
    public Socket getSocket() {
        return null;
    }

    /**
     * Not supported by this listener; present only to satisfy SocketListener.
     *
     * @return always -1
     */
    @Override
    public int getPort() {
        return -1;
    }
}
