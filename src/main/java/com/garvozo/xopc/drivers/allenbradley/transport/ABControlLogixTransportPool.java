/*
 * Routes ControlLogix traffic over a pool of connected transports plus one unconnected transport.
 * Every request builder, reply parser and read/write optimizer is passed through to the
 * unconnected transport under its lock. A connected message gets a fresh transaction number and
 * goes to the first idle, connected pooled transport. When none is idle, checkConnections reopens
 * a closed one or adds a new one, up to the driver's concurrent-request limit, by posting a
 * forward-open request. Replies are matched back to a transport by the transaction number in the
 * buffer, and a short event history is logged when no match is found.
 */
package com.garvozo.xopc.drivers.allenbradley.transport;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractABAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;
import com.garvozo.xopc.drivers.allenbradley.requests.ABControlLogixForwardOpenRequest;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * ABControlLogixTransportPool manages one or more instances of ABControlLogixTransport objects.
 * This class primarily serves to manage the individual transport connections opened with the remote host. 
 * Each connection is one ABControlLogixTransport object. There is an additional object 
 * (unconnected) used for unconnected requests such as browsing.
 * 
 */
public class ABControlLogixTransportPool implements ITransport {
	
	/**
	 * Guards unconnectedTransport; every method that touches that transport takes this lock first.
	 */
	private final Object unconnectedTransportLock = new Object();
	private ABControlLogixTransport unconnectedTransport;
	
	/**
	 * Guards transportPool, which starts empty and only grows, inside checkConnections.
	 */
	private final Object transportPoolLock = new Object();
	private List<ABControlLogixTransport> transportPool;
	
	protected ControlLogixDriver driver;
	protected IABProtocol protocol = null;
	protected int channel, slot;
	
	/**
	 * Serializes getNextTns so two callers never receive the same number; tns is volatile but is
	 * read and changed only under this lock.
	 */
	private final Object tnsLock = new Object();
	private volatile short tns;
	
	private final LoggerEx classLog;

	public ABControlLogixTransportPool(ControlLogixDriver driver, IABProtocol protocol, int channel, int slot) {
		this.driver = driver;
		this.protocol = protocol;
		this.channel = channel;
		this.slot = slot;
		classLog = new LoggerEx(Logger.getLogger(ABControlLogixTransportPool.class.getName()));
		// The unconnected transport is created right away, but connected transports are opened
		// lazily on the first connected request that finds no free transport.
		unconnectedTransport = new ABControlLogixTransport(driver, protocol, channel, slot);
		transportPool = new ArrayList<>();
		tns = 0;
		classLog.debugf("[%s] Creating connection pool.",driver.getName());
	}
	
	/**
	 * Decodes the transaction number from a reply using the unconnected transport's parsing, then
	 * looks up the owning transport.
	 */
	private ABControlLogixTransport findTransport(ByteBuffer buf) {
		int transaction = unconnectedTransport.getTransaction(buf);
		return findTransport(transaction);
	}
	
	/**
	 * Transport should never timeout, so no implementation
	 */	
	@Override
	public boolean checkTimeout() {
		return false;
	}

	/**
	 * Transport should never timeout, so no implementation
	 */	
	@Override
	public int getTimeoutCount() {
		return 0;  // never
	}

	/**
	 * Process for a timeout
	 */	
	@Override
	public boolean notifyTimeout(int transaction) {
		// Returns true when no transport owns the transaction; otherwise it returns the owning
		// transport's answer and records that answer in the history.
		ABControlLogixTransport transport = findTransport(transaction);
		if (transport != null) {
			boolean response = transport.notifyTimeout(transaction);
			recordHistory(transaction, String.format("Timeout occurred - max exceeded is %s.", response));
			return response;
		}
		return true;
	}
	
	/**
	 * Checks the unconnected transport first, then the pool in list order, and returns null when
	 * nothing matches. The unconnected number is boxed and may be null, which the debug trace
	 * prints as "(unused)"; a matching number is shown in angle brackets.
	 */
	private ABControlLogixTransport findTransport(int transaction) {
		Integer unconnectedTrans = null;
		synchronized(unconnectedTransportLock) {
			unconnectedTrans = unconnectedTransport.getTransaction();
		}
		if (driver.getLogger().isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append('[');
			sb.append(driver.getName());
			sb.append("] Looking for ");
			sb.append(transaction);
			sb.append(", Unconnected: ");
			if (unconnectedTrans != null) {
				if (unconnectedTrans.equals(transaction)) {
					sb.append('<');
					sb.append(unconnectedTrans);
					sb.append('>');
				} else {
					sb.append(unconnectedTrans);					
				}
			} else {
				sb.append("(unused)");				
			}
			sb.append(", Connected: ");
			synchronized(transportPoolLock) {
				for(ABControlLogixTransport transport : transportPool) {
					if (transport.getTransaction() == transaction) {
						sb.append(", <");
						sb.append(transport.getTransaction());
						sb.append('>');
					} else {
						sb.append(", ");
						sb.append(transport.getTransaction());					
					}
				}
			}
			driver.getLogger().debug(sb.toString());
		}		
		if (unconnectedTrans != null && unconnectedTrans.equals(transaction)) {			
			return unconnectedTransport;
		} else {
			synchronized(transportPoolLock) {
				for(ABControlLogixTransport transport : transportPool) {
					if (transport.getTransaction() == transaction) {
						return transport;
					}
				}				
			}
		}
		return null;
	}

	/**
	 * Hands out numbers from 1 to 32766 and wraps: from 32766 the increment reaches
	 * Short.MAX_VALUE and resets to 1. The first call after construction returns 1. Zero is never
	 * issued, so 0 can mean "no transaction".
	 */
	protected short getNextTns() {
		synchronized (tnsLock) {
			tns++;
			if (tns == Short.MAX_VALUE || tns <= 0) {
				tns = 1;
			}
			return tns;
		}		
	}
	
	/**
	 * Builds text such as "Connected: 5-C, 6-C-B", where C marks a connected transport and B a
	 * busy one.
	 */
	public String getTransportLog() {
		StringBuilder sb = new StringBuilder();
		synchronized(transportPoolLock) {
			for(ABControlLogixTransport transport : transportPool) {
				if (!sb.isEmpty()) {
					sb.append(", ");
				}
				sb.append(transport.getTransaction());
				if (transport.isConnected()) {
					sb.append("-C");
				}
				if (transport.isBusy()) {
					sb.append("-B");
				}
			}		
		}
		// The prefix is inserted after the loop so the isEmpty test still puts no separator before
		// the first entry.
		sb.insert(0, "Connected: ");
		return sb.toString();
	}
	
	@Override
	public List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.combineRequests(requests, useConnection);
		}
	}
	
	/**
	 * Issues a new number on each call instead of reporting a current one.
	 */
	@Override
	public int getTransaction() {
		return getNextTns();
	}

	@Override
	public boolean isConnected() {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.isConnected();
		}
	}

	@Override
	public boolean updateTransaction(ByteBuffer buf) {
		// Callers must use one of the overloads, which choose the transport that receives the
		// number.
		throw new UnsupportedOperationException();
	}

	/**
	 * Request-rate counters for the trace log; they are only updated under transportPoolLock while
	 * trace logging is on.
	 */
	private long lastRequestPerSecond = System.currentTimeMillis();
	private int requestsCount;

	/**
	 * Stamps a new number on a caller-chosen transport. Holding the pool lock keeps this from
	 * interleaving with connection assignment and reply matching.
	 */
	public int updateTransaction(ByteBuffer buf, ABCIPTransport transport) {
		synchronized(transportPoolLock) {
			short tns = getNextTns();
			transport.setTns(tns);
			transport.updateTransaction(buf);
			recordHistory(transport.getTns(), "Updated transaction for specific CIP connection.");
			return tns;
		}
	}
	
	/**
	 * Returns the assigned number, or 0 when a connection was wanted but no pooled transport was
	 * connected and idle. In that case checkConnections runs to make a connection available later.
	 */
	@Override
	public int updateTransaction(ByteBuffer buf, boolean useConnection) {
		short tns = 0;
		if (useConnection) {			
			boolean assigned = false;
			synchronized(transportPoolLock) {
				int ndx = 0;
				for(ABControlLogixTransport transport : transportPool) {
					// The first transport in list order that is both idle and connected takes the
					// request.
					if (!transport.isBusy() && transport.isConnected()) {
						classLog.tracef("[%s] Request assigned to connection %d",driver.getName(), ndx);
						tns = getNextTns();
						transport.setTns(tns);
						transport.updateTransaction(buf);
						recordHistory(transport.getTns(), "Updated transaction for CIP connection.");
						assigned = true;
						if (classLog.isTraceEnabled()) {
							requestsCount++;
							// Example: 50 requests over 2000 ms gives 50 / 2.0 = 25.0 requests per
							// second, after which the window restarts.
							long elapsedmS = System.currentTimeMillis() - lastRequestPerSecond;
							if (elapsedmS >= 1000) {
								double requestPerSecond = requestsCount / (elapsedmS / 1000.0);
								classLog.tracef("[%s] Requests per second %f", driver.getName(), requestPerSecond);
								requestsCount = 0;
								lastRequestPerSecond = System.currentTimeMillis();
							}
						}
						break;
					}
					ndx++;
				}
				if (classLog.isTraceEnabled()) {
					int connectedCount = 0, busyCount = 0;
					for (ABControlLogixTransport transport : transportPool) {
						if (transport.isConnected()) {
							connectedCount++;
						}
						if (transport.isBusy()) {
							busyCount++;
						}
					};
					classLog.tracef("[%s] CIP connection counts, Total: %d, Active: %d, Busy: %d",driver.getName(), transportPool.size(), connectedCount, busyCount);
				}
			}
			// Called after the pool lock is released; checkConnections takes the lock again
			// itself.
			if(!assigned) {
				checkConnections();
			}
		} else {
			synchronized(unconnectedTransportLock) {
				// A busy unconnected transport is still reassigned; the condition is only logged.
				if (unconnectedTransport.isBusy()) {
					driver.getLogger().info("Unconnected transport is busy");
				}
				tns = getNextTns();
				unconnectedTransport.setTns(tns);
				unconnectedTransport.updateTransaction(buf);
			}
		}		
		return tns;
	}

	/**
	 * Method to check the status of the connections in the transportPool.
	 * Add a connection to the pool that is needed or re-establish a closed connection.
	 */
	private void checkConnections() {
		// Takes at most one step per call. It reopens the first transport that is closed and not
		// pending, or stops if a forward open is already pending. Only when neither is found and
		// the pool is below the limit does it add a transport. Example: limit 3 with two busy
		// connected transports adds a third; with three busy connected transports it does nothing.
		synchronized(transportPoolLock) {
			boolean connectionAvailable = false;
			int ndx = 0;
			for(ABControlLogixTransport transport : transportPool) {
				if (!transport.isConnected() && !transport.isConnectionPending()) {
					classLog.debugf("[%s] Reopening ABControlLogixTransport object for #%d. Total: %d", driver.getName(), ndx, transportPool.size());
					recordHistory(transport.getTns(), "Re establishing CIP connection.");
					transport.resetConnection();		
					// Marking the transport pending before posting makes later calls see
					// isConnectionPending and wait, instead of opening another connection.
					transport.setForwardOpenPending(System.currentTimeMillis());
					// A fresh number lets findTransport route the forward-open reply to this
					// transport.
					transport.setTns(getNextTns());
					Request<byte[]> forwardOpenRequest = new ABControlLogixForwardOpenRequest(driver, this, transport);
					driver.postRequest(forwardOpenRequest, 0);
					connectionAvailable = true;
					break;
				} else if (transport.isConnectionPending()) {
					connectionAvailable = true;
					break;
				}
				ndx++;
			}
			if (!connectionAvailable && transportPool.size() < driver.getConcurrentRequests()) {
				ABControlLogixTransport transport = new ABControlLogixTransport(driver, protocol, channel, slot);
				transport.setForwardOpenPending(System.currentTimeMillis());
				transport.setTns(getNextTns());
				// The transport joins the pool before its forward open is posted, so the reply can
				// be matched through findTransport.
				transportPool.add(transport);
				recordHistory(transport.getTns(), "Opening new CIP connection.");
				classLog.debugf("[%s] Creating new ABControlLogixTransport object. Total: %d, Maximum: %d", driver.getName(), transportPool.size(), driver.getConcurrentRequests());
				Request<byte[]> forwardOpenRequest = new ABControlLogixForwardOpenRequest(driver, this, transport);
				driver.postRequest(forwardOpenRequest, 0);				
			}
		}
	}
	
	@Override
	public List<ABResponseData> handleReply(ByteBuffer buf) {
		// The pool lock is held while the reply is located and handled, so assignment and
		// checkConnections cannot change the pool meanwhile. Returns null when no transport owns
		// the transaction.
		synchronized(transportPoolLock) {
			ABControlLogixTransport transport = findTransport(buf);
			if (transport != null) {
				recordHistory(transport.getTns(), "Reply handled.");
				return transport.handleReply(buf);
			} else {
				int transaction;
				synchronized(unconnectedTransportLock) {
					transaction = unconnectedTransport.getTransaction(buf);
				}
				recordHistory(transaction, "Reply not handled because transaction was not found.");
				// Dumping the history at this point gives the events that led up to the unmatched
				// reply.
				sendHistoryToLog();
				classLog.warnf("[%s] Transport for transaction %d not found.", driver.getName(), transaction);
				return null;
			}
		}
	}

	@Override
	public ByteBuffer createConnectRequest() {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createConnectRequest();
		}
	}

	@Override
	public ByteBuffer createDisconnectRequest() {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createDisconnectRequest();
		}
	}

	@Override
	public ByteBuffer createForwardCloseRequest() {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createForwardCloseRequest();
		}
	}

	@Override
	public ByteBuffer createForwardOpenRequest() {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createForwardOpenRequest();
		}
	}

	@Override
	public ByteBuffer createBrowseRequest(AbstractABAddress processor, int readCount) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createBrowseRequest(processor, readCount);
		}
	}
	
	@Override
	public ByteBuffer createGetProgramInstancesRequest(Short fromInstanceID) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createGetProgramInstancesRequest(fromInstanceID);
		}
	}
	

	@Override
	public ByteBuffer createGetProgramInstanceAttributes(int instanceID) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createGetProgramInstanceAttributes(instanceID);
		}		
	}
	
	@Override
	public ByteBuffer createGetTemplateAttributesRequest(int templateID) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createGetTemplateAttributesRequest(templateID);
		}
	}

	@Override
	public ByteBuffer createGetTemplateRequest(int templateID, int offset, int templateSize) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createGetTemplateRequest(templateID, offset, templateSize);
		}
	}

	@Override
	public ByteBuffer createGetAddressAttributesRequest(AbstractABAddress parentAddress, AbstractABAddress address) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createGetAddressAttributesRequest(parentAddress, address);
		}
	}

	@Override
	public ByteBuffer createGetProcessorStatusRequest(int statusType) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createGetProcessorStatusRequest(statusType);
		}		
	}

	@Override
	public ByteBuffer createReadRequest(List<? extends ReadItem> items) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createReadRequest(items);
		}
	}

	/**
	 * Passes through to the unconnected transport like the overridden builders, for list-based
	 * reads.
	 */
	public ByteBuffer createReadListRequest() {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createReadListRequest();
		}
	}
	
	public ByteBuffer createAddToListRequest(Short listID, ReadItem item) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createAddToListRequest(listID, item);
		}
	}

	public ByteBuffer createPollRequest(Short listID) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createPollRequest(listID);
		}
	}

	@Override
	public ByteBuffer createWriteRequest(List<? extends WriteItem> items) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.createWriteRequest(items);
		}
	}

	@Override
	public DataValue getDataValue(ByteBuffer buf, int index, ReadItem item) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.getDataValue(buf, index, item);
		}
	}

	@Override
	public byte[] getDataValue(WriteItem item) throws Exception {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.getDataValue(item);
		}
	}

	@Override
	public List<List<? extends ReadItem>> optimizeReads(List<? extends ReadItem> items, Object data) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.optimizeReads(items, data);
		}
	}

	@Override
	public List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items, Object data) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.optimizeWrite(items, data);
		}
	}

	@Override
	public int getMaxBlockSize() {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.getMaxBlockSize();
		}
	}

	@Override
	public int getTransaction(byte[] message) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.getTransaction(message);
		}
	}

	@Override
	public int getTransaction(ByteBuffer buf) {
		synchronized(unconnectedTransportLock) {
			return unconnectedTransport.getTransaction(buf);
		}
	}
	
	/**
	 * A transaction of 0 is never issued by getNextTns, so it is only recorded. A nonzero number
	 * that no transport owns is ignored.
	 */
	@Override
	public void resetTransaction(int transaction) {
		if (transaction != 0) {
			synchronized(transportPoolLock) {
				ABControlLogixTransport transport = findTransport(transaction);
				if (transport != null) {
					classLog.warnf("[%s] Reseting CIP connection for transaction ID of %d", driver.getName(), transaction);
					recordHistory(transaction, "Reset - transaction found.");
					transport.resetTransaction(transaction);
				}
			}
		} else {
			recordHistory(transaction, "Reset - transaction not found.");			
		}
	}

	/**
	 * Time of day with milliseconds, used for history timestamps.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	private final Object historyListLock = new Object();
	/**
	 * Holds at most 24 entries; adding a 25th drops the oldest.
	 */
	private List<TransportHistory> historyList = new ArrayList<TransportHistory>();
	
	/**
	 * Records nothing unless the driver has history turned on.
	 */
	private void recordHistory(int transaction, String action) {
		synchronized(historyListLock) {
			if (driver.isHistoryActive() && historyList != null) {
				historyList.add(new TransportHistory(transaction, action));
				if (historyList.size() > 24) {
					historyList.remove(0);
				}
			}
		}
	}
	
	private void sendHistoryToLog() {
		synchronized(historyListLock) {
			if (driver.isHistoryActive() && historyList != null && !historyList.isEmpty()) {
				driver.logHistoryInfo("Start of transaction history for %s", driver.getName());
				// Prints newest first by walking the list backwards.
				for(int ndx = historyList.size() - 1; ndx >= 0; ndx--) {
					driver.logHistoryInfo(historyList.get(ndx).toString());					
				}
				driver.logHistoryInfo("End of transaction history for %s", driver.getName());
			}
		}
	}

	/**
	 * One history entry. Its timestamp is taken when the entry is constructed, not when it is
	 * printed.
	 */
	protected class TransportHistory {
		
		private int transaction;
		private Calendar timeStamp;
		private String action;
		
		public TransportHistory(int transaction, String action) {
			this.transaction = transaction;
			this.action = action;
			this.timeStamp = Calendar.getInstance();
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("TransactionHistory: TimeStamp: ");
			sb.append((timeStamp != null) ? dateFormat.format(timeStamp.getTime()) : "");
			sb.append(", transaction: ");
			sb.append(transaction);
			sb.append(", action: ");
			sb.append(action);
			return sb.toString();
		}
	}
}
