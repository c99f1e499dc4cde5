/*
 * Browses an SLC processor's data table through the driver's transport and turns it into a tree of
 * folder and variable nodes. The work runs as three steps. First the processor-info reply gives
 * the model and the browse memory address. Next a header read gives the file counts and, from
 * them, the size of the definition table. Last the rest of that table is fetched in blocks of at
 * most 0x50 bytes. Each step's request is built into requestList by buildBrowseRequest, written by
 * sendMessage and removed by receiveMessage, which returns PostAgain while requests remain. When
 * the table is whole, processBrowseData fills lastNodes and the driver is notified with them.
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
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.SLCEthernetDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABFileInfo;
import com.garvozo.xopc.drivers.allenbradley.address.ABSLCAddress;
import com.garvozo.xopc.drivers.allenbradley.transport.ABByteUtilities;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class ABSLCBrowseRequest implements Request<byte[]> {

    protected static final byte INITIAL_BLOCKOFFSET = 0x23;
    protected static final byte INITIAL_BLOCKSIZE = 0x04;
    /**
     * Byte offsets of the 16-bit file counts, measured from browseMemoryAddress in the gathered
     * browse data.
     */
    protected static final int OFFSET_LADDERFILECOUNT = 0x00;
    protected static final int OFFSET_UNKNOWN1COUNT = 0x02;
    protected static final int OFFSET_UNKNOWN2COUNT = 0x04;
    protected static final int OFFSET_DATAFILECOUNT = 0x06;
    protected static final int OFFSET_UNKNOWN3COUNT = 0x08;
    /**
     * Position and length of the model text inside the processor-info reply.
     */
    protected static final int OFFSET_PROCESSORMODEL = 0x05;
    protected static final int SIZE_PROCESSORMODEL = 0x0B;
    /**
     * Each file definition is 10 bytes long, and the table of definitions begins 0x22 bytes past
     * browseMemoryAddress.
     */
    protected static final short DEFINITION_BLOCKSIZE = 0x0a;
    protected static final int DEFINITION_OFFSET = 0x22;
    protected static final short BROWSE_MAX_READSIZE = 0x50;
    private final LoggerEx log;
    /**
     * Encoded requests still waiting for a reply; whether it is empty decides both retry
     * permission and the Done/PostAgain answer.
     */
    private List<ByteBuffer> requestList;
    /**
     * Collects the replies of the count step and every block step, sized to totalBrowseByteCount
     * so the whole definition table fits.
     */
    private ByteBuffer browseBuf;
    private SLCEthernetDriver driver;
    private ITransport transport;
    /**
     * Transaction number of the buffer last written, returned by getKey to match replies.
     */
    private volatile int transaction;
    private BrowseOperation browseOperation;
    private String processorModel;
    private BrowseStepTypes browseStep;
    private short browseMemoryAddress;
    private short browseBlockSize;
    /**
     * browseWordOffset counts bytes already requested, while buildBrowseRequest addresses by half
     * of it; totalBrowseByteCount is the end of the definition table.
     */
    private short totalBrowseByteCount;
    private short browseWordOffset;
    /**
     * Synchronized because it is handed to the driver once the browse completes.
     */
    List<BrowseNode> lastNodes;

    public ABSLCBrowseRequest(BrowseOperation browseOperation,
                              SLCEthernetDriver driver,
                              ITransport transport) {

        requestList = new ArrayList<>();
        this.driver = driver;
        this.transport = transport;
        this.browseOperation = browseOperation;
        log = driver.getLogger().createSubLogger(this.getClass());
        lastNodes = Collections.synchronizedList(new ArrayList<>());
        log.trace("Browse started.");

        // Every browse starts by asking for processor info, since later addresses depend on the
        // model it returns.
        browseStep = BrowseStepTypes.GetProcessorInfo;
        totalBrowseByteCount = 0;
        browseWordOffset = 0;
        buildBrowseRequest(browseWordOffset);
    }

    public void fail(FailureType type, DriverState state, Exception ex) {

        // Clearing the key stops a late reply from matching this request.
        transaction = 0;

        if (type.equals(FailureType.TIMEOUT)) {
            // A timeout ends the browse only when the transport's timeout check says so; otherwise
            // nothing is reported, and isRetryAllowed lets the request be sent again.
            if (transport.checkTimeout()) {
                log.warn("Browse aborted due to 3 consecutive timeouts.");
                driver.notifyBrowseRequestComplete(false, browseOperation, null);
                driver.channelConnectionLost(ex);
            }
        } else {
            driver.notifyBrowseRequestComplete(false, browseOperation, null);
        }
    }

    public boolean isRetryAllowed() {
        // Retries make sense only while a request is still pending; a failed or finished browse
        // leaves the list empty.
        return requestList != null && !requestList.isEmpty();
    }

    public Object getKey() {
        return transaction;
    }

    @Override
    public ReceiveAction receiveMessage(byte[] message, Object key) {

        // The reply bytes are copied into a fresh buffer before the transport parses them.
        ByteBuffer buf = ByteBuffer.allocate(message.length);
        buf.put(message);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        List<ABResponseData> result = transport.handleReply(buf);
        // Only the first parsed response decides success and supplies the data.
        boolean successful = !result.get(0).getStatus().isError();
        ByteBuffer data = result.get(0).getBuf();

        if (!successful) {
            log.debug("Received error during browse request.");
            driver.notifyBrowseRequestComplete(false, browseOperation, null);
            requestList.clear();
        } else {
            // A single pending request means this reply answers the current step; with more
            // pending, the reply is only consumed.
            if (requestList.size() == 1) {
                requestList.remove(0);
                data.order(ByteOrder.LITTLE_ENDIAN);
                switch (browseStep) {
                    case GetProcessorInfo:
                        if (processProcessorModel(data)) {
                            browseStep = BrowseStepTypes.GetTotalBrowseWordCount;
                            browseBlockSize = BROWSE_MAX_READSIZE;
                            // browseWordOffset is still 0 here, so the first 0x50-byte read starts
                            // at the beginning of the browse data.
                            buildBrowseRequest(browseWordOffset);
                        } else {
                            driver.notifyBrowseRequestComplete(false, browseOperation, null);
                        }

                        break;
                    case GetTotalBrowseWordCount:
                        short ladderFileCount = data.getShort(browseMemoryAddress + OFFSET_LADDERFILECOUNT);
                        short unknown1Count = data.getShort(browseMemoryAddress + OFFSET_UNKNOWN1COUNT);
                        short unknown2Count = data.getShort(browseMemoryAddress + OFFSET_UNKNOWN2COUNT);
                        short dataFileCount = data.getShort(browseMemoryAddress + OFFSET_DATAFILECOUNT);
                        log.tracef("Ladder file count: %d, Count1: %d, Count2: %d, Data file count: %d", ladderFileCount, unknown1Count, unknown2Count, dataFileCount);
                        // Counts plus their offset locate the end of the definition table; with
                        // counts 3, 0, 0, 10 and browseMemoryAddress 0, the total is 13*10+0+0x22
                        // = 164 bytes.
                        totalBrowseByteCount = (short) (((ladderFileCount + unknown1Count + unknown2Count + dataFileCount)
                                * DEFINITION_BLOCKSIZE) + browseMemoryAddress + DEFINITION_OFFSET);
                        log.tracef("Total browse byte count: %d", totalBrowseByteCount);
                        browseBuf = ByteBuffer.allocate(totalBrowseByteCount);
                        browseBuf.put(data);
                        browseWordOffset += browseBlockSize;
                        // The last block is shortened to end at the total; with 164 bytes, the
                        // reads cover 0–80, 80–160 and then only 4 bytes from 160.
                        if ((browseWordOffset + browseBlockSize) > totalBrowseByteCount) {
                            browseBlockSize = (short) (totalBrowseByteCount - browseWordOffset);
                        }
                        browseStep = BrowseStepTypes.GetBrowseBlock;
                        buildBrowseRequest(browseWordOffset);

                        break;
                    case GetBrowseBlock:
                        browseBuf.put(data);
                        // While the table end lies past this block, the offset advances and the
                        // next read is queued; otherwise the gathered buffer is parsed.
                        if (totalBrowseByteCount > (browseWordOffset + browseBlockSize)) {
                            browseWordOffset += browseBlockSize;
                            if ((browseWordOffset + browseBlockSize) > totalBrowseByteCount) {
                                browseBlockSize = (short) (totalBrowseByteCount - browseWordOffset);
                            }
                            buildBrowseRequest(browseWordOffset);
                        } else {
                            processBrowseData(browseBuf);
                            log.debug("Browse completed.");
                            driver.notifyBrowseRequestComplete(true, browseOperation, lastNodes);
                        }
                        break;
                    default:
                        log.trace("Unknown BrowseStepType:" + browseStep);
                }
            } else {
                requestList.remove(0);
            }
        }
        // Every path that finishes or fails leaves requestList empty, which ends the request with
        // Done.
        return (!requestList.isEmpty()) ? ReceiveAction.PostAgain : ReceiveAction.Done;
    }

    private boolean processProcessorModel(ByteBuffer buf) {

        boolean result;
        try {
            buf.order(ByteOrder.LITTLE_ENDIAN);
            byte[] bytes = new byte[SIZE_PROCESSORMODEL];
            buf.position(OFFSET_PROCESSORMODEL);
            buf.get(bytes, 0, SIZE_PROCESSORMODEL);
            // The model text is trimmed, slashes are stripped and a trailing "P" is added; that
            // string then serves as the address prefix for later reads.
            processorModel = ABByteUtilities.getStringFromBytes(bytes, false).trim().replace("/", "") + "P";
            log.tracef("Processor model: %s", processorModel);
            // Element 0 of the model's file is parsed only to learn where browse data starts for
            // this processor.
            ABSLCAddress browseAddress = new ABSLCAddress(String.format("%s0:%s", processorModel, 0));
            browseMemoryAddress = browseAddress.getBrowseMemoryAddress();
            result = true;

        } catch (Exception ex) {
            log.error("Unable to read processor type.", ex);
            result = false;
        }

        return result;
    }

    private void processBrowseData(ByteBuffer buf) {

        short ladderFileCount;
        short unknown1Count, unknown2Count;
        short dataFileCount;
        int dataFileOffset;

        ABFileInfo abFileInfo = ABSLCAddress.getABFileInfo();
        browseBuf.order(ByteOrder.LITTLE_ENDIAN);

        unknown1Count = buf.getShort(browseMemoryAddress + OFFSET_UNKNOWN1COUNT);
        ladderFileCount = buf.getShort(browseMemoryAddress + OFFSET_LADDERFILECOUNT);
        unknown2Count = buf.getShort(browseMemoryAddress + OFFSET_UNKNOWN2COUNT);
        dataFileCount = buf.getShort(browseMemoryAddress + OFFSET_DATAFILECOUNT);
        // The data-file definitions follow the ladder and other definitions; the start is taken
        // one byte earlier so each entry's first byte can be read by the getShort below.
        dataFileOffset = (short) (((ladderFileCount + unknown1Count + unknown2Count) * DEFINITION_BLOCKSIZE) + browseMemoryAddress) + DEFINITION_OFFSET - 1;
        short fileNumber = 0;
        FolderNode rootNode = new FolderNode("ROOT");
        lastNodes.add(rootNode);

        for (int ndx = 0; ndx < dataFileCount; ndx++) {
            // Each definition starts with a file type byte, followed by the file size
            buf.position(dataFileOffset + (ndx * DEFINITION_BLOCKSIZE));
            // Little-endian order makes the low byte of this short the file-type byte; stepping
            // back one byte then reads the following two bytes as the file size.
            short dataFileType = (short) (buf.getShort() & 0xff);
            buf.position(buf.position() - 1);
            short size = (buf.getShort());

            // Files whose size is 0 or 1, or whose type ABFileInfo does not know, are skipped, but
            // fileNumber still advances so numbers keep matching table positions.
            if (size > 1) {
                ABFileInfo.ABFile abFile = abFileInfo.getABFile(dataFileType);
                if (abFile != null) {
                    createFileNode(rootNode, abFile, fileNumber, size);
                }
            }
            fileNumber++;
        }
    }

    private void createFileNode(FolderNode rootNode, ABFileInfo.ABFile abFile, short fileNumber, short size) {
        // File numbers 0 and 1 are laid out as slots of 16 bits each; every other number goes
        // through the entry-size path.
        if (fileNumber == 0 || fileNumber == 1) {
            createIOFileNode(rootNode, abFile, fileNumber, size);
        } else {
            createNonIOFileNode(rootNode, abFile, fileNumber, size);
        }
    }

    private void createIOFileNode(FolderNode rootNode, ABFileInfo.ABFile abFile, short fileNumber, short size) {

        String fileName = abFile.getDesignator();
        FolderNode fileNode = new FolderNode(fileName);
        rootNode.addChild(fileNode);

        // Slots are numbered from 1 to size-1, and each gets bits /00 to /15 as Boolean children.
        for (int elementNumber = 1; elementNumber < size; elementNumber++) {
            String slotName = String.format("%s:%d", fileName, elementNumber);
            DataVariableNode slotNode = new DataVariableNode(slotName, new DataValue(0x40920000L), abFile.getDataType());

            for (int bitNumber = 0; bitNumber <= 15; bitNumber++) {
                String pointName = String.format("%s/%02d", slotName, bitNumber);
                DataVariableNode elementNode = new DataVariableNode(pointName, new DataValue(0x40920000L), OpcUaDataType.Boolean);
                slotNode.addChild(elementNode);
            }
            fileNode.addChild(slotNode);
        }
    }

    private void createNonIOFileNode(FolderNode rootNode, ABFileInfo.ABFile abFile, short fileNumber, short size) {

        String fileName = String.format("%s%s", abFile.getDesignator(), fileNumber);
        FolderNode fileNode = new FolderNode(fileName);
        rootNode.addChild(fileNode);

        int fileEntrySize = abFile.getFileEntrySize();
        if (fileEntrySize > 0) {
            // Element count is size divided by entry size; for example, file 7 with size 20 and
            // entry size 2 gives ten elements, :0 through :9. A non-positive entry size leaves the
            // folder empty.
            int elementCount = size / fileEntrySize;
            for (int elementNumber = 0; elementNumber < elementCount; elementNumber++) {
                String elementName = String.format("%s:%s", fileName, elementNumber);

                if (abFile.hasSubElements()) {
                    FolderNode elementNode = new FolderNode(elementName);

                    for (ABFileInfo.ABFile.ABFileSubElement abSubElement : abFile.getSubElements()) {
                        String designator = abSubElement.getDesignator();

                        DataVariableNode subElementNode;
                        // A sub-element with an empty designator takes the element's own name
                        // instead of a dotted one.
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
                    // Bit children are added only when the file allows bit writes, with unpadded
                    // bit numbers, unlike the two-digit I/O bits.
                    if (abFile.getAllowBitWrites()) {
                        for (int bit = 0; bit < abFile.getBitsPerElement(); bit++) {
                            DataVariableNode bitNode = new DataVariableNode(String.format("%s/%d", elementName, bit),
                                    new DataValue(0x40920000L), abFile.getDataType());
                            elementNode.addChild(bitNode);
                        }
                    }
                }
            }
        }
    }

    public int getTimeout() {
        return driver.getTimeout();
    }

    private void buildBrowseRequest(int browseWordOffset) {

        ByteBuffer buf;
        ABSLCAddress browseAddress;
        List<ByteBuffer> requests = new ArrayList<>();

        try {
            if (browseStep == BrowseStepTypes.GetProcessorInfo) {
                // The processor-info read uses a fixed address and a size of 0.
                browseAddress = new ABSLCAddress("GETPROCESSORINFO0:0");
                buf = transport.createBrowseRequest(browseAddress, 0);
                requests.add(buf);
            } else {
                // Later reads address the model's file at the word index, half the byte offset,
                // for browseBlockSize bytes.
                browseAddress = new ABSLCAddress(String.format("%s0:%s", processorModel, browseWordOffset / 2));
                buf = transport.createBrowseRequest(browseAddress, browseBlockSize);
                requests.add(buf);
            }
        } catch (AddressNotFoundException e) {
            log.error(String.format("Error creating browse address: %d", browseWordOffset), e);
        }
        // If the address cannot be built, the empty list is still passed on, so requestList is
        // replaced either way.
        requestList = transport.combineRequests(requests, true);
    }

    public boolean sendMessage() {

        boolean result = false;
        ByteBuffer buf;

        if (!requestList.isEmpty()) {
            // With a single pending request and the transport disconnected, the request is rebuilt
            // from the current step and offset before sending.
            if (!(requestList.size() > 1)) {
                if (!transport.isConnected()) {
                    transport.combineRequests(null, true);
                    buildBrowseRequest(browseWordOffset);
                }
            }

            buf = requestList.get(0);
            transport.updateTransaction(buf);
            transaction = transport.getTransaction(buf);
            // The position is reset so the whole buffer is written after the transaction update.
            buf.position(0);
            result = driver.writeToChannel(new ByteBuffer[]{buf});
        }
        return result;
    }

    public RequestPriority getPriority() {
        return RequestPriority.LOW;
    }

    private enum BrowseStepTypes {
        GetProcessorInfo,
        GetTotalBrowseWordCount,
        GetBrowseBlock;
    }
}
