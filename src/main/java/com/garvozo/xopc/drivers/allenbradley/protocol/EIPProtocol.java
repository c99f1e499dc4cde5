package com.garvozo.xopc.drivers.allenbradley.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Implementation of the Rockwell Automation EtherNet/IP protocol.<br><br>
 * 
 * Refer to the CIP, Volumes 1 & 2 public release.
 * 
 */
public class EIPProtocol implements IABProtocol {

	private static final short CMD_REGISTER_SESSION   = 0x0065;
	private static final short CMD_UNREGISTER_SESSION = 0x0066;
	private static final short CMD_SEND_RR_DATA       = 0x006F;
	private static final short CMD_SEND_UNIT_DATA     = 0x0070;
	
	private static final short ITEMTYPE_CONNECTED_ADDRESSITEM   = (short)0x00A1;
	private static final short ITEMTYPE_UNCONNECTED_ADDRESSITEM = (short)0x0000; // no address item for unconnected
	private static final short ITEMTYPE_CONNECTED_DATAITEM      = (short)0x00B1;
	private static final short ITEMTYPE_UNCONNECTED_DATAITEM    = (short)0x00B2;
	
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
	
	
	// SendUnitData offsets
	
	private static final int OFFSET_ADDRESSITEM       = 32;
	private static final int OFFSET_ADDRESSITEMSIZE   = 34;
	private static final int OFFSET_ADDRESSID         = 36;
	private static final int OFFSET_DATASEQUENCECOUNT = 4;
	private static final int OFFSET_DATAITEMDATA      = 4;

		
	// Standard Item headers
	
	private static final int OFFSET_ITEMTYPEID        = 0;
	private static final int OFFSET_ITEMLENGTH        = 4;
	private static final int OFFSET_ITEMDATA          = 8;
	
	/**
	 * 46 is where the data starts in a connected message with a 4-byte address: 24 header + 8
	 * handle/timeout/item count + 8 address item + 4 data item header + 2 sequence count.
	 */
	private static final int SIZE_MAX_HEADER_BYTES    = 46;
	
	private static final int STATUS_SUCCESS           = 0;
	private static final int STATUS_UNSUPPORTED       = 1;
	private static final int STATUS_INSUFFICIENTMEMORY= 2;
	private static final int STATUS_POORLYFORMED      = 3;
	private static final int STATUS_INVALIDSESSION    = 100;
	private static final int STATUS_INVALIDLENGTH     = 101;
	private static final int STATUS_UNSUPPORTEDPROTOCOL=105;

	private int sessionID;
	private int lastStatus;
	private byte[] sendersContext= new byte[]{0,0,0,0, 0,0,0,0}; // an arbitrary sender's context
	
	
	public EIPProtocol() {
		lastStatus = STATUS_SUCCESS;
	}
	
	
	/**
	 * @see IABProtocol#getMaxHeaderByteSize()
	 */
	public int getMaxHeaderByteSize() {
		return SIZE_MAX_HEADER_BYTES;
	}

	
	/**
	 * @see IABProtocol#createConnect(short)
	 */
	@SuppressWarnings("cast")
	public ByteBuffer createConnect(short transaction) {
		// Cleared so isActive() stays false until handleReply() stores the session ID from the
		// register reply.
		sessionID = 0;
		ByteBuffer buf = ByteBuffer.allocate(24+4); // 24 header + 4 data = 28 bytes
		buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
		
		buf.putShort(OFFSET_COMMAND, (short) CMD_REGISTER_SESSION);

		buf.putShort(OFFSET_LENGTH, (short) 0x0004); // always 4 bytes data
		
		buf.putInt(OFFSET_SESSIONID, 0x0000); // make this 0 here, update later in handleReply
		buf.putInt(OFFSET_STATUS,    0x0000); // put zero for request
		buf.putShort(12, transaction);
		buf.position(14);
		// The sender context spans bytes 12-19. The transaction takes the first 2, so only 6
		// context bytes fit before the options field at 20.
		buf.put(sendersContext, 0, 6);         // sender context size is 8, but only use 6 of them
		buf.putInt(OFFSET_OPTIONS,  0x0000);
		
		// Data
		buf.putShort(OFFSET_DATA  , (short) 0x0001);  // write explicit_messaging_protocol_version
		buf.putShort(OFFSET_DATA+2, (short) 0x0000);  // write option_flags
		
		return buf;
	}

	
	/**
	 * @see IABProtocol#createDisconnect(short)
	 */
	@SuppressWarnings("cast")
	public ByteBuffer createDisconnect(short transaction) {
		ByteBuffer buf = ByteBuffer.allocate(24); // 24 header + 0 data = 24 bytes
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		buf.putShort(OFFSET_COMMAND, (short) CMD_UNREGISTER_SESSION);

		buf.putShort(OFFSET_LENGTH, (short) 0x0000); // 0 bytes data
		
		buf.putInt(OFFSET_SESSIONID, sessionID); // use our current session ID from the reply
		buf.putInt(OFFSET_STATUS,    0x0000);    // put zero for request
		buf.putShort(12, transaction);
		buf.position(14);
		buf.put(sendersContext, 0, 6);         // sender context size is 8, but only use 6 of them
		buf.putInt(OFFSET_OPTIONS,  0x0000);
		
		return buf;
	}

	
	/**
	 * @see IABProtocol#wrap(ByteBuffer, short)
	 */
	@SuppressWarnings("cast")
	public ByteBuffer wrap(ByteBuffer data, short transaction) {
		int dataLength = data.limit();
		// The 76 spare bytes hold the CPF fields and item headers. The unused tail is cut off by
		// the limit set below. Lengths come from limit() but put() copies from position, so data
		// must be at position 0.
		ByteBuffer buf = ByteBuffer.allocate(24+76+dataLength);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		buf.putShort(OFFSET_COMMAND, (short) CMD_SEND_RR_DATA);

		buf.putInt(OFFSET_SESSIONID, sessionID); // use our current session ID from the reply
		buf.putInt(OFFSET_STATUS,    0x0000);    // put zero for request
		buf.putShort(12, transaction);
		buf.position(14);
		buf.put(sendersContext, 0, 6);         // sender context size is 8, but only use 6 of them
		buf.putInt(OFFSET_OPTIONS,  0x0000);
		
		// CPF packet data
		buf.putShort(24, (short) 0x0000); // interface handle = 0 for CIP
		buf.putShort(28, (short) 0x000E); // timeout = 14
		buf.putShort(30, (short) 2); // item count = 2
		
		// Address Item specifies the connection id, or null address for UCMM
		buf.putShort(32, (short) 0); // Address Item Type Id
		buf.putShort(34, (short) 0); // Address Item Length
		                             // should have an address item here, but none for UCMM
		
		// Data Item contains the packet data
		buf.position(36);		
		buf.putShort(ITEMTYPE_UNCONNECTED_DATAITEM); // Item Type Id = unconnected data item
		buf.putShort((short) dataLength);            // Item length
		buf.put(data);
		
		// fix the buffer length and position
		buf.limit(buf.position()); // set the limit
		buf.putShort(OFFSET_LENGTH, (short)(buf.position()-24)); // update the length
		
		buf.position(0);
		return buf;
	}

	
	/**
	 * @see IABProtocol#wrap(ByteBuffer, ByteBuffer, short)
	 */
	@SuppressWarnings("cast")
	public ByteBuffer wrap(ByteBuffer addressBuf, ByteBuffer dataBuf, short transaction) {
		int dataLength = dataBuf.limit();
		// Both buffers should be at position 0, because the item lengths use limit() while put()
		// copies the remaining bytes.
		ByteBuffer buf = ByteBuffer.allocate(24+76+dataLength);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		buf.putShort(OFFSET_COMMAND, (short) CMD_SEND_UNIT_DATA);

		buf.putInt(OFFSET_SESSIONID, sessionID); // use our current session ID from the reply
		buf.putInt(OFFSET_STATUS,    0x0000);    // put zero for request
		buf.putShort(12, transaction);
		buf.position(14);
		buf.put(sendersContext, 0, 6);         // sender context size is 8, but only use 6 of them
		buf.putInt(OFFSET_OPTIONS,  0x0000);
		
		// CPF packet data
		buf.putShort(24, (short) 0x0000); // interface handle = 0 for CIP
		buf.putShort(28, (short) 0x000E); // timeout = 14
		buf.putShort(30, (short) 2); // item count = 2
		
		// Address Item specifies the connection id, or null address for UCMM
		buf.putShort(32, ITEMTYPE_CONNECTED_ADDRESSITEM); // Address Item Type Id
		buf.putShort(34, (short)addressBuf.limit()); // Address Item Length
		buf.position(36);
		buf.put(addressBuf); // Put the address on the item
		
		// Data Item contains the packet data
		buf.putShort(ITEMTYPE_CONNECTED_DATAITEM);               // Item Type Id 
		// The +2 counts the sequence count written next. Example: a 4-byte address and 10 data
		// bytes end at 56, with a length field of 32.
		buf.putShort((short) (dataLength+2)); // Item length
		buf.putShort(transaction);           // transaction number
		buf.put(dataBuf);                    // packet data
		
		// fix the buffer length and position
		buf.limit(buf.position()); // set the limit
		buf.putShort(OFFSET_LENGTH, (short)(buf.position()-24)); // update the length
		
		buf.position(0);
		return buf;
	}
	
	
	/**
	 * @see IABProtocol#unwrap(ByteBuffer)
	 */
	public ByteBuffer unwrap(ByteBuffer buf) {
		int dataPos = buf.limit();
		buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
		
		short command = buf.getShort(OFFSET_COMMAND);
		
		if (command == CMD_REGISTER_SESSION || command == CMD_UNREGISTER_SESSION) {
			// the entire buf is the reply data
			buf.position(buf.limit()); // skip 0 byte of data
		}
		else {
			if (buf.limit() > OFFSET_DATA + 8) {
				// have more data in the buffer than just necessary for header
				int addressItemSize = buf.getShort(OFFSET_ADDRESSITEMSIZE);
				// Data follows 36 + address size + 4 (data item type and length), plus 2 for the
				// sequence count in SendUnitData. Example: a 4-byte address gives 46. A null
				// address in SendRRData gives 40.
				dataPos = OFFSET_ADDRESSID + addressItemSize + OFFSET_DATASEQUENCECOUNT + (command == CMD_SEND_UNIT_DATA?2:0);
				// A position outside the buffer yields an empty slice instead of an exception.
				if (dataPos < 0 || dataPos > buf.limit()) {
					dataPos = buf.limit();
				}
			}
			else {
				// we don't have the necessary data yet
				dataPos = buf.limit();
			}
		}
		
		// now create the new buffer at the data offset position
		buf.position(dataPos);
		// The slice shares content with buf and starts at dataPos. A new slice is big-endian, so
		// callers must set the byte order again.
		return buf.slice();
	}
	
	
	/**
	 * Stubbed implementation. EIP pulls address in wrap().
	 * 
	 * @see IABProtocol#unwrapAddress(ByteBuffer)
	 */
	public ByteBuffer unwrapAddress(ByteBuffer buf) {
		// TODO decide if we will pull address here or in wrap()
		return null;
	}
	

	/**
	 * @see IABProtocol#handleReply(ByteBuffer) 
	 */
	public boolean handleReply(ByteBuffer buf) {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		// The status is kept for getLastStatus() even on failure. A failing reply leaves sessionID
		// unchanged.
		lastStatus = buf.getInt(OFFSET_STATUS);
		
		if (lastStatus == STATUS_SUCCESS) {
			short command = buf.getShort(OFFSET_COMMAND);
			switch (command) {
			case CMD_REGISTER_SESSION:
				// Every later request carries this ID, and isActive() depends on it being nonzero.
				sessionID = buf.getInt(OFFSET_SESSIONID);
				return true;
				
			case CMD_UNREGISTER_SESSION:
				sessionID = 0;
				return true;
				
			case CMD_SEND_RR_DATA:
				return true;
				
			case CMD_SEND_UNIT_DATA:
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * @see IABProtocol#getLastStatus()
	 */
	public long getLastStatus() {
		return (long) lastStatus;
	}
	
	
	/**
	 * @see IABProtocol#isActive()
	 */
	public boolean isActive() {
		return sessionID != 0;
	}


	/**
	 * @see IABProtocol#getMessageLength(ByteBuffer)
	 */
	public int getMessageLength(ByteBuffer buf) {
		// Reads the length relative to the current position and advances it by 4. The byte order
		// is restored, but the position is not. Example: a length of 26 gives 50.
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
		short transaction = 0;
		ByteOrder order = buf.order(); // current byte order
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		short command = buf.getShort(OFFSET_COMMAND);
		
		if (command == CMD_SEND_UNIT_DATA) {
			int length = buf.getShort(OFFSET_LENGTH);
			// The sequence count is read only when both the header length and the limit cover it.
			// Otherwise the transaction comes from the sender context at 12. Absolute reads leave
			// the position unchanged.
			if (length + OFFSET_DATA >= OFFSET_ADDRESSID && buf.limit() >= OFFSET_ADDRESSID) {
				// have more data in the buffer than just necessary for header
				short addressIDSize = buf.getShort(OFFSET_ADDRESSITEMSIZE);
				int dataSequencePos = OFFSET_ADDRESSID + addressIDSize + OFFSET_DATASEQUENCECOUNT;
				if (length + OFFSET_DATA >= dataSequencePos+2 && dataSequencePos >= 0 && dataSequencePos + 2 <= buf.limit()) {
					transaction = buf.getShort(dataSequencePos);					
				}
				else {
					transaction = buf.getShort(OFFSET_SENDERCONTEXT);
				}
			}
			else {
				// does not have contain the necessary data yet
				transaction = buf.getShort(OFFSET_SENDERCONTEXT);
			}
		}
		else {
			transaction = buf.getShort(OFFSET_SENDERCONTEXT);
		}
		
		buf.order(order); // current byte order
		return transaction;
	}
	
	
	/**
	 * @see IABProtocol#updateTransaction(ByteBuffer, short)
	 */
	public boolean updateTransaction(ByteBuffer buf, short transaction) {
		boolean successful = false;
		// Buffers shorter than a header are not touched, and false is returned.
		if (buf.limit() >= 24) {
			buf.position(0);
			ByteOrder order = buf.order(); // save the byte ordering
			buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
	
			short command = buf.getShort(OFFSET_COMMAND);
			
			if (command == CMD_SEND_UNIT_DATA && buf.limit() >= OFFSET_ADDRESSID) {
				short addressIDSize = buf.getShort(OFFSET_ADDRESSITEMSIZE);
				int dataSequencePos = OFFSET_ADDRESSID + addressIDSize + OFFSET_DATASEQUENCECOUNT;
				int length = buf.getShort(OFFSET_LENGTH);
				if (length + OFFSET_DATA >= dataSequencePos+2 && dataSequencePos >= 0 && dataSequencePos + 2 <= buf.limit()) {
					// have more data in the buffer than just necessary for header
					buf.putShort(dataSequencePos, transaction);					
				}
				else {
					buf.putShort(OFFSET_SENDERCONTEXT, transaction);
				}

			}
			
			// Offset 12 is written for every command. Refreshing the session ID lets a buffer
			// built before a new registration carry the current session.
			buf.putShort(OFFSET_SENDERCONTEXT, transaction);
			buf.putInt(OFFSET_SESSIONID, sessionID); // also update session id while we are here
			
			buf.order(order); // restore the byte ordering
			successful = true;
		}
		
		return successful;
	}
	
	
	/**
	 * @see IABProtocol#findDataPosition(ByteBuffer)
	 */
	public boolean findDataPosition(ByteBuffer buf) {
		
		if (buf.limit() > OFFSET_ITEMCOUNT) {
			// we have at least 2 bytes data
			int dataPos = buf.limit();
			
			ByteOrder order = buf.order(); // save the byte ordering
			buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
			
			if (buf.limit() > OFFSET_ADDRESSITEM) {
				int itemCount = buf.getShort(OFFSET_ITEMCOUNT);
				buf.position(OFFSET_ADDRESSITEM);
				// Walks the CPF items from offset 32. Any shortfall leaves dataPos at the limit,
				// and true is still returned.
				for (int ndx=0; ndx<itemCount; ndx++) {
					if (buf.remaining() < 2) {
						break;
					}
					short itemType = buf.getShort();
					// Type 0x0091 is treated like an unconnected data item: only its 2-byte length
					// is skipped.
					if (itemType == 0x0091) {
						dataPos = buf.position() + 2;
						break;
					}
					else if (itemType == ITEMTYPE_CONNECTED_DATAITEM) { 
						// Skips the 2-byte length and the 2-byte sequence count.
						dataPos = buf.position() + 4;
						break;
					}
					else if (itemType == ITEMTYPE_UNCONNECTED_DATAITEM) { 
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
					// Non-data items are skipped by their length. Negative or oversized lengths
					// stop the walk.
					buf.position(buf.position() + itemLen);
				}
			}
			else {
				buf.position(buf.limit());
			}
			
			if (dataPos > buf.limit()) {
				dataPos = buf.limit();
			}
			
			buf.order(order); // restore the byte ordering
			buf.position(dataPos); // set buffer position
			
			return true;
		}

		return false;
	}
	
	
	/**
	 * @see IABProtocol#updateAddress(ByteBuffer, ByteBuffer)
	 */
	public boolean updateAddress(ByteBuffer addressBuf, ByteBuffer dataBuf) {
		boolean successful = false;
		
		if (dataBuf.limit() > OFFSET_ADDRESSID) {
			dataBuf.position(OFFSET_ADDRESSITEMSIZE);
			int addressLen = dataBuf.getShort();
			// The address is overwritten in place at 36, only when its size matches the length
			// field. dataBuf is left positioned after the address.
			if (addressLen == addressBuf.limit() && (dataBuf.limit() >= OFFSET_ADDRESSID + addressLen)) {
				dataBuf.put(addressBuf);
				successful = true;
			}
		}
		
		return successful;
	}

	
	/**
	 * @see IABProtocol#getAddress(ByteBuffer)
	 */
	public boolean getAddress(ByteBuffer buf) {
		boolean successful = false;
		int dataPos = buf.limit();
		
		ByteOrder order = buf.order(); // save the byte ordering
		buf.order(ByteOrder.LITTLE_ENDIAN); // set byte ordering for new buffer
		
		// The length is read at the current position, which advances by 2. The position ends at 32
		// on success, otherwise at the limit.
		int addressLen = buf.getShort();
		
		if (addressLen >= 0 && buf.limit() >= OFFSET_ADDRESSITEM + addressLen) {
			dataPos = OFFSET_ADDRESSITEM;
			successful = true;
		}
		
		buf.order(order); // restore the byte ordering
		buf.position(dataPos); // set buffer position
		
		return successful;
	}
	
	
	/**
	 * Stubbed implementation; requests are not combined and null is returned.
	 */
	public List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection) {
		return null;
	}


}
