package com.garvozo.xopc.drivers.allenbradley.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the Rockwell Automation EtherNet/IP protocol.<br><br>
 * 
 * Refer to the CIP, Volumes 1 & 2 public release.
 * 
 */
public class EIPProtocolAddress implements IABProtocol {

	private static final short REGISTER_SESSION   = 0x0065;
	private static final short UNREGISTER_SESSION = 0x0066;
	private static final short SEND_RR_DATA_CMD   = 0x006F;
	
	private static final int REGISTER_SESSION_LENGTH   = 28;
	private static final int UNREGISTER_SESSION_LENGTH = 24;
	
	private static final int OFFSET_COMMAND       = 0;
	private static final int OFFSET_LENGTH        = 2;
	private static final int OFFSET_SESSIONID     = 4;
	private static final int OFFSET_STATUS        = 8;
	private static final int OFFSET_SENDERCONTEXT = 12;
	private static final int OFFSET_OPTIONS       = 20;
	private static final int OFFSET_DATA          = 24;

	// Register Session offsets
	private static final int OFFSET_PROTOCOLVERSION   = 0;
	private static final int OFFSET_OPTIONFLAGS       = 2;
	
	// SendRRData, SendUnitData offsets
	private static final int OFFSET_INTERFACEHANDLE   = 24;
	private static final int OFFSET_TIMEOUT           = 28;
	private static final int OFFSET_PACKETDATA        = 30;
	private static final int OFFSET_ITEMCOUNT         = 30;
	
	
	// SendRRData offsets
	private static final int OFFSET_FIRSTITEM         = 32;
	
		
	// Standard Item headers
	
	private static final int OFFSET_ITEMTYPEID        = 0;
	private static final int OFFSET_ITEMLENGTH        = 4;
	private static final int OFFSET_ITEMDATA          = 8;
	
	private static final int STATUS_SUCCESS           = 0;
	private static final int STATUS_UNSUPPORTED       = 1;
	private static final int STATUS_INSUFFICIENTMEMORY= 2;
	private static final int STATUS_POORLYFORMED      = 3;
	private static final int STATUS_INVALIDSESSION    = 100;
	private static final int STATUS_INVALIDLENGTH     = 101;
	private static final int STATUS_UNSUPPORTEDPROTOCOL=105;

	private String ipAddress;
	private int sessionID;
	private int lastStatus;
	
	private byte[] sendersContext= new byte[]{0,0,0,0, 0,0,0,0}; // an arbitrary sender's context
	
	public EIPProtocolAddress(String ipAddress) {
		this.ipAddress = ipAddress; 
		sessionID = 0;
		lastStatus = STATUS_SUCCESS;
	}
	
	@SuppressWarnings("cast")
	public ByteBuffer createConnect(short transID) {
		sessionID = 0;
		ByteBuffer buf = ByteBuffer.allocate(24+4); // 24 header + 4 data = 28 bytes
		buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
		
		buf.putShort(OFFSET_COMMAND, (short) REGISTER_SESSION);

		buf.putShort(OFFSET_LENGTH, (short) 0x0004); // always 4 bytes data
		
		buf.putInt(OFFSET_SESSIONID, 0x0000); // make this 0 here, update later in handleReply
		buf.putInt(OFFSET_STATUS,    0x0000); // put zero for request
		buf.putShort(12, transID);
		buf.position(14);
		buf.put(sendersContext, 0, 6);         // sender context size is 8, but only use 6 of them
		buf.putInt(OFFSET_OPTIONS,  0x0000);
		
		// Data
		buf.putShort(OFFSET_DATA  , (short) 0x0001);  // write explicit_messaging_protocol_version
		buf.putShort(OFFSET_DATA+2, (short) 0x0000);  // write option_flags
		
		return buf;
	}

	@SuppressWarnings("cast")
	public ByteBuffer createDisconnect(short transID) {
		ByteBuffer buf = ByteBuffer.allocate(24); // 24 header + 0 data = 24 bytes
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		buf.putShort(OFFSET_COMMAND, (short) UNREGISTER_SESSION);

		buf.putShort(OFFSET_LENGTH, (short) 0x0000); // 0 bytes data
		
		buf.putInt(OFFSET_SESSIONID, sessionID); // use our current session ID from the reply
		buf.putInt(OFFSET_STATUS,    0x0000);    // put zero for request
		buf.putShort(12, transID);
		buf.position(14);
		buf.put(sendersContext, 0, 6);         // sender context size is 8, but only use 6 of them
		buf.putInt(OFFSET_OPTIONS,  0x0000);
		
		return buf;
	}

	@SuppressWarnings("cast")
	public ByteBuffer wrap(ByteBuffer data, short transID) {
		int dataLength = data.limit();
		ByteBuffer buf = ByteBuffer.allocate(UNREGISTER_SESSION_LENGTH + 76 + dataLength);
		buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
		
		buf.putShort(OFFSET_COMMAND, (short) SEND_RR_DATA_CMD);
		buf.putInt(OFFSET_SESSIONID, sessionID); // use our current session ID from the reply
		buf.putInt(OFFSET_STATUS, 0x0000);    // put zero for request
		buf.putShort(12, transID);
		buf.position(14);
		buf.put(sendersContext, 0, 6);         // sender context size is 8, but only use 6 of them
		buf.putInt(OFFSET_OPTIONS,  0x0000);
		
		// CPF packet data
		buf.putShort(24, (short) 0x0000); // interface handle = 0 for CIP
		buf.putShort(28, (short) 0x0000); // timeout = 0, indicates no timeout
		buf.putShort(30, (short) 2); // item count = 2
		
		// Address Item holds the null-terminated IP address string
		buf.putShort(32, (short) 0x0085); // Address Item Type Id
		buf.position(34);
		byte[] strBytes = ipAddress.getBytes();
		int strLen = strBytes.length;
		buf.putShort((short) (strLen+1)); // Address Item Length
		buf.put(strBytes);
		buf.put((byte) 0); // Terminate the string
		
		
		// Data Item contains the packet data
		buf.putShort((short) 0x0091); // Item Type Id
		buf.putShort((short) dataLength);            // Item length
		buf.put(data.array(), data.arrayOffset(), dataLength);

		
		// fix the buffer length and position
		buf.putShort(OFFSET_LENGTH, (short) (buf.position() - UNREGISTER_SESSION_LENGTH)); // update the length
		buf.limit(buf.position()); // set the limit
		buf.position(0);
		return buf;
	}

	@SuppressWarnings("cast")
	public ByteBuffer unwrap(ByteBuffer buf) {
		int dataPos = buf.limit();
		buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
		
		if (buf.limit() > OFFSET_FIRSTITEM) {
			
			int itemCount = buf.getShort(OFFSET_ITEMCOUNT);
			buf.position(OFFSET_FIRSTITEM);
			for (int ndx=0; ndx<itemCount; ndx++) {
				if (buf.remaining() < 2) {
					break;
				}
				short itemType = buf.getShort();
				if (itemType == 0x0091) {
					dataPos = buf.position() + 2;
					break;
				}
				if (buf.remaining() < 2) {
					break;
				}
				int itemLen = buf.getShort();
				if (itemLen < 0 || itemLen > buf.remaining()) {
					break;
				}
				buf.position(buf.position() + itemLen);
			}
		}
		else {
			dataPos = buf.limit();
		}
		
		if (dataPos > buf.limit()) {
			dataPos = buf.limit();
		}
		
		// now create the new buffer at the data offset position
		buf.position(dataPos);
		return buf.slice();				
	}

	public boolean handleReply(ByteBuffer buf) {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		lastStatus = buf.getInt(OFFSET_STATUS);
		
		if (lastStatus == STATUS_SUCCESS) {
			short command = buf.getShort(OFFSET_COMMAND);
			switch (command) {
			case REGISTER_SESSION:
				sessionID = buf.getInt(OFFSET_SESSIONID);
				return true;
				
			case UNREGISTER_SESSION:
				sessionID = 0;
				return true;
				
			case SEND_RR_DATA_CMD:
				return true;
			}
		}
		
		return false;
	}

	public long getLastStatus() {
		return (long) lastStatus;
	}
	
	public boolean isActive() {
		return sessionID != 0;
	}


	public int getMessageLength(ByteBuffer buf) {
		if (buf.remaining() >= 4) {
			ByteOrder order = buf.order(); // current byte order
			buf.order(ByteOrder.LITTLE_ENDIAN);
			
			buf.position(buf.position()+2);
			int payload = buf.getShort();
			
			buf.order(order); // current byte order

			return 24 + payload;
		}
		
		return -1;
	}

	public short getTransaction(ByteBuffer buf) {
		ByteOrder order = buf.order(); // save the byte ordering
		buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
		short transID = buf.getShort(OFFSET_SENDERCONTEXT);
		buf.order(order); // restore the byte ordering
		
		return transID;
	}
	
	
	public boolean updateTransaction(ByteBuffer buf, short transID) {
		if (buf.limit() >= 24) {
			buf.position(0);
			ByteOrder order = buf.order(); // save the byte ordering
			buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
	
			buf.putShort(OFFSET_SENDERCONTEXT, transID);
			
			buf.order(order); // restore the byte ordering
			
			return true;
		}
		
		return false;
	}
	
	
	public boolean findDataPosition(ByteBuffer buf) {
		
		if (buf.limit() > OFFSET_ITEMCOUNT) {
			// we have at least 2 bytes data
			int dataPos = buf.limit();
			
			ByteOrder order = buf.order(); // save the current byte order before changing it
			buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
			
			if (buf.limit() > OFFSET_FIRSTITEM) {
				int itemCount = buf.getShort(OFFSET_ITEMCOUNT);
				buf.position(OFFSET_FIRSTITEM);
				for (int ndx=0; ndx<itemCount; ndx++) {
					if (buf.remaining() < 2) {
						break;
					}
					short typeCode = buf.getShort();
					if (typeCode == 0x0091 || typeCode == 0x00B2) {
						dataPos = buf.position() + 2;
						break;
					}
					if (buf.remaining() < 2) {
						break;
					}
					int itemLen = buf.getShort();
					if (itemLen < 0 || itemLen > buf.remaining()) {
						break;
					}
					buf.position(buf.position() + itemLen);
				}
			}
			else {
				dataPos = buf.limit();
			}
			
			if (dataPos > buf.limit()) {
				dataPos = buf.limit();
			}
			
			buf.order(order); // restore the byte ordering
			buf.position(dataPos); // set buffer position
			
			return true;
		}

		boolean successful = false;
		
		ByteOrder order = buf.order(); // current byte order
		buf.order(ByteOrder.LITTLE_ENDIAN); // set for correct byte ordering
		
		if (buf.getShort(0) == REGISTER_SESSION  && buf.limit() >= REGISTER_SESSION_LENGTH) {
			buf.position(28);
			successful = true;
		}
		else if (buf.getShort(0) == UNREGISTER_SESSION  && buf.limit() >= UNREGISTER_SESSION_LENGTH) {
			buf.position(24);
			successful = true;			
		}
		// restore the byte ordering
		buf.order(order);
		
		return successful;
	}
	
	
	public ByteBuffer unwrapAddress(ByteBuffer buf) {
		// TODO decide if we will pull address here or in wrap()
		return null;
	}
	
	public ByteBuffer wrap(ByteBuffer addressBuf, ByteBuffer dataBuf, short transaction) {
		return null;
	}
	
	
	public boolean updateAddress(ByteBuffer addressBuf, ByteBuffer dataBuf) {
		
		return false;
	}
	
	
	public int getMaxHeaderByteSize() {
		return 0;
	}
	
	public List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection) {
		List<ByteBuffer> result = new ArrayList<ByteBuffer>();
		
		result.add(requests.get(0));
		
		return result;
	}
	
	public boolean getAddress(ByteBuffer buf)
	{
		// there is no address to pull in EIPProtocolAddress
		return false;
	}
	
}
