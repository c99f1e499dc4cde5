/*
 * Builds one read frame for a batch of MicroLogix items when constructed, sends it over the
 * driver's channel and turns the reply into a value for each item. The constructor builds the
 * frame through the transport. sendMessage stamps a fresh transaction number into it and records
 * that number so getKey can return it. receiveMessage has the transport parse the reply, then
 * slices each item's value out of the one data buffer by its offset from the first item. fail
 * resets the transaction and either marks every item with the failure status or only logs,
 * depending on the failure type and the transport's timeout check.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.requests.AbstractReadRequest;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.util.ByteUtilities;
import com.garvozo.xopc.drivers.allenbradley.MicroLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABAddress;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseStatus;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;
import com.garvozo.xopc.drivers.module.XOPCDriversModuleHook;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ABMicroLogixReadRequest extends AbstractReadRequest<byte[]> {
	
    private final LoggerEx log;
    
	/**
	 * Frames produced by combineRequests; only the first one is ever written by sendMessage.
	 */
	private List<ByteBuffer> requestList = new ArrayList<ByteBuffer>();
	private MicroLogixDriver driver;
	private ITransport transport;
	/**
	 * Volatile so that the number stored by sendMessage, or the 0 stored by fail, is visible to
	 * any thread calling getKey.
	 */
	private volatile int transaction;
	
	public ABMicroLogixReadRequest(List<? extends ReadItem> items, MicroLogixDriver driver, ITransport transport){
        // The raw cast lets the wildcard item list pass to the superclass constructor; the timeout
        // comes from the driver.
        super((List) items, driver.getTimeout());
		this.driver = driver;
		this.transport = transport;
	    log = driver.getLogger().createSubLogger(getClass());
        // Must run after transport is assigned, since building the frame goes through it.
        buildReadRequest();
	}
	
	private void buildReadRequest(){
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();
		requests.add(transport.createReadRequest(items));
		requestList = transport.combineRequests(requests, true);
	}

	@Override
	public Integer getKey() {
		return transaction;
	}

	@Override
	public void fail(FailureType type, DriverState state, Exception ex) {
		// The number is captured before the reset so the warnings can still show which transaction
		// failed, while getKey returns 0 from then on.
		int trans = transaction;
		transaction = 0;
		
		if(type.equals(FailureType.TIMEOUT)){
			// When checkTimeout returns true, the request gives up: every item gets the timeout
			// status and the driver drops the connection. Otherwise only a warning with the
			// current timeout count is logged, and the items keep their values.
			if (transport.checkTimeout()) {
				log.warn(String.format("Read Request failed due to %s. First item: %s, Transaction: %d", type, items != null && !items.isEmpty() ? items.get(0).getAddress() : "Unknown", trans));
				DataValue value = new DataValue(type.getStatusCode());
				for (ReadItem item : items) item.setValue(value);
				driver.channelConnectionLost(ex);
			} else {
				log.warn(String.format("Read Request timeout. First item: %s, Timeout Count: %d, Transaction: %d", items != null && !items.isEmpty() ? items.get(0).getAddress() : "Unknown", transport.getTimeoutCount(), trans));
			}
		} else {
			// Failures other than a timeout mark every item but leave the connection alone.
			DataValue value = new DataValue(type.getStatusCode());
			for (ReadItem item : items) item.setValue(value);
		}
	}

	@Override
	public ReceiveAction receiveMessage(byte[] message, Object key) {
	    ByteBuffer buf = ByteBuffer.allocate(message.length);
	    buf.put(message);
		// Starts empty so that, if handleReply throws, the size check below fails, the BAD values
		// set in the catch block stand, and Done is returned.
		List<ABResponseData> result = Collections.emptyList();
		try {
		    result = transport.handleReply(buf);
		} catch (Throwable t) {
		    log.errorf("Uncaught Throwable invoking transport.handleReply(): %s", t.getMessage(), t);
		    for (ReadItem item : items) {
		        item.setValue(new DataValue(StatusCode.BAD));
		    }
		}
		// Only a reply that parses into exactly one response is decoded; any other count returns
		// Done without touching the items.
		if(result.size() == 1){
            // The license is checked before any data is used; when unlicensed, every item gets the
            // fixed status code and the request ends.
            if (!XOPCDriversModuleHook.isLicensed()) {
                for (ReadItem i : items) {
                    i.setValue(new DataValue(new StatusCode(0x810E0000L)));
				}
                if (log.isDebugEnabled()) {
                    log.debug("License invalid on READ.");
				}
                return ReceiveAction.Done;
			}
			ABResponseStatus status = result.get(0).getStatus();
			if(!status.isError()){
			    ByteBuffer data = result.get(0).getBuf();
				
                boolean successful = data != null;
				
			    ABAddress firstAddress = (ABAddress)items.get(0).getAddressObject();
			    ABAddress lastAddress = (ABAddress)items.get(items.size()-1).getAddressObject();
				
			    if(!successful){
			        log.debugf("Error encountered for read request from %s to %s", firstAddress.getAddress(), lastAddress.getAddress());
			    } else {
			        log.debugf("Received data for addresses %s to %s: %s", firstAddress.getAddress(), lastAddress.getAddress(), ByteUtilities.toString(data));
				}
				
				// Offsets use the sub-IO word for IO addresses and the element number otherwise.
				// For example, if the first item is element 10 and an item is element 13, that
				// item reads index 3 of the data.
				int firstElementNumber;
				if (firstAddress.isIOType()) firstElementNumber = firstAddress.getSubIOWord();
                else firstElementNumber = firstAddress.getElementNumber();

				for (ReadItem item : items) {
					ABAddress abAddress = (ABAddress)item.getAddressObject();
		
					if (successful) {
						int index;
						if (firstAddress.isIOType()) index = abAddress.getSubIOWord() - firstElementNumber;
	                    else index = abAddress.getElementNumber() - firstElementNumber;
						
						log.tracef("Getting value for address=%s, index=%s", abAddress, index);
						// The transport decodes the value at that index according to the item.
						item.setValue(transport.getDataValue(data, index, item));
			        } else {
			        	item.setValue(new DataValue(StatusCode.BAD));
					}
				}
			} else {
				// An error status marks every item BAD; only codes in the range below also end the
				// connection.
				for (ReadItem item : items) {
		        	item.setValue(new DataValue(StatusCode.BAD));
				}
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Received status code of %d.", status.getCode()));			    
                }
                
			    // Status codes in this range end the connection
			    if(status.getCode() >= 0x64 && status.getCode() <= 0x108){
			        log.warn(String.format("Received status code of %d.", status.getCode()));
			        driver.channelConnectionLost(new Exception(String.format("Ending connection because status code %d.", status.getCode())));
			    }
			}
		}
	    return ReceiveAction.Done;
	}

	@Override
	public boolean sendMessage() {
		if (!requestList.isEmpty()) {
			// A single pending frame on a disconnected transport is not written. The connection
			// loss is reported and true is returned.
			if (requestList.size() == 1 && !transport.isConnected()) {
				driver.channelConnectionLost(new Exception("transport not connected"));
				return true;
			} else {
				ByteBuffer buf = requestList.get(0);
				// A new transaction number is written into the frame and read back for getKey. The
				// position is reset to 0 so the whole frame is written from its start.
				transport.updateTransaction(buf);
				transaction = transport.getTransaction(buf);
		    	buf.position(0);
				return driver.writeToChannel(buf);
		    }
		}
		return false;
	}

}
