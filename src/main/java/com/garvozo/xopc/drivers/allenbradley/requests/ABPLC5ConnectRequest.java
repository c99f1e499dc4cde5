/*
 * Runs the connection handshake for the PLC-5 Ethernet driver as a critical-priority request that
 * is never retried. The constructor queues the transport's connect frame, and sendMessage writes
 * the head of requestList. Each reply to receiveMessage moves a small state machine from Connect
 * to Test, where a browse of address S2:0 is sent as a probe. The driver learns the outcome
 * through notifyConnectDone, and the ReceiveAction returned tells the caller whether another send
 * is due.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.PLC5EthernetDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABPLC5Address;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ABPLC5ConnectRequest implements Request<byte[]> {

    /**
     * Handshake stage, which tells sendMessage and receiveMessage whether a reply answers the
     * connect frame or the probe.
     */
    private enum ConnectStates {
        Connect,
        Test,
        Fail
    }

    private final LoggerEx log;
    /**
     * Pending request frames; the head is the frame in flight, and an empty list ends the
     * exchange.
     */
    private List<ByteBuffer> requestList = new ArrayList<>();
    private PLC5EthernetDriver driver;
    private ITransport transport;
    /**
     * Transaction number of the last frame sent, read back from the transport so getKey can match
     * replies.
     */
    private volatile int transaction;
    private ConnectStates state;

    public ABPLC5ConnectRequest(PLC5EthernetDriver driver, ITransport transport) {
        this.driver = driver;
        this.transport = transport;
        requestList.clear();
        log = driver.getLogger().createSubLogger(this.getClass());
        // With no transport no frame can be queued, so the driver is told of failure at once;
        // state stays null and sendMessage then returns false on the empty list.
        if (transport != null) {
            requestList.add(this.transport.createConnectRequest());
            state = ConnectStates.Connect;
        } else {
            this.driver.notifyConnectDone(false);
        }
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        log.warnf("Initialization request failed due to: %s, Protocol: %s", type, driver.getCurrentProtocol());
        driver.notifyConnectDone(false);
    }

    @Override
    public boolean isRetryAllowed() {
        return false;
    }

    @Override
    public Object getKey() {
        // In zero-TNS mode every reply is matched under key 0 instead of the transaction number
        // that was sent.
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
        if (state == ConnectStates.Fail) {
            driver.notifyConnectDone(false);
        } else {
            ByteBuffer buf = ByteBuffer.allocate(message.length);
            buf.put(message);
            List<ABResponseData> result = transport.handleReply(buf);
            // Only the first response entry decides success and supplies the data logged below.
            boolean successful = !result.get(0).getStatus().isError();
            ByteBuffer data = result.get(0).getBuf();
            if (log.isDebugEnabled()) {
                log.debug(String.format("Received connect request. State: %s, requestListSize: %d",
                    state, requestList.size()));
                log.debug(String.format("resultSize: %d.", result.size()));
                if (data == null) {
                    log.debug("data is null.");
                } else {
                    log.debug(String.format("dataLength: %d", data.limit()));
                }
            }
            // The connect reply is not removed from the list; the list is replaced by the combined
            // probe, so the next send is the S2:0 browse and PostAgain is returned.
            if (state == ConnectStates.Connect) {
                try {
                    ABPLC5Address address = new ABPLC5Address("S2:0");
                    List<ByteBuffer> requests = new ArrayList<>();
                    requests.add(transport.createBrowseRequest(address, 0));
                    requestList = transport.combineRequests(requests, true);
                    state = ConnectStates.Test;
                } catch (AddressNotFoundException e) {
                    driver.notifyConnectDone(false);
                }
            } else {
                // In Test state each reply consumes one queued frame, and the success of the final
                // reply is reported once the list is empty.
                if (!requestList.isEmpty()) {
                    requestList.remove(0);
                }
                if (requestList.isEmpty()) {
                    driver.notifyConnectDone(successful);
                }
            }
        }
        ReceiveAction action;
        if (!requestList.isEmpty()) {
            action = ReceiveAction.PostAgain;
        } else {
            action = ReceiveAction.Done;
        }
        return action;
    }

    @Override
    public boolean sendMessage() {
        if (state == ConnectStates.Fail) {
            transaction = 1;
            return true;
        } else if (!requestList.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Sending connect request. State: %s, requestListSize: %d",
                    state, requestList.size()));
            }
            ByteBuffer buf = requestList.get(0);
            // The transport stamps a transaction number into the frame, which is read back for
            // getKey; rewinding to position 0 makes the whole frame be written.
            transport.updateTransaction(buf);
            transaction = transport.getTransaction(buf);
            buf.position(0);
            boolean success = driver.writeToChannel(new ByteBuffer[]{buf});
            if (log.isDebugEnabled()) {
                log.debug(String.format("Connect request send. Successful: %s", success));
            }
            return success;
        } else {
            return false;
        }
    }

    @Override
    public RequestPriority getPriority() {
        return RequestPriority.CRITICAL;
    }

}
