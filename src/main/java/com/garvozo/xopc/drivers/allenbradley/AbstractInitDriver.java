/*
 * Keeps per-connection state for socket drivers: a session handle, a connection id, a transaction
 * sequence bounded by 1 and 32767, and the last-request time, each exposed through accessors.
 * timeoutExpired checks that time against the socket timeout, so callers must record each request
 * with setLastRequest for the check to mean anything.
 */
package com.garvozo.xopc.drivers.allenbradley;

import com.garvozo.xopc.driver.api.AbstractSocketDriver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.util.Sequence;

public abstract class AbstractInitDriver extends AbstractSocketDriver {

    protected int session;
    protected int connectionId;
    protected Sequence transactionSequence = new Sequence(1, 32767);
    protected long lastRequest = 0;

    protected AbstractInitDriver(DriverContext driverContext, String hostname, int port, String localAddress, int timeout) {
        super(driverContext, hostname, port, localAddress, timeout);
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }

    public Sequence getTransactionSequence() {
        return transactionSequence;
    }

    public long getLastRequest() {
        return lastRequest;
    }

    public void setLastRequest(long lastRequest) {
        this.lastRequest = lastRequest;
    }

    /**
     * Compares elapsed milliseconds with getTimeout(): with a timeout of 2000 and a last request
     * 2500 ms ago it returns true. At the initial lastRequest of 0 the elapsed time is the whole
     * epoch clock, so it returns true until a request is recorded.
     */
    public boolean timeoutExpired() {
        return System.currentTimeMillis() - lastRequest > getTimeout();
    }

}
