/*
 * Opens a session with an SLC processor and checks it with one test read. The constructor queues
 * the transport's connect request. The first reply switches to the Test state and replaces
 * requestList with a processor-info browse request. When the test reply empties the list, the
 * driver is told whether that reply succeeded. Any failure, or a missing transport, reports an
 * unsuccessful connect at once.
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

    private List<ByteBuffer> requestList = new ArrayList<>();
    private SLCEthernetDriver driver;
    private ITransport transport;
    private volatile int transaction;
    /**
     * Connect until the first reply arrives, then Test.
     */
    private ConnectStates state;

    public ABSLCConnectRequest(SLCEthernetDriver driver, ITransport transport) {
        this.driver = driver;
        this.transport = transport;
        this.log = driver.getLogger().createSubLogger(this.getClass());

        // Without a transport, no request is queued, so sendMessage finds an empty list and
        // returns false.
        if (this.transport != null) {
            requestList.add(this.transport.createConnectRequest());
            this.state = ConnectStates.Connect;
            log.trace("Created connect request.");
        } else {
            log.warn("Unable to create connect request because transport is invalid.");
            this.driver.notifyConnectDone(false);
        }
    }

    private void buildTestRequest() {
        try {
            List<ByteBuffer> requests = new ArrayList<>();

            ABSLCAddress address = new ABSLCAddress("GETPROCESSORINFO0:0");
            requests.add(transport.createBrowseRequest(address, 0));
            // ControlNET passes false as the transport's combine flag, and every other protocol
            // passes true.
            if (driver.getCurrentProtocol() == SLCEthernetDriver.ProtocolTypes.ControlNET) {
                requestList = transport.combineRequests(requests, false);
            } else {
                requestList = transport.combineRequests(requests, true);
            }
        } catch (AddressNotFoundException e) {
            driver.notifyConnectDone(false);
        }
    }

    public void fail(FailureType type, DriverState state, Exception ex) {
        log.warnf("Initialization request failed due to %s.", type);
        driver.notifyConnectDone(false);
    }

    public boolean isRetryAllowed() {
        // A failed connect is never resent; fail reports it to the driver.
        return false;
    }

    public Object getKey() {
        // With zero-TNS connections replies are matched on key 0, otherwise on the last
        // transaction sent.
        if (driver.isUseZeroTnsConnections()) {
            return 0;
        } else {
            return transaction;
        }
    }

    public int getTimeout() {
        return driver.getTimeout();
    }

    @Override
    public ReceiveAction receiveMessage(byte[] message, Object key) {
        log.trace("Received connect request response.");

        ByteBuffer buf = ByteBuffer.allocate(message.length);
        buf.put(message);
        List<ABResponseData> result = transport.handleReply(buf);
        boolean successful = !result.get(0).getStatus().isError();
        // The first reply's status is not consulted; success is reported only from the test reply.
        if (this.state == ConnectStates.Connect) {
            log.trace("Building test request.");
            buildTestRequest();
            this.state = ConnectStates.Test;
        } else {
            if (!requestList.isEmpty()) {
                requestList.remove(0);
            }
            if (requestList.isEmpty()) {
                log.trace("Connection successful.");
                // The reported outcome is the status of this last reply, so a failed test read
                // ends the connect as unsuccessful.
                driver.notifyConnectDone(successful);
            }
        }
        ReceiveAction action = (!requestList.isEmpty()) ? ReceiveAction.PostAgain : ReceiveAction.Done;
        return action;
    }

    public boolean sendMessage() {

        boolean result = false;
        ByteBuffer buf;

        if (!requestList.isEmpty()) {
            log.trace("Sending connect request.");

            buf = requestList.get(0);
            transport.updateTransaction(buf);
            this.transaction = transport.getTransaction(buf);
            buf.position(0);
            result = driver.writeToChannel(new ByteBuffer[]{buf});
        } else {
            log.trace("Unable to send connect request because request list is empty.");
        }
        return result;
    }

    public RequestPriority getPriority() {
        // Critical priority, unlike the browse request's low priority.
        return RequestPriority.CRITICAL;
    }

    private enum ConnectStates {
        Connect,
        Test;
    }
}
