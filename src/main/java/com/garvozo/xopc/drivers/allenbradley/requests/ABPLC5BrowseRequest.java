/*
 * Browses a PLC-5 data table with a chain of requests and builds a tree of folder and variable
 * nodes under a ROOT folder. The first request, built with a null address, returns the last data
 * table file number. After that, each file from 0 up to that number gets its own request, whose
 * reply gives an element count and a file type. ABFileInfo turns these into nodes for files,
 * elements, sub-elements and bits. receiveMessage advances this sequence and returns PostAgain
 * while a frame is pending. Success or failure is reported once through
 * notifyBrowseRequestComplete, and only success passes lastNodes.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.browsing.DataVariableNode;
import com.garvozo.xopc.driver.api.browsing.FolderNode;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.drivers.allenbradley.PLC5EthernetDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABFileInfo;
import com.garvozo.xopc.drivers.allenbradley.address.ABPLC5Address;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class ABPLC5BrowseRequest implements Request<byte[]>{

	private final LoggerEx log;
    private PLC5EthernetDriver driver;
    private ITransport transport;
    private volatile int transaction;
    private BrowseOperation browseOperation;
    /**
     * Set to -1 after the first step and increased before each file request, so it always holds
     * the file the pending request asks about.
     */
    private short currentDataTableFile;
    private short lastDataTableFile;
    /**
     * Decides how the next reply is parsed and whether createBrowseRequest uses a null address.
     */
    private BrowseStepTypes browseStep;
    
    private enum BrowseStepTypes {
    	GetLastDataTableInfo, GetDataTableInfo 
    }
    
    private List<ByteBuffer> requestList = new ArrayList<ByteBuffer>();
    
    /**
     * Synchronized list holding only rootNode; file nodes are added to rootNode, and this list is
     * what a successful browse hands to the driver.
     */
    List<BrowseNode> lastNodes;
	FolderNode rootNode;
    
    public ABPLC5BrowseRequest(BrowseOperation browseOperation, PLC5EthernetDriver driver, ITransport transport) {
    	this.driver = driver;
    	this.transport = transport;
		this.browseOperation = browseOperation;
	    log = driver.getLogger().createSubLogger(getClass());
	    lastNodes = Collections.synchronizedList((new ArrayList<BrowseNode>()));
	    rootNode = new FolderNode("ROOT");
	    lastNodes.add(rootNode);
	    
		log.trace("Browse started.");
		browseStep = BrowseStepTypes.GetLastDataTableInfo;
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();
		// The first step asks for processor status with no address.
		requests.add(this.transport.createBrowseRequest(null, 0));
		requestList = this.transport.combineRequests(requests, true);
    }
    
    @Override
	public void fail(FailureType type, DriverState state, Exception ex) {
    	// A timeout that checkTimeout treats as final reports the browse as failed with no nodes,
    	// then drops the connection. Other timeouts do nothing here, and other failure types only
    	// report the failure.
    	transaction = 0;
		if(type.equals(FailureType.TIMEOUT)){
			if (transport.checkTimeout()) {
				log.warn("Browse aborted due to 3 consecutive timeouts.");
				driver.notifyBrowseRequestComplete(false, browseOperation, null);
				driver.channelConnectionLost(ex);
			}
		} else {
			driver.notifyBrowseRequestComplete(false, browseOperation, null);
		}
	}

	@Override
	public boolean isRetryAllowed() {
		return requestList != null && !requestList.isEmpty();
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
	public ReceiveAction receiveMessage(byte[] message, Object key) {
	    ByteBuffer buf = ByteBuffer.allocate(message.length);
	    buf.put(message);
		// Replies are read little-endian, both here and on the data buffer below.
		buf.order(ByteOrder.LITTLE_ENDIAN);
		List<ABResponseData> result = transport.handleReply(buf);
		boolean successful = !result.get(0).getStatus().isError();
		ByteBuffer data = result.get(0).getBuf();

		if (!successful) {
	        log.debug("Received error during browse request.");
			driver.notifyBrowseRequestComplete(false, browseOperation, null);
			// Clearing the frames makes this return Done and makes isRetryAllowed false.
			requestList.clear();
		} else if (requestList.size() == 1) {
		    // Just processed the last pending response. Remove it
			// and set up the next request, if any.
			requestList.remove(0);
			data.order(ByteOrder.LITTLE_ENDIAN);
			
			// Process the status response
			if (browseStep == BrowseStepTypes.GetLastDataTableInfo) {
				// The first short is skipped, and the second is taken as the last data table file
				// number.
				data.getShort();
				lastDataTableFile = data.getShort();
				// -1 makes the pre-increment in processNextBrowseRequest start at file 0.
				currentDataTableFile = -1;
				browseStep = BrowseStepTypes.GetDataTableInfo;
			} else {
				data.getShort();
				short elementCount = data.getShort();
				// The type byte is read unsigned; when it equals 0x90, the byte after it is used
				// as the type instead.
				short dataFileType = (short)(data.get() & 0xFF);
				if (dataFileType == 0x90) {
					dataFileType = (short)(data.get() & 0xFF);
				}
				// Files 0 to 2 add (file + 1) * 256 to the type, so the same type byte gives a
				// separate lookup key per file. For example, type 0x85 in file 1 becomes 0x285.
				if (currentDataTableFile < 3) dataFileType = (short)(dataFileType + (currentDataTableFile + 1) * 256);
				createFileNode(dataFileType, currentDataTableFile, elementCount);
			}
			
			if (processNextBrowseRequest()) {
				log.debug("Browse completed.");
				driver.notifyBrowseRequestComplete(true, browseOperation, lastNodes);
			}
		} else {
			requestList.remove(0);
		}
		// A newly created request leaves requestList non-empty, so PostAgain is returned. After
		// the last file, requestList is empty and the request is Done.
		return !requestList.isEmpty() ? ReceiveAction.PostAgain : ReceiveAction.Done;
	}

	private boolean processNextBrowseRequest() {	
		// Request info for the next data table file until
		// the last one is reached.
		boolean done = true;
		// With a last file number of 4, files 0 to 3 are requested. After file 3's reply the
		// counter reaches 4, fails the test, and the browse completes.
		if (++currentDataTableFile < lastDataTableFile) {
			createBrowseRequest();
			done = false;
		}
		return done;
	}
	
	private void createBrowseRequest() {
		List<ByteBuffer> requests = new ArrayList<ByteBuffer>();
		// the first step asks for the processor status, the next ones for a data table file
		ABPLC5Address address = browseStep == BrowseStepTypes.GetLastDataTableInfo
			? null : new ABPLC5Address(currentDataTableFile);
		requests.add(transport.createBrowseRequest(address, 0));
		requestList = transport.combineRequests(requests, true);
	}
	
	private void createFileNode(short dataFileType, short fileNumber, short elementCount) {
		ABFileInfo abFileInfo = ABPLC5Address.getABFileInfo();
		ABFileInfo.ABFile abFile = abFileInfo.getABFile(dataFileType);
		// File types that ABFileInfo does not know add no node.
		if (abFile != null) {
			if (fileNumber == 0 || fileNumber == 1) {
				// Input and Output files
				rootNode.addChild(createIOFileNode(abFile, fileNumber, elementCount));
			} else {
				rootNode.addChild(createNonIOFileNode(abFile, fileNumber, elementCount));
			}
		}
	}
	
	private FolderNode createNonIOFileNode(ABFileInfo.ABFile abFile, short fileNumber, short elementCount) {
		// The name joins the designator and the file number; designator D with file 7 gives D7,
		// with elements D7:0, D7:1 and so on.
		String fileName = String.format("%s%s", abFile.getDesignator(), fileNumber);
		FolderNode fileNode = new FolderNode(fileName);
		for (int elementNumber = 0; elementNumber < elementCount; elementNumber++) {
			String elementName = String.format("%s:%s", fileName, elementNumber);

			if (abFile.hasSubElements()) {
				// Get the sub-elements for this file, and add them with
				// the base address as the prefix.
				FolderNode elementNode = new FolderNode(elementName);
				for (ABFileInfo.ABFile.ABFileSubElement abSubElement : abFile.getSubElements()) {
					String designator = abSubElement.getDesignator();
					DataVariableNode subElementNode;
					// A sub-element with an empty designator is named after the element itself,
					// with no suffix.
					if (designator.equals("")) {
						subElementNode = new DataVariableNode(elementName, new DataValue(0x40920000L), abFile.getDataType());
					} else {
						subElementNode = new DataVariableNode(String.format("%s.%s", elementName, designator), new DataValue(0x40920000L), abFile.getDataType());
					}
					elementNode.addChild(subElementNode);
				}
				fileNode.addChild(elementNode);
			} else {
				DataVariableNode elementNode = new DataVariableNode(elementName, new DataValue(0x40920000L), abFile.getDataType());
				fileNode.addChild(elementNode);
				// Files that allow bit writes get one child per bit, named element/bit, with bit
				// numbers counted from 0 up to the file's bits per element.
				if(abFile.getAllowBitWrites()) {
					for (int bit = 0; bit < abFile.getBitsPerElement(); bit++) {
						DataVariableNode bitNode = new DataVariableNode(String.format("%s/%d", elementName, bit), new DataValue(0x40920000L), abFile.getDataType());
						elementNode.addChild(bitNode);
					}
				}
			}
		}
		return fileNode;
	}
	
	private FolderNode createIOFileNode(ABFileInfo.ABFile abFile, short fileNumber, short elementCount) {
		String fileName = abFile.getDesignator();
		FolderNode fileNode = new FolderNode(fileName);
		for (int elementNumber = 0; elementNumber < elementCount; elementNumber++) {
			// IO slots are named in three octal digits, so element 8 gives :010 after the file
			// designator.
			String slotName = String.format("%s:%03o", fileName, elementNumber);
			DataVariableNode slotNode = new DataVariableNode(slotName, new DataValue(0x40920000L), abFile.getDataType());
			// Each slot gets 16 Boolean point nodes, with two octal digits each, so bit 8 is /10.
			for (int bitNumber = 0; bitNumber <= 15; bitNumber++) {
				String pointName = slotName + String.format("/%02o", bitNumber);
				DataVariableNode elementNode = new DataVariableNode(pointName, new DataValue(0x40920000L), OpcUaDataType.Boolean);
				slotNode.addChild(elementNode);
			}
			fileNode.addChild(slotNode);
		}
		return fileNode;
	}
			
	@Override
	public boolean sendMessage() {
		if(!requestList.isEmpty()){
			// With one frame and no connection, the frame for the current step is rebuilt before
			// sending.
			if (requestList.size() == 1 && !transport.isConnected()) {
				transport.combineRequests(null, true);
				createBrowseRequest();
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

	@Override
	public RequestPriority getPriority() {
		// Browsing is queued at low priority.
		return RequestPriority.LOW;
	}
	
}
