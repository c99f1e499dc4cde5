/*
 * Runs a two-step connect handshake with a MicroLogix controller as a critical, non-retryable
 * request. The constructor queues the transport's connect packet, and sendMessage writes the head
 * of that queue under a fresh transaction number. The first reply leads to building a
 * processor-info browse request as the next queued packet. Later replies pop the queue, and once
 * it empties the driver learns whether the last reply was error-free. A failure or a missing
 * transport reports an unsuccessful connect.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.MicroLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABMicroLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ABMicroLogixConnectRequest implements Request<byte[]>
{
    private final LoggerEx log;

    private List<ByteBuffer> requestList = new ArrayList<>();
    private MicroLogixDriver driver;
    private ITransport transport;
    /**
     * Written in sendMessage and read by getKey; volatile makes the latest value visible across
     * threads.
     */
    private volatile int transaction;
    /**
     * Stays null when no transport was given.
     */
    private ConnectStates state;

    private enum ConnectStates {
        Connect,
        Test
    }

    public ABMicroLogixConnectRequest(MicroLogixDriver driver, ITransport transport) {
        this.driver = driver;
        this.transport = transport;
        this.log = driver.getLogger().createSubLogger(getClass());

        if (this.transport != null) {
            requestList.add(this.transport.createConnectRequest());
            state = ConnectStates.Connect;
        } else {
            // With no transport the queue stays empty, so sendMessage returns false and the
            // failure is reported here at once.
            this.driver.notifyConnectDone(false);
        }
    }

    private void buildTestRequest() {
        try {
            List<ByteBuffer> requests = new ArrayList<>();
            ABMicroLogixAddress address = new ABMicroLogixAddress("GETPROCESSORINFO0:0");
            requests.add(transport.createBrowseRequest(address, 0));
            requestList = transport.combineRequests(requests, true);
        }catch (AddressNotFoundException e){
            driver.notifyConnectDone(false);
        }
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        log.warnf("Initialization request failed due to %s.", type);
        driver.notifyConnectDone(false);
    }

    @Override
    public boolean isRetryAllowed() {
        return false;
    }

    @Override
    public Object getKey() {
        // Replies are matched by this key: always 0 in zero-TNS mode, otherwise the transaction
        // number stamped by the last sendMessage.
        if (driver.isUseZeroTnsConnections()) {
            return 0;
        } else {
            return transaction;
        }
    }

    @Override
    public int getTimeout() {
        return driver.getTimeout();
    }

    @Override
    public ReceiveAction receiveMessage(byte[] message, Object key) {
        ByteBuffer buf = ByteBuffer.allocate(message.length);
        buf.put(message);

        List<ABResponseData> result = transport.handleReply(buf);
        // Only the first response's status decides success.
        boolean successful = !(result.get(0)).getStatus().isError();

        // The connect reply's own status is not checked; it only advances the handshake to the
        // test step.
        if (state == ConnectStates.Connect) {
            buildTestRequest();
            state = ConnectStates.Test;
        } else {
            if (!requestList.isEmpty()) {
                requestList.remove(0);
            }

            if (requestList.isEmpty()) {
                driver.notifyConnectDone(successful);
            }
        }

        // After the connect reply the browse packet is queued, so this yields PostAgain; after the
        // test reply the queue is empty and it yields Done.
        ReceiveAction action = !requestList.isEmpty() ? ReceiveAction.PostAgain : ReceiveAction.Done;
        return action;
    }

    public boolean sendMessage() {
        if (!requestList.isEmpty()) {
            ByteBuffer buf = requestList.get(0);
            transport.updateTransaction(buf);
            transaction = transport.getTransaction(buf);
            // Rewinds the buffer so the whole packet is written from its start.
            buf.position(0);
            return driver.writeToChannel(buf);
        } else {
            return false;
        }
    }

    @Override
    public RequestPriority getPriority() {
        return RequestPriority.CRITICAL;
    }
}
