/*
 * Runs the connection handshake for the PLC-5 Ethernet driver as a single request. The constructor
 * queues the transport's connect message, and sendMessage stamps a transaction number on the head
 * of the queue and writes it to the channel. The first reply, in the Connect state, swaps the
 * queue for one test read of S2:0 and moves to Test. Each later reply pops the head, and once the
 * queue is empty the test reply's status is passed to driver.notifyConnectDone. The driver is told
 * about a failure from the constructor, receiveMessage or fail.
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
    
    private final LoggerEx log;
    
    /**
     * Outgoing buffers in send order: sendMessage always writes element 0, and receiveMessage
     * replaces or trims the list to decide between PostAgain and Done.
     */
    private List<ByteBuffer> requestList = new ArrayList<ByteBuffer>();
    private PLC5EthernetDriver driver;
    private ITransport transport;
    /**
     * Written by sendMessage from the stamped buffer and read by getKey, so the key follows the
     * last message sent.
     */
    private volatile int transaction;
    
    /**
     * Stays null when no transport was given, because the constructor then sets no state.
     */
    private ConnectStates state;
    
    public ABPLC5ConnectRequest(PLC5EthernetDriver driver, ITransport transport) {
        this.driver = driver;
        this.transport = transport;
        
        requestList.clear();
        
        this.log = driver.getLogger().createSubLogger(getClass());
        
        // Without a transport nothing is queued and the driver is told at once that the connect
        // failed.
        if (this.transport != null) {
            requestList.add(this.transport.createConnectRequest());
            this.state = ConnectStates.Connect;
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
        // A failed handshake is never resent, so fail is the only path for errors the request
        // framework reports.
        return false;
    }
    
    @Override
    public Object getKey() {
        // In zero-TNS mode the key is always 0, whatever number sendMessage stamped.
        if (driver.isUseZeroTnsConnections()) {
            return new Integer(0);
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
        if (this.state == ConnectStates.Fail) {
            driver.notifyConnectDone(false);
        } else {
            // After put the buffer's position equals message.length, and handleReply gets it in
            // that state without a flip.
            ByteBuffer buf = ByteBuffer.allocate(message.length);
            buf.put(message);
            
            List<ABResponseData> result = transport.handleReply(buf);
            // Only the first parsed response is looked at, and the list is assumed to hold at
            // least one entry.
            boolean successful = !result.get(0).getStatus().isError();
            ByteBuffer data = result.get(0).getBuf();
            
            if (log.isDebugEnabled()) {
                log.debug(String.format("Received connect request. State: %s, requestListSize: %d", this.state, this.requestList.size()));
                
                log.debug(String.format("resultSize: %d.", result.size()));
                
                if (data == null) {
                    log.debug("data is null.");
                } else {
                    log.debug(String.format("dataLength: %d", data.limit()));
                }
            }
            
            // Handle success or failure
            if (this.state == ConnectStates.Connect) {
                try {
                    // The connect reply's status is not checked here: the test read decides the
                    // reported result.
                    ABPLC5Address address = new ABPLC5Address("S2:0");
                    List<ByteBuffer> requests = new ArrayList<ByteBuffer>();
                    requests.add(transport.createBrowseRequest(address, 0));
                    // Replaces the spent connect message, so the queue holds only what
                    // combineRequests returns for the test read.
                    requestList = transport.combineRequests(requests, true);
                    this.state = ConnectStates.Test;
                } catch (AddressNotFoundException e) {
                    driver.notifyConnectDone(false);
                }
            } else {
                
                if (requestList.size() > 0) {
                    // The head is the message whose reply just came in.
                    requestList.remove(0);
                }
                
                if (requestList.size() == 0) {
                    // Once the last queued reply is in, the result of that reply is reported, so
                    // success means the test read came back without an error status.
                    driver.notifyConnectDone(successful);
                }
            }
        }
        
        // PostAgain while buffers remain: after the connect reply the test read is queued, so the
        // request posts once more.
        ReceiveAction action = (requestList.size() > 0) ? ReceiveAction.PostAgain : ReceiveAction.Done;
        
        return action;
        
    }
    
    @Override
    public boolean sendMessage() {
        if (this.state == ConnectStates.Fail) {
            // In the Fail state nothing goes on the wire, yet true is returned with transaction 1
            // as the key.
            this.transaction = 1;
            return true;
        }
        
        if (requestList.size() > 0) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Sending connect request. State: %s, requestListSize: %d", this.state, this.requestList.size()));
            }
            
            ByteBuffer buf = requestList.get(0);
            // updateTransaction stamps the buffer, and getTransaction reads the number back so
            // getKey returns the value the reply is matched on.
            transport.updateTransaction(buf);
            this.transaction = transport.getTransaction(buf);
            
            // Rewinds the buffer, since a buffer that was sent before would otherwise be written
            // from its old position.
            buf.position(0);
            boolean success = driver.writeToChannel(new ByteBuffer[]{buf});
            
            if (log.isDebugEnabled()) {
                log.debug(String.format("Connect request send. Successful: %s", success));
            }
            
            return success;
        }
        // An empty queue means there is nothing to send, and false is returned.
        return false;
    }
    
    @Override
    public RequestPriority getPriority() {
        return RequestPriority.CRITICAL;
    }
    
    private enum ConnectStates {
        Connect, Test, Fail
    }
    
}
