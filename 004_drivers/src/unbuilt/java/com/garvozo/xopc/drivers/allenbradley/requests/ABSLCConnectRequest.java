/*
 * Runs the connection handshake for the driver in two states. Construction queues the transport's
 * connect request. The first reply, whatever its status, switches to a test request that reads
 * processor info. Test replies are then consumed one per response, and once none remain, the
 * driver is told whether the last reply succeeded. If the transport is null, the driver is told of
 * failure at once and nothing is queued, so sendMessage returns false.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.SLCEthernetDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABSLCAddress;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ABSLCConnectRequest implements Request<byte[]> {

    private final LoggerEx log;

    private enum ConnectStates {
        Connect,
        Test
    }

    /**
     * Holds the connect request and then the test request buffers. Its size decides PostAgain or
     * Done.
     */
    private List<ByteBuffer> requestList = new ArrayList<ByteBuffer>();
    private SLCEthernetDriver driver;
    private ITransport transport;
    private volatile int transaction;
    private ConnectStates state;

    public ABSLCConnectRequest(final SLCEthernetDriver driver, final ITransport transport) {
        this.driver = driver;
        this.transport = transport;
        this.log = driver.getLogger().createSubLogger(getClass());

        if (this.transport != null) {
            requestList.add(this.transport.createConnectRequest());
            state = ConnectStates.Connect;
            log.trace("Created connect request.");
        } else {
            log.warn("Unable to create connect request because transport is invalid.");
            this.driver.notifyConnectDone(false);
        }
    }

    /**
     * Replaces requestList with the test request. If the address cannot be resolved, the driver is
     * notified of a failed connect.
     */
    private void buildTestRequest() {
        try {
            List<ByteBuffer> requests = new ArrayList<ByteBuffer>();
            ABSLCAddress address = new ABSLCAddress("GETPROCESSORINFO0:0");
            requests.add(transport.createBrowseRequest(address, 0));

            // If Control net is used, break the combined request into singles so that connection doesn't die
            if (driver.getCurrentProtocol() == SLCEthernetDriver.ProtocolTypes.ControlNET)
                requestList = transport.combineRequests(requests, false);
            else
                requestList = transport.combineRequests(requests, true);
        } catch (AddressNotFoundException e) {
            driver.notifyConnectDone(false);
        }
    }

    public void fail(FailureType type, DriverState state, Exception ex) {
        log.warnf("Initialization request failed due to %s.", type);
        driver.notifyConnectDone(false);
    }

    /**
     * The handshake is never retried; fail reports the failure to the driver instead.
     */
    public boolean isRetryAllowed() {
        return false;
    }

    /**
     * When the driver uses zero transaction numbers, replies are keyed by 0 instead of the
     * transaction sent.
     */
    public Object getKey() {
        if (driver.isUseZeroTnsConnections())
            return 0;
        else
            return (transaction);
    }

    public int getTimeout() {
        return driver.getTimeout();
    }

    /**
     * In the Connect state, the reply's status is not checked; it only triggers building the test
     * request. In the Test state, the head request is removed, and the status of the reply that
     * empties the list is reported to the driver.
     */
    public ReceiveAction receiveMessage(byte[] message, Object key) {
        log.trace("Received connect request response.");
        ByteBuffer buf = ByteBuffer.allocate(message.length);
        buf.put(message);
        List<ABResponseData> result = transport.handleReply(buf);
        boolean successful = !result.get(0).getStatus().isError();
        if (state == ConnectStates.Connect) {
            log.trace("Building test request.");
            buildTestRequest();
            state = ConnectStates.Test;
        } else {
            if (requestList.size() > 0) requestList.remove(0);
            if (requestList.size() == 0) {
                log.trace("Connection successful.");
                driver.notifyConnectDone(successful);
            }
        }
        ReceiveAction action = requestList.size() > 0 ? ReceiveAction.PostAgain : ReceiveAction.Done;
        return action;
    }

    public boolean sendMessage() {
        if (requestList.size() > 0) {
            log.trace("Sending connect request.");
            ByteBuffer buf = requestList.get(0);
            // The transaction is refreshed on every send so that getKey matches this attempt when
            // zero transaction numbers are off.
            transport.updateTransaction(buf);
            transaction = transport.getTransaction(buf);

            buf.position(0);
            return driver.writeToChannel(new ByteBuffer[] { buf });
        } else {
            log.trace("Unable to send connect request because request list is empty.");
            return false;
        }
    }

    /**
     * Critical priority places the handshake ahead of other requests in the driver's queue.
     */
    public RequestPriority getPriority() {
        return RequestPriority.CRITICAL;
    }
}
