/*
 * Sends one CIP forward-open frame for a single transport in a transport pool and handles the
 * reply. The constructor puts the frame in requestList. sendMessage takes a transaction number for
 * that transport from the pool and writes the frame. receiveMessage parses the reply, logs a
 * successful CONNECT result, removes the sent frame, and returns Done once the list is empty. A
 * timeout that the transport confirms through notifyTimeout drops the whole channel connection;
 * any other failure only releases the transaction number.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.transport.ABCIPTransport;
import com.garvozo.xopc.drivers.allenbradley.transport.ABControlLogixTransportPool;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseOperation;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseStatus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ABControlLogixForwardOpenRequest implements Request<byte[]> {
    private final LoggerEx log;
    private final LoggerEx classLog;

    private ControlLogixDriver driver;
    private ABCIPTransport transport;
    private ABControlLogixTransportPool transportPool;
    /**
     * Frames still to send, head first; it starts with one forward-open frame, so the first reply
     * empties it.
     */
    private List<ByteBuffer> requestList;

    private volatile int transaction;

    public ABControlLogixForwardOpenRequest(ControlLogixDriver driver, ABControlLogixTransportPool transportPool, ABCIPTransport transport) {
        this.driver = driver;
        this.transportPool = transportPool;
        this.transport = transport;
        this.log = driver.getLogger().createSubLogger(this.getClass());

        // a second logger, named after the class
        this.classLog = new LoggerEx(Logger.getLogger(ABControlLogixForwardOpenRequest.class.getName()));

        // a single forward open request
        this.requestList = new ArrayList<ByteBuffer>();
        this.requestList.add(this.transport.createForwardOpenRequest());
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        // this request failed, so reset the transaction number
        transport.resetTransaction(transaction);
        // The number is kept before the field is cleared, so notifyTimeout can be told which
        // transaction timed out.
        int trans = transaction;
        transaction = 0;

        // Only timeouts count here: if notifyTimeout returns true the channel connection is
        // dropped, and other failure types leave the connection as it is.
        if ((type.equals(FailureType.TIMEOUT)) &&
                (transport.notifyTimeout(trans))) {
            driver.channelConnectionLost();
            log.debugf("[%s] Forward Close/Open Request request failed after multiple attempts, closing connection.", driver.getName());
            classLog.debugf("[%s] Forward Close/Open Request request failed after multiple attempts, closing connection.", driver.getName());
        }
    }

    @Override
    public boolean isRetryAllowed() {
        return false;
    }

    @Override
    public Object getKey() {
        return transaction;
    }

    @Override
    public int getTimeout() {
        return driver.getTimeout();
    }

    @Override
    public ReceiveAction receiveMessage(byte message[], Object key) {
        ByteBuffer buf = ByteBuffer.allocate(message.length);
        buf.put(message);
        // Little-endian order is set on the copy before the transport parses it.
        buf.order(ByteOrder.LITTLE_ENDIAN);

        List<ABResponseData> results = transport.handleReply(buf);

        // The results only feed logging; a failed or non-CONNECT result does not change the action
        // returned.
        for (ABResponseData data : results) {
            ABResponseOperation operation = data.getOperation();
            if ((operation == ABResponseOperation.CONNECT) && (data.getStatus() == ABResponseStatus.GENERAL_SUCCESS)) {
                log.debugf("[%s] Forward Open request succeeded.", driver.getName());
                classLog.debugf("[%s] Forward Open request succeeded.", driver.getName());
            }
        }

        // if there are more requests to send
        if (!requestList.isEmpty()) {
            // flag it as one down
            requestList.remove(0);
        } else {
            log.debugf("[%s] Received message for Forward Open request with requestList.size() = 0.", driver.getName());
            classLog.debugf("[%s] Received message for Forward Open request with requestList.size() = 0.", driver.getName());
        }

        // With the single starting frame, the first reply empties the list and returns Done; each
        // further queued frame would take one PostAgain.
        ReceiveAction action = (!requestList.isEmpty()) ? ReceiveAction.PostAgain : ReceiveAction.Done;
        return action;
    }

    @Override
    public boolean sendMessage() {
        if (!requestList.isEmpty()) {
            ByteBuffer buf = requestList.get(0);

            // The number comes from the pool for this transport, not from the transport itself; 0
            // means none was given and nothing is written.
            transaction = transportPool.updateTransaction(buf, transport);
            classLog.debugf("[%s] Forward open request being send with transaction is %d", driver.getName(), transaction);

            if (transaction != 0) {
                // Rewound after the number is stamped, so the whole frame is written from its
                // start.
                buf.position(0);
                return driver.writeToChannel(new ByteBuffer[]{buf});
            } else {
                classLog.debugf("[%s] Unable to send forward open request because transaction number is invalid.", driver.getName());
            }
        } else {
            classLog.debugf("[%s] Unable to send forward open request because send buffer is empty.", driver.getName());
        }

        return false;
    }

    @Override
    public RequestPriority getPriority() {
        return RequestPriority.CRITICAL;
    }

    @Override
    public String toString() {
        return String.format("[%s]", this.getClass().getSimpleName());
    }


}
