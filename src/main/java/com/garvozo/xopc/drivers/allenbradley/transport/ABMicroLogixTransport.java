package com.garvozo.xopc.drivers.allenbradley.transport;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.address.ABAddress;
import com.garvozo.xopc.drivers.allenbradley.address.ABMicroLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractABAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ABMicroLogixTransport extends ABDF1Transport {

	protected Logger			log           		= Logger.getLogger(getClass());
	
	// Function codes for common DF1 functions
	public final static byte   	READ_FUNCTION		= (byte) 0xA2;
	public final static byte 	WRITE_FUNCTION   	= (byte) 0xAA;
	public final static byte 	WRITE_BIT_FUNCTION   = (byte) 0xAB;
	public final static byte	BROWSE_FUNCTION		= (byte) 0xA1;
	
	public static final byte	READ_PROCESSOR_INFO_CMD 	= 0x06;
	public static final byte 	READ_PROCESSOR_INFO_FUNCTION = 0x03;		

	protected static final int MAX_DATASIZE = 225;
	private long lastConnectAttemptAt = 0;

	public ABMicroLogixTransport(IABProtocol protocol) {
		// MicroLogix does send the transaction back in the reply
		// message (whereas SLC does not)

		super(protocol,true);
	}

	public void setProtocol(IABProtocol protocol) {
		this.protocol = protocol;
	}

	public int getMaxBlockSize() {
		return MAX_DATASIZE;

	}
	
	public ByteBuffer createConnectRequest() {
				
		short tns = getNextTns();
		if ((System.currentTimeMillis() - lastConnectAttemptAt) < 15000) {
			log.warn("Connection failure possibly due to known communications " +
					"issues in some MicroLogix firmware. Switching to default transaction ID.");
			tns = 0;
			this.tns = 0;			
		} 
		
		// Set the last connect time stamp.
		lastConnectAttemptAt = System.currentTimeMillis();
		return protocol != null ? protocol.createConnect(tns) : null;
	}
	
	@Override
	public ByteBuffer createBrowseRequest(AbstractABAddress address,
			int readCount) {
		ABAddress abAddress = (ABAddress) address;
		ByteBuffer buf;
		if (abAddress.getFileTypeCode() < 0) {
			// Processor Info.
			buf = ByteBuffer.allocate(5);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.put(0, READ_PROCESSOR_INFO_CMD);
			buf.put(1, (byte) STATUS_SUCCESS); // STS
			buf.putShort(2, getNextTns()); // TNS
			buf.put(4, READ_PROCESSOR_INFO_FUNCTION); //  F1
		} else {
			// General Read.
			ByteBuffer encodedAddress = encodeAddress(abAddress, false);
			
			buf = ByteBuffer.allocate(6 + encodedAddress.limit());

			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.put(OFFSET_CMD, REGULAR_CMD);
			buf.put(OFFSET_STS, (byte) STATUS_SUCCESS); // STS
			buf.putShort(OFFSET_TNS, getNextTns()); // TNS
			buf.put(OFFSET_FNC, BROWSE_FUNCTION);
            // Note: Taken from logix, need to confirm on what this 
              //  parameter really does
			buf.put(OFFSET_BYTESIZE, (byte) readCount); 

			buf.position(OFFSET_ADDRESS);
			buf.put(encodedAddress);
		}
		buf.position(0);

		return protocol != null ? protocol.wrap(buf,getNextTns()) : buf;

	}
	
	@Override
	public ByteBuffer createReadRequest(List<? extends ReadItem> items) {
		
		ABAddress firstABAddress = (ABAddress) items.get(0).getAddressObject();
		int readElementCount = 0;
		int readByteCount = 0;
		if (items.size() > 1) {
			ABAddress lastABAddress = (ABAddress) items.get(items.size() - 1).getAddressObject();
			if(firstABAddress.isIOType()) {
				readElementCount = (lastABAddress.getSubIOWord() - firstABAddress.getSubIOWord() + 1);
			} else {
				readElementCount = (lastABAddress.getElementNumber() - firstABAddress.getElementNumber() + 1);
			}
			readByteCount =  (firstABAddress.getElementByteSize() * readElementCount);
		} else {
			readByteCount = firstABAddress.getElementByteSize();
		}
		
		ByteBuffer encodedAddress = encodeAddress(firstABAddress, true, true);
		
		ByteBuffer buf = ByteBuffer.allocate(6 + encodedAddress.limit());

		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.put(OFFSET_CMD, REGULAR_CMD);
		buf.put(OFFSET_STS, (byte) STATUS_SUCCESS); 	// STS
		buf.putShort(OFFSET_TNS, getNextTns());	// TNS

		buf.put(OFFSET_FNC, READ_FUNCTION);
		// Note: Taken from logix, need to confirm on what this 
		//  parameter really does
		buf.put(OFFSET_BYTESIZE, (byte) readByteCount); 

		buf.position(OFFSET_ADDRESS);
		buf.put(encodedAddress);
		buf.position(0);
		return protocol != null ? protocol.wrap(buf,getNextTns()) : buf;
	}

	@Override
	public ByteBuffer createWriteRequest(List<? extends WriteItem> items) {
		WriteItem item = items.get(0);
		ABAddress writeAddress = (ABAddress) item.getAddressObject();
		int byteSize = writeAddress.getByteSize();
		ByteBuffer encodedAddress = encodeAddress(writeAddress, true);
		boolean bitWrite = writeAddress.hasBitMask();
		
		if (bitWrite && !writeAddress.getAllowBitWrites()) {
			return null;
		}
		
		ByteBuffer buf = ByteBuffer.allocate(6 + encodedAddress.limit() +
				// Write the bit mask out only if this address is bit pointed.
				(bitWrite ? (byteSize * 2) : byteSize));

		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.put(OFFSET_CMD, REGULAR_CMD);
		buf.put(OFFSET_STS, (byte) STATUS_SUCCESS); // STS
		buf.putShort(OFFSET_TNS, getNextTns());	// TNS
		
		buf.put(OFFSET_FNC, bitWrite ? WRITE_BIT_FUNCTION : WRITE_FUNCTION);

		buf.put(OFFSET_BYTESIZE, (byte) byteSize); 
		buf.position(OFFSET_ADDRESS);
		buf.put(encodedAddress);
		
		if(bitWrite) {
			buf.putShort( (short) (writeAddress.getBitMask() & 0xFFFF) );
		}
		
		try {
			buf.put(getDataValue(item));
		} catch (Exception e) {
			item.setWriteStatus(new StatusCode(StatusCodes.Bad_OutOfRange));
			return null;
		}
		
		buf.position(0);
		
		return protocol != null ? protocol.wrap(buf,getNextTns()) : buf;

	}
	
	@Override
	public List<List<? extends ReadItem>> optimizeReads(
			List<? extends ReadItem> items, Object data) 
	{
		if (!items.isEmpty()) {
			log.debug(String.format("[MicroLogix] optimizeReads() - first item: %s, size: %d", items.get(0).getAddress(), items.size()));
		}
		else {
			log.debug("[MicroLogix] optimizeReads() - items list is empty.");
		}
		
		// First group by items in the same PLC address (file) (like N, F, ST, etc. files)
		DataValue badAddress = null;
		Map<String, List<ReadItem>> map = new HashMap<String, List<ReadItem>>();
		for (ReadItem item : items) {
			try {
				String path = item.getAddress().toUpperCase();

				// If the address starts with ST, and ends without .STR or .LEN,
				// append .STR to the end of the address.
				if (path.startsWith("ST") && !path.endsWith(".STR") && !path.endsWith(".LEN")) {
					path = path + ".STR";
				}
				
				ABMicroLogixAddress address = new ABMicroLogixAddress(path);
				
				item.setAddressObject(address);
				String file;
				if (address.isIOType()) {
					file = String.format("%s%s", address.getFileDesignator(),address.getElementNumber());
				} else {
					file = String.format("%s%s", address.getFileDesignator(), address.getFileNumber());					
				}
				
				List<ReadItem> fileList = map.get(file);

				if (fileList == null) {
					fileList = new ArrayList<ReadItem>();
					map.put(file,fileList);
				}

				fileList.add(item);
			} catch (AddressNotFoundException ex) {
				
				if (badAddress == null) {
					badAddress = new DataValue(StatusCodes.Bad_NoMatch);
				}
				item.setValue(badAddress);
			}
		}
		
		List<List<? extends ReadItem>> requests = new ArrayList<List<? extends ReadItem>>();
	
		// Now from each group try to optimize reads by discovering/calculating consecutive indexes
		// (element or sub-element-wise).
		for (List<ReadItem> list : map.values()) {
			if (list.size() == 1) {
				requests.add(list);
				continue;
			}
			
			// Sort the sublist based on its sub-element/offset values.
			Collections.sort(list,ABAddressComparator);
			
			if (!list.isEmpty()) {
				log.debug(String.format("[MicroLogix] optimizeReads() - sorted list first item: %s, size: %d", list.get(0).getAddress(), list.size()));
			}			
			else {
				log.debug("[MicroLogix] optimizeReads() - sorted list is empty.");
			}
			
			int startIdx = 0;			
			
			for (int i=1; i<list.size(); i++) {
				ABMicroLogixAddress firstABAddress = (ABMicroLogixAddress) list.get(startIdx).getAddressObject();
				ABMicroLogixAddress lastABAddress = (ABMicroLogixAddress) list.get(i).getAddressObject();
				int readElementCount = (lastABAddress.getElementNumber() - firstABAddress.getElementNumber() + 1);
				int readByteCount =  (firstABAddress.getElementByteSize() * readElementCount);
				
				// Check to see if byte count can fit into byte size for this driver's connection.
				if (readByteCount > MAX_DATASIZE) {
					requests.add(list.subList(startIdx, i));
					startIdx = i;
				}
				
				// Last item reached: send the remaining sublist.
				if (i == list.size()-1) {
					requests.add(list.subList(startIdx, i+1));
				}

			}
		}		
			
		return requests;
	}

	@Override
	public List<List<? extends WriteItem>> optimizeWrite(
			List<? extends WriteItem> items, Object data) {
		
		List<List<? extends WriteItem>> requests = new ArrayList<List<? extends WriteItem>>();
		
		for (WriteItem item : items) {
			try {
				String path = item.getAddress().toUpperCase();

				// If the address starts with ST, and ends without .STR or .LEN,
				// append .STR to the end of the address.
				if (path.startsWith("ST") && !path.endsWith(".STR") && !path.endsWith(".LEN")) {
					path = path + ".STR";
				}
				
				ABMicroLogixAddress address = new ABMicroLogixAddress(path);
				
				item.setAddressObject(address);
				
				// Read only addresses are not written; they get a bad write status
				// and no request.
				if (address.isReadOnly()) {
					item.setWriteStatus(new StatusCode(StatusCodes.Bad_NotWritable));
				} else {
				
					ArrayList<WriteItem> single = new ArrayList<WriteItem>(1);
					single.add(item);
									
					requests.add(single);
				}
			} catch(AddressNotFoundException ex) {
				// Bad address.  Don't include this in the request list.
				item.setWriteStatus(new StatusCode(StatusCodes.Bad_NoMatch));
			}
		}
		
		return requests;
	}
}
