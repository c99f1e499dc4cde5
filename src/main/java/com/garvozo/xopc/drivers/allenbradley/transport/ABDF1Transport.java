package com.garvozo.xopc.drivers.allenbradley.transport;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.allenbradley.VariantUtil;
import com.garvozo.xopc.drivers.allenbradley.address.ABAddress;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractABAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public abstract class ABDF1Transport implements ITransport {

	protected final static byte REGULAR_CMD = (byte) 0x0F;
	
	/**
	 * Request layout: CMD at 0, STS at 1, TNS at 2-3, FNC at 4, byte size at 5, then the address.
	 * Reply data follows TNS at 4, or begins at 2 when no TNS is present.
	 */
	protected final static int OFFSET_CMD = 0;
	protected final static int OFFSET_STS = 1;
	protected final static int OFFSET_TNS = 2;
	protected final static int OFFSET_FNC = 4;
	protected final static int OFFSET_BYTESIZE = 5;
	protected final static int OFFSET_ADDRESS = 6;
	protected final static int OFFSET_INCOMINGDATA = 4;
	protected final static int OFFSET_INCOMINGDATANOTNS = 2;
	protected final static int STATUS_SUCCESS = 0;
	
	protected static int MAX_DATASIZE = 225;
	
	// The protocol layer between transport and driver impl
	protected IABProtocol protocol;
	// The transaction number, a 16 bit locally incrementing count
	protected short tns;
	protected boolean replyUsesTns;
	
	// Timeout count
	private volatile int  timeoutCount;
	
	private Logger log = Logger.getLogger(getClass());
	
	public ABDF1Transport(IABProtocol protocol, boolean replyUsesTns) {		
		this.protocol = protocol;
		this.replyUsesTns = replyUsesTns;
		tns = 0;
	}
	
	private void resetTimeout() {
		timeoutCount = 0;
	}
	
	public int getTimeoutCount() {
		return timeoutCount;
	}
	
	/**
	 * The count stops at 3 and stays reporting a timeout until a reply resets it.
	 */
	public boolean checkTimeout() {
		// A timeout is reported after 3 consecutive missed replies.
		if( timeoutCount < 3) {
			timeoutCount++;
		}
		
		return timeoutCount >= 3;
	}
	
	public boolean notifyTimeout(int transaction) {
		// Only a timeout for the newest transaction counts. Late timeouts for older requests are
		// ignored.
		if(transaction == tns) {
			return checkTimeout();
		}
		
		return false;
	}
	
	public short getTns() {
		return tns;
	}
	
	public int getTransaction() {
		return getTns();
	}
	
	// Increments the transaction number, wrapping back to 1 so that
	// zero (used for packets without a transaction) is never handed out.
	protected short getNextTns() {
		tns++;
		if((tns == Short.MAX_VALUE) || (tns <=0)) tns = 1; // 1 .. Short.MAX_VALUE - 1
		
		return tns;		
	}

	public int getTransaction(byte[] message) {
		ByteBuffer buf = ByteBuffer.allocate(message.length);
		buf.put(message);
		
		return getTransaction(buf);		
	}
	
	public int getTransaction(ByteBuffer buf) {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		short transaction = protocol.getTransaction(buf);
		// If the protocol put Short.MIN_VALUE as the value, then the packet is
		// message formatted. We'll need to see if this is something 
		// that a transaction value is specified
		if(transaction == Short.MIN_VALUE) {
			
			// Find the position of the data, starting from the beginning of the packet
			if(!protocol.findDataPosition(buf)) {
				// No data in packet, therefore no transaction specified.
				transaction = 0;
			} else {			
				// Increment the position by 2 (just after the dest reference)
				buf.position(buf.position() + 2);
				// Read little-endian, because of the byte order set at the top of this method.
				transaction = (short) buf.getShort();
			}
		}
		
		// The value is sign-extended to int the same way tns is in notifyTimeout, so the two
		// compare equal.
		return (short) transaction;		
	}

	public ByteBuffer createConnectRequest() {
		// Each connect or disconnect request takes a fresh transaction number. Without a protocol
		// there is no request.
		return protocol != null ? protocol.createConnect(getNextTns()) : null;
	}
	
	public ByteBuffer createDisconnectRequest() {
		return protocol != null ? protocol.createDisconnect(getNextTns()) : null;
	}

	public ByteBuffer createForwardCloseRequest() {
		throw new UnsupportedOperationException();
	}
	
	public ByteBuffer createForwardOpenRequest() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	abstract public ByteBuffer createBrowseRequest(AbstractABAddress prefix, int startingIndex);
	
	@Override
	public abstract ByteBuffer createReadRequest(List<? extends ReadItem> items);

	@Override
	public abstract ByteBuffer createWriteRequest(List<? extends WriteItem> items);
	
	@Override
	public ByteBuffer createGetAddressAttributesRequest(AbstractABAddress parentAddress, AbstractABAddress address) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ByteBuffer createGetTemplateAttributesRequest(int templateID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ByteBuffer createGetTemplateRequest(int templateID, int offset, int templateSize) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ByteBuffer createGetProgramInstanceAttributes(int instanceID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ByteBuffer createGetProgramInstancesRequest(Short fromInstanceID) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int updateTransaction(ByteBuffer buf, boolean useConnection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void resetTransaction(int transaction) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public ByteBuffer createGetProcessorStatusRequest(int statusType) {
		throw new UnsupportedOperationException();
	}

	public byte[] getDataValue(WriteItem item) throws Exception {
		ABAddress abAddress = (ABAddress) item.getAddressObject();
		byte[] bytes;

		if (abAddress.isVariableLength()) {
			Variant value = item.getWriteValue();
			if (VariantUtil.isStringDataType(value)) {
				String strValue = (String) value.getValue();
				int len = strValue.length();
				
				// Variable length data is prefixed with its length, sized by the
				// address's length data type; the string bytes are padded to an even count.
				ByteBuffer buf = ByteBuffer.allocate((len % 2 == 0 ? len : len+1)+abAddress.getLengthByteSize());
				
				// Set the length bytes.
				buf.put(ABByteUtilities.getBytesFromValue(new Variant(len), abAddress.getLengthDataType()));
				
				// Now set the string bytes.
				buf.put(ABByteUtilities.getBytesFromValue(value, OpcUaDataType.String));
				
				// Set back to beginning.
				buf.position(0);
				
				// The limit equals the capacity here, so the pad byte is included in the result.
				bytes = new byte[buf.limit()];
				buf.get(bytes);
			} else {
				throw new IllegalArgumentException("Variable length data type is not supported.");
			} 
		} else if (abAddress.hasBitMask()) {
			bytes = ABByteUtilities.getBytesFromValue(item.getWriteValue(), abAddress.getByteSize(), abAddress.getBitMask());
		} else {
			bytes = ABByteUtilities.getBytesFromValue(item.getWriteValue(), abAddress.getDataType());
		}

		return bytes;		
	}

	public boolean getBooleanDataValue(WriteItem item) throws Exception {
		// True if any encoded byte is nonzero. An empty encoding gives false.
		byte[] bytes = getDataValue(item);
		for(byte b : bytes) {
			if (b != 0) {
				return true;
			} 
		}

		return false;
	}

	@SuppressWarnings({ "unused", "null" })
	public DataValue getDataValue(ByteBuffer buf, int index, ReadItem item) {
		// This changes the order of the caller's buffer, and it is not restored.
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		ABAddress abAddress = (ABAddress) item.getAddressObject();
		
		int variableLength = 0;
		
		// Each element size
		int elementSize = abAddress.getElementByteSize();
		
		Variant value = null;
		
		byte[] data = null;

		try {
			if (abAddress.isVariableLength()) {
	
				// Fixup the element size based on the size of the string
				// and the size of the data length.
				int pos = elementSize * index;
				// This position uses the address's element size before any string fixup, so index
				// steps are whole elements.
				buf.position(pos);
				if (abAddress.isLengthSubElement()) {
					elementSize = abAddress.getLengthByteSize();
					buf.position(pos);
				} else {
					// We need to get the size and add that to the elementSize.
					variableLength = (int) buf.getShort(pos);
					// A string length is rounded up to an even byte count, because strings are
					// padded to whole words. A length of 5 reads 6 bytes, and the real length of 5
					// is still passed to the decoder.
					elementSize = (int) (variableLength % 2 == 0 ? variableLength : variableLength+1);
					buf.position(pos+abAddress.getLengthByteSize());
				}
	
			} else {
	
				// Compute the position, using sub-element as offset from zero, if needed.
				int pos;
				if (abAddress.hasSubElements()) {
					// Sub-elements are 2-byte words counted from the element start. Sub-element 3
					// of element 2, with 6-byte elements, starts at 12 + 6 = 18.
					pos = (elementSize * index) + (abAddress.getSubElementNumber() * 2);  
				} else {
					pos = (elementSize * index);
				}	
				buf.position(pos);
				
			}
	
			// do data read
			if (abAddress.isVariableLength()) {
				// Get the string.
				// To-Do:  Worry about length bigger than PDU size?
				data = new byte[elementSize];
				buf.get(data, 0, elementSize);
			} else {
				int valueByteSize = abAddress.getByteSize();
				data = new byte[valueByteSize];
				buf.get(data, 0, valueByteSize);
			}
	
			if (abAddress.hasBitMask()) {
				value = ABByteUtilities.getValueFromBytes(data , abAddress.getDataType(), abAddress.getBitMask());
			} else {
				value =  ABByteUtilities.getValueFromBytes(data, variableLength, abAddress.getDataType());
			}
		} catch (Throwable t) {
			// Most likely, the buffer was not big enough to get all the data that
			// was requested.  In that case, we should return bad data.
			log.warn("Error getting value from bytes=" + Arrays.toString(data));			
		}
		

		DataValue dataValue;
		
		// If we didn't find a value, set the quality to bad.
		if (value == null) {
			dataValue = new DataValue(null, StatusCode.BAD, DateTime.now(), null); 				
		} else {
			dataValue = new DataValue(value, StatusCode.GOOD, DateTime.now(), null);
		}

		return dataValue;
	}

	/**
	 * Encodes the provided address: file number, file type, element and optional sub-element.
	 * 
	 * @param abAddress
	 * @param includeSubElement		overrides the includeSubElement property set in the address.
	 * @return the encoded address, or null if the address is missing or invalid
	 */
	public ByteBuffer encodeAddress(ABAddress abAddress, boolean includeSubElement) {		
		return encodeAddress(abAddress, includeSubElement, false);
	}

	
	public ByteBuffer encodeAddress(ABAddress abAddress, boolean includeSubElement, boolean zeroSubElement) {		
		if (abAddress != null && abAddress.getIsValid()) {
			// Room for the largest encoded address.
			ByteBuffer buf = ByteBuffer.allocate(10);
			// The worst case is three numbers of 3 bytes plus the type byte, 3+1+3+3 = 10, which
			// is what allocate(10) reserves.
			encodeNumber(buf, abAddress.getFileNumber());
			buf.put((byte) abAddress.getFileTypeCode());
			encodeNumber(buf, abAddress.getElementNumber());

			// Should we append the sub element value?
			if (includeSubElement) {

				if (!abAddress.isIOType() && zeroSubElement) {
					encodeNumber(buf, (short) 0);
				}
				//  Address is not IO address.
				else if (!abAddress.isIOType()) {
					short subElementNumber = abAddress.getSubElementNumber();
					if (subElementNumber >= 0) {
						encodeNumber(buf, subElementNumber);
					}
					// Default = 0;
					else {
						encodeNumber(buf, (short) 0);
					}
				}
				// IO Address.
				else {
					short subIOWord = abAddress.hasSubIOWord() ? abAddress.getSubIOWord() : (short) 0; 
					encodeNumber(buf, subIOWord);

				}
			}
			
			// reset the limit based on this position
			buf.limit(buf.position());
			// reset back to beginning for the next operation
			buf.position(0);
			
			return buf;
		} 
		
		return null;
	}
	

	
	/**
	 *  performs the encoding for a single number in the PLC data file address 
	 * @param number numbers up to 254 are written as one byte; larger numbers are written as a 0xFF byte followed by the number in two bytes, LSB first.
	 */
	protected void encodeNumber(ByteBuffer buf, short number) {
		// The encoding is variable length
		// For numbers between 0-254, the number is put directly into the network
		// packet
		// For any number above 254, it is prepended with a byte denoted at 0xFF
		if (number > 254) {
			
			// Put the 0xFF
			buf.put((byte) 0xff);							
			// Put the LSB of the number
			buf.put((byte) (number & 0x00ff));							
			// Put the MSB of the number
			buf.put((byte) ((number & 0xff00) >> 8));	
			
		} else {
			
			// Encode it into byte notation by only taking the
			// right-most byte
			buf.put((byte) (number & 0x00ff));			
			
		}
	}
	
	public List<ABResponseData> handleReply(ByteBuffer buf) {
		// Any reply, even an error, clears the consecutive timeout count.
		resetTimeout();
		ByteBuffer data = null;
		int status = 0;
		
		buf.position(0);
		
		// In some cases (DF1 over ethernet), the packet needs to be unwrapped
		// before the transaction is extracted.
		if (protocol != null) {
			if(protocol.handleReply(buf)) {
				buf = protocol.unwrap(buf);
			} else {
				// Error occurred, abort parsing and set the status
				buf = null;
				status = (int) protocol.getLastStatus();
			}
		}
		
		if (buf != null) {
			// Replies shorter than 4 bytes produce an empty data slice with status 0.
			if (buf.limit() >= 4) {
				// Check the STS code
				if (buf.get(OFFSET_STS) == STATUS_SUCCESS) {
					if (replyUsesTns) {
						buf.position(OFFSET_INCOMINGDATA);
					} else {
						// Without a transaction in the reply, the data
						// starts 2 bytes earlier.
						buf.position(OFFSET_INCOMINGDATANOTNS);
					}
					// The slice starts at the data, so the read indexes in getDataValue are
					// relative to the first data byte.
					data = buf.slice();
				} else {
					// STS is a signed byte, so codes of 0x80 and above come out negative.
					status = buf.get(OFFSET_STS);
				}
			} else {
				buf.position(buf.limit());
				data = buf.slice();
			}
		}

		List<ABResponseData> result = new ArrayList<ABResponseData>();
		// The result always holds exactly one entry. Data is null whenever the status is non-zero.
		result.add(new ABResponseData(status, data));
		
		return result;
	}

	/**
	 * Orders items by their ABAddress. Every item's address object must be an ABAddress, or the
	 * cast fails.
	 */
	static public Comparator<ReadItem> ABAddressComparator = new Comparator<ReadItem>() {
		public int compare(ReadItem o1, ReadItem o2) {
			ABAddress addr1 = (ABAddress) o1.getAddressObject();
			ABAddress addr2 = (ABAddress) o2.getAddressObject();
			return addr1.compareTo(addr2);
		}
	};

	private int requestsCount;
	private long lastRequestPerSecond = System.currentTimeMillis();

	public boolean updateTransaction(ByteBuffer buf) {
		// A new transaction number is consumed even when it cannot be written into this buffer.
		short tns = getNextTns();
		
		if (protocol != null) {
			protocol.findDataPosition(buf);
		}
		
		// Writing TNS requires 4 bytes past the data position, at which TNS sits at offset 2,
		// little-endian.
		if (buf.limit() >= buf.position() + 4) {

			if (log.isDebugEnabled()) {
				requestsCount++;

				long elapsedmS = System.currentTimeMillis() - lastRequestPerSecond;
				// Rate is logged at most once a second. 50 requests in 1250 ms log 40.0. Counting
				// only runs while debug is enabled.
				if (elapsedmS >= 1e3) {
					double requestPerSecond = requestsCount / (elapsedmS / 1e3);
					log.debug(String.format("Requests per second %f",
							requestPerSecond));
					requestsCount = 0;
					lastRequestPerSecond = System.currentTimeMillis();
				}
			}
			ByteOrder order = buf.order();
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.putShort(buf.position() + OFFSET_TNS, tns);

			// The caller's byte order is restored after the little-endian write.
			buf.order(order);

			if (protocol != null) {
				return protocol.updateTransaction(buf, tns);
			}

			return true;
		}

		return protocol.updateTransaction(buf, tns);
	}

	public List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection) {
		return protocol.combineRequests(requests, useConnection);
	}

	public boolean isConnected() {
		return protocol.isActive();
	}
}
