/*
 * Sends one write frame, built from the write items, through the driver's channel and records the
 * outcome on the first item. The frame is built in the constructor. sendMessage stamps and
 * remembers a transaction number for getKey, and rebuilds the frame first if the transport is not
 * connected. receiveMessage parses the reply through the transport and sets GOOD or a failure code
 * on items.get(0) only. fail sets the failure status on every item, except for a timeout that the
 * transport does not yet treat as final.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.AbstractWriteRequest;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.drivers.allenbradley.MicroLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABAddress;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ABMicroLogixWriteRequest extends AbstractWriteRequest<byte[]> {
	
    private final LoggerEx log;
    
	private List<ByteBuffer> requestList = new ArrayList<ByteBuffer>();
	private MicroLogixDriver driver;
	private ITransport transport;
	private volatile int transaction;
	
	public ABMicroLogixWriteRequest(List<? extends WriteItem> items, MicroLogixDriver driver, ITransport transport){
		// The raw cast passes the wildcard list to the superclass; the timeout comes from the
		// driver.
		super((List) items, driver.getTimeout());
		this.driver = driver;
		this.transport = transport;
	    log = driver.getLogger().createSubLogger(getClass());
        buildWriteRequest();
	}
	
	private void buildWriteRequest(){
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();
		requests.add(transport.createWriteRequest(items));
		requestList = transport.combineRequests(requests, true);
	}

	@Override
	public Integer getKey() {
		return transaction;
	}

	@Override
	public void fail(FailureType type, DriverState state, Exception ex) {
		// Kept for the warning below; after the reset, getKey returns 0.
		int trans = transaction;
		transaction = 0;
		
		if(type.equals(FailureType.TIMEOUT)){
			// Unlike reads, a timeout that checkTimeout does not treat as final leaves the items
			// untouched and logs nothing.
			if (transport.checkTimeout()) {
				log.warn(String.format("Write Request failed due to %s. First item: %s, Transaction: %d", type, items != null && !items.isEmpty() ? items.get(0).getAddress() : "Unknown", trans));
				StatusCode code = type.getStatusCode();
				for(WriteItem item : items) item.setWriteStatus(code);
				driver.channelConnectionLost(ex);
			}
		} else {
			StatusCode code = type.getStatusCode();
			for(WriteItem item : items) item.setWriteStatus(code);
		}
	}

	@Override
	public boolean isRetryAllowed() {
		// A retry is allowed only while a built frame is still held.
		return requestList != null && !requestList.isEmpty();
	}

	@Override
	public ReceiveAction receiveMessage(byte[] message, Object key) {
	    ByteBuffer buf = ByteBuffer.allocate(message.length);
	    buf.put(message);
		List<ABResponseData> result = transport.handleReply(buf); 
		
		ByteBuffer data = result.get(0).getBuf();
		// Success needs exactly one response, a non-error status and a data buffer.
		boolean successful = result.size() == 1 && !result.get(0).getStatus().isError() && data != null;
		
		// Set the result code on the write item.
		WriteItem item = items.get(0);
		if (!successful) {
            ABAddress writeAddress = (ABAddress)item.getAddressObject();
			// The failure code depends on whether the address is valid, so invalid addresses
			// report a different code from rejected writes.
			item.setWriteStatus(new StatusCode(writeAddress.getIsValid() ? 0x80050000L : 0x80AB0000L));
		} else {
			item.setWriteStatus(StatusCode.GOOD);
		}

	    return ReceiveAction.Done;
	}

	@Override
	public boolean sendMessage() {
		if(!requestList.isEmpty()){
			// With one frame and no connection, combineRequests is called with null, and then a
			// fresh frame is built and sent instead of the old one.
			if (requestList.size() == 1 && !transport.isConnected()) {
				transport.combineRequests(null, true);
				buildWriteRequest();
			} 
			ByteBuffer buf = requestList.get(0);
			// Stamps a new transaction number, records it for getKey and rewinds the frame so that
			// it is written from its start.
			transport.updateTransaction(buf);
			transaction = transport.getTransaction(buf);
	    	buf.position(0);
			return driver.writeToChannel(buf);
		}
		return false;
	}
}
