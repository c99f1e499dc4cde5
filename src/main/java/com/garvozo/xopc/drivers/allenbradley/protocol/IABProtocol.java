package com.garvozo.xopc.drivers.allenbradley.protocol;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Interface for the different A-B protocols.
 * 
 */

public interface IABProtocol {

	/**
	 * Get the maximum number of bytes that might be necessary for the header added
	 * to the data in wrap(). 
	 * 
	 * @return  maximum number of bytes that might be necessary for the header added 
	 * to the data in wrap()
	 */
	int getMaxHeaderByteSize();
	
	/**
	 * Create a connect buffer to initiate a connection.
	 * 
	 * @param transaction  transaction identifier to set into the buffer
	 * @return  buffer containing the message to send to a PLC
	 */
	ByteBuffer createConnect(short transaction);
	
	/**
	 * Create a disconnect buffer to close a connection.
	 * 
	 * @param transaction  transaction identifier to set into the buffer
	 * @return  buffer containing the message to send to a PLC
	 */
	ByteBuffer createDisconnect(short transaction);
	
	/**
	 * Wrap the data buffer for the protocol transport. Assumes that the data
	 * has already been grouped and combined.
	 * 
	 * @param data  buffer containing the message data
	 * @param transaction  transaction identifier to set into the buffer
	 * @return  buffer containing header and data ready to send to a PLC
	 */
	ByteBuffer wrap(ByteBuffer data, short transaction);
	
	/**
	 * Wrap the data buffer for the protocol transport. Assumes that the data
	 * has already been grouped and combined.
	 * 
	 * @param addressBuf  buffer containing the address info for the message
	 * @param dataBuf  buffer containing the message data
	 * @param transaction  transaction identifier to set into the buffer
	 * @return  buffer containing header and data ready to send to a PLC
	 */
	ByteBuffer wrap(ByteBuffer addressBuf, ByteBuffer dataBuf, short transaction);

	/**
	 * Unwrap the message and return a buffer of only the data portion.
	 * 
	 * @param buf  buffer containing header and data from a PLC
	 * @return  buffer containing only the data portion from the message
	 */
	ByteBuffer unwrap(ByteBuffer buf);
	
	/**
	 * Unwrap the message and return a buffer with the data address.
	 * 
	 * @param buf  buffer containing header and data from a PLC
	 * @return  buffer containing only the address
	 */
	ByteBuffer unwrapAddress(ByteBuffer buf);

	/**
	 * Combine multiple buffered tag request buffers into one combined
	 * request buffer. This may be necessary for performance reasons depending 
	 * on the protocol and its implementation.
	 * 
	 * @param requests  buffers containing request data for tags
	 * @param useConnection  true to use a connection
	 * @return  buffers containing combined request data for tags
	 */
	List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection);
	
	/**
	 * Handle the reply from a connect or disconnect request. Setup variables
	 * for the status of the reply and get an ID assigned for the session
	 * if this is a connect reply being passed.
	 * 
	 * @param buf  buffer containing header and data from a connect/disconnect
	 * @return  true if the operation was successful
	 */
	boolean handleReply(ByteBuffer buf);
	
	/**
	 * Get the last status passed in a reply.
	 * 
	 * @return last status passed in a reply
	 */
	long getLastStatus();
	
	/**
	 * Get whether there is an active connection.
	 * 
	 * @return  whether there is an active connection
	 */
	boolean isActive();

	/**
	 * Get the length of the message (header and data).
	 * 
	 * @param buf  buffer containing the message
	 * @return  the length of the current message including header
	 */
	int getMessageLength(ByteBuffer buf);

	/**
	 * Get the sender context for the message.
	 * 
	 * @param buf  buffer from which to get the sender context
	 * @return  the sender context
	 */
	short getTransaction(ByteBuffer buf);

	/**
	 * Update the sender context for the message.
	 * 
	 * @param buf  buffer to be updated with the transaction
	 * @param transaction  sender context for the message
	 * @return  true if the buffer was updated
	 */
	boolean updateTransaction(ByteBuffer buf, short transaction);

	/**
	 * Update the address of the message.
	 * 
	 * @param addressBuf  buffer containing the address
	 * @param dataBuf  buffer to update with the address
	 * @return  true if the address is updated
	 */
	boolean updateAddress(ByteBuffer addressBuf, ByteBuffer dataBuf);

	/**
	 * Position the message buffer at its address.
	 * 
	 * @param buf  message buffer from which to get the address
	 * @return  true if the address was found
	 */
	boolean getAddress(ByteBuffer buf);
	
	/**
	 * Find the start of the data for the message.
	 * 
	 * @param buf  message buffer for which to find the data
	 * @return  true if the data was successfully found otherwise false
	 */
	boolean findDataPosition(ByteBuffer buf);

}
