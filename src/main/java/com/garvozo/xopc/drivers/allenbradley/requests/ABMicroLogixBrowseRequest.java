/*
 * Runs a multi-step browse of a controller's file directory as a driver request and builds a tree
 * of folder and variable nodes from it. The constructor queues a processor info read. Each reply
 * to receiveMessage advances browseStep, and that step builds the next read into requestList;
 * sendMessage then writes that read with a fresh transaction key. The model name from the first
 * reply gives the directory's memory address, and the directory header gives the total byte count.
 * 80-byte blocks are then collected into browseBuf until processBrowseData can parse it, while
 * unrecognised models dump a fixed 1024 bytes to the log and end the browse as failed.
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
import com.garvozo.xopc.drivers.allenbradley.MicroLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABFileInfo;
import com.garvozo.xopc.drivers.allenbradley.address.ABMicroLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.transport.ABByteUtilities;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;

import io.netty.buffer.ByteBufUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

public class ABMicroLogixBrowseRequest implements Request<byte[]>
{
    /**
     * Byte offsets of the four 16-bit file counts, relative to browseMemoryAddress in the
     * directory data; the data file count is last, so a header needs browseMemoryAddress + 8
     * bytes.
     */
    protected static final int OFFSET_LADDERFILECOUNT      = 0x00;
    protected static final int OFFSET_UNKNOWN1COUNT        = 0x02;
    protected static final int OFFSET_UNKNOWN2COUNT        = 0x04;
    protected static final int OFFSET_DATAFILECOUNT        = 0x06;
    /**
     * The processor model name is read as 11 bytes starting at byte 5 of the processor info reply,
     * then trimmed.
     */
    protected static final int OFFSET_PROCESSORMODEL       = 0x05;
    protected static final int SIZE_PROCESSORMODEL         = 0x0B;
    /**
     * Each file definition takes 10 bytes, and definitions begin 58 bytes past
     * browseMemoryAddress; both feed the total size and the data file offset.
     */
    protected static final short DEFINITION_BLOCKSIZE      = 10;
    protected static final int DEFINITION_OFFSET           = 58;// 0x3a;
    /**
     * Largest number of bytes asked for in one read; the last block of a browse is shrunk to what
     * remains.
     */
    protected static final short BROWSE_MAX_READSIZE       = 80;

    private final LoggerEx log;

    /**
     * Pending encoded requests; sendMessage writes the first, and receiveMessage removes one per
     * reply, so the request is posted again until the list is empty.
     */
    private List<ByteBuffer> requestList = new ArrayList<>();
    /**
     * Accumulates the whole directory, sized to totalBrowseByteCount once the header is known.
     */
    private ByteBuffer  browseBuf;
    private MicroLogixDriver driver;
    private ITransport transport;
    /**
     * Transaction id of the last message sent, returned by getKey; volatile so a write in one
     * thread is seen by another.
     */
    private volatile int            transaction;
    private BrowseOperation         browseOperation;
    private BrowseStepTypes         browseStep;

    /**
     * Directory start inside the read data, resolved from the processor model; all count offsets
     * are relative to it.
     */
    private short browseMemoryAddress;
    private short browseBlockSize;
    /**
     * Bytes the browse must read in total; fixed at 1024 when the model is unrecognised.
     */
    private short totalBrowseByteCount;
    /**
     * Byte offset of the next block to read; it advances by browseBlockSize after each reply.
     */
    private short browseWordOffset;
    private String processorModel;
    /**
     * Root folder followed by one folder per accepted data file, in file order; handed to the
     * driver when a browse succeeds.
     */
    List<BrowseNode> lastNodes;

    /**
     * Steps run as processor info, then the directory header block, then the remaining blocks; the
     * unknown-data step replaces the last two when the model has no known address.
     */
    private enum BrowseStepTypes
    {
        GetProcessorInfo,
        GetTotalBrowseWordCount,
        GetBrowseBlock,
        GetUnknownProcessorData
    }

    public ABMicroLogixBrowseRequest(MicroLogixDriver driver, BrowseOperation browseOperation, ITransport transport) {
        this.driver = driver;
        this.transport = transport;
        this.browseOperation = browseOperation;

        this.log = driver.getLogger().createSubLogger(getClass());
        lastNodes = Collections.synchronizedList(new ArrayList<>());

        log.trace("Browse started.");

        browseStep = BrowseStepTypes.GetProcessorInfo;

        totalBrowseByteCount = 0;
        browseWordOffset = 0;
        // The first read needs no model, so it can be queued before anything is known.
        buildBrowseRequest(browseWordOffset);
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        transaction = 0;
        // A timeout only ends the browse once transport.checkTimeout reports true; otherwise this
        // method reports nothing. Any other failure ends the browse at once as failed.
        if (type.equals(FailureType.TIMEOUT)) {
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
        return true;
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
        // The reply is copied into a little-endian buffer for the transport; after put its
        // position is at the end.
        ByteBuffer buf = ByteBuffer.allocate(message.length);
        buf.put(message);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Only the first response entry is used.
        List<ABResponseData> result = transport.handleReply(buf);
        if (result != null && !result.isEmpty()) {
            ByteBuffer data = result.get(0).getBuf();
            boolean successful = data != null;
            if (!successful) {
                // An unknown model gets two tries: a failed read under UNKNOWNA restarts the
                // 1024-byte dump from offset 0 under UNKNOWNB, while a failure in any other step
                // or model ends the browse.
                if (browseStep == BrowseStepTypes.GetUnknownProcessorData && processorModel.equals("UNKNOWNA")) {
                    log.error("UNKNOWNA failed, trying UNKNOWNB.");
                    processorModel = "UNKNOWNB";
                    browseWordOffset = 0;
                    browseMemoryAddress = 0;
                    totalBrowseByteCount = 1024;
                    browseBlockSize = BROWSE_MAX_READSIZE;
                    browseStep = BrowseStepTypes.GetUnknownProcessorData;
                    buildBrowseRequest(browseWordOffset);
                } else {
                    driver.notifyBrowseRequestComplete(false, browseOperation, null);
                    log.error("Null data returned for browse request.");
                    // Clearing the list makes the method return Done.
                    requestList.clear();
                }
            } else {
                // Data is interpreted only when the last outstanding request is answered; with
                // more queued, the reply just removes the head and the request is posted again.
                if (requestList.size() == 1) {
                    requestList.remove(0);

                    data.order(ByteOrder.LITTLE_ENDIAN);
                    switch (browseStep) {
                        case GetProcessorInfo:
                            try {
                                // This sets processorModel and browseMemoryAddress; an
                                // unrecognised model raises AddressNotFoundException instead.
                                if (processProcessorModel(data)) {
                                    browseStep = BrowseStepTypes.GetTotalBrowseWordCount;
                                    browseBlockSize = BROWSE_MAX_READSIZE;
                                    buildBrowseRequest(browseWordOffset);
                                }
                            } catch (AddressNotFoundException e) {
                                // A model with no address falls back to logging 1024 raw bytes in
                                // 80-byte reads.
                                log.error(String.format("Unable to read processor model: %s", processorModel));
                                processorModel = "UNKNOWNA";
                                browseWordOffset = 0;
                                browseMemoryAddress = 0;
                                totalBrowseByteCount = 1024;
                                browseBlockSize = BROWSE_MAX_READSIZE;
                                browseStep = BrowseStepTypes.GetUnknownProcessorData;
                                buildBrowseRequest(browseWordOffset);
                            }
                            break;
                        case GetTotalBrowseWordCount:
                            // The header's last count ends at browseMemoryAddress + 8, so shorter
                            // data can't be parsed.
                            if (data.limit() < browseMemoryAddress + OFFSET_DATAFILECOUNT + 2) {
                                driver.notifyBrowseRequestComplete(false, browseOperation, null);
                                log.error("Browse header data too short.");
                                break;
                            }
                            short ladderFileCount = data.getShort(browseMemoryAddress + OFFSET_LADDERFILECOUNT);
                            short unknown1Count = data.getShort(browseMemoryAddress + OFFSET_UNKNOWN1COUNT);
                            short unknown2Count = data.getShort(browseMemoryAddress + OFFSET_UNKNOWN2COUNT);
                            short dataFileCount = data.getShort(browseMemoryAddress + OFFSET_DATAFILECOUNT);

                            // Total size is all definitions plus their start; e.g. counts 2, 0, 0,
                            // 10 with browseMemoryAddress 0 give 12 * 10 + 0 + 58 = 178 bytes. It
                            // is computed as an int so a size past a short is caught below.
                            int browseByteCount = (ladderFileCount + unknown1Count + unknown2Count + dataFileCount) * DEFINITION_BLOCKSIZE + browseMemoryAddress + DEFINITION_OFFSET;
                            // Negative counts, a size over Short.MAX_VALUE, or a size smaller than
                            // the block already received all end the browse as failed.
                            if (ladderFileCount < 0 || unknown1Count < 0 || unknown2Count < 0 || dataFileCount < 0
                                || browseByteCount > Short.MAX_VALUE || browseByteCount < data.remaining()) {
                                driver.notifyBrowseRequestComplete(false, browseOperation, null);
                                log.error(String.format("Invalid browse file counts returned: %d, %d, %d, %d",
                                    ladderFileCount, unknown1Count, unknown2Count, dataFileCount));
                                break;
                            }
                            totalBrowseByteCount = (short) browseByteCount;
                            browseBuf = ByteBuffer.allocate(totalBrowseByteCount);
                            // This first reply is stored as the start of the directory.
                            browseBuf.put(data);
                            // With 178 bytes the offset becomes 80 and the next block stays 80;
                            // the block after that shrinks to 18.
                            browseWordOffset += browseBlockSize;
                            if (browseWordOffset + browseBlockSize > totalBrowseByteCount) {
                                browseBlockSize = (short) (totalBrowseByteCount - browseWordOffset);
                            }
                            browseStep = BrowseStepTypes.GetBrowseBlock;
                            buildBrowseRequest(browseWordOffset);
                            break;
                        case GetBrowseBlock:
                            // A reply bigger than the space left would overflow browseBuf, so the
                            // browse fails instead.
                            if (data.remaining() > browseBuf.remaining()) {
                                driver.notifyBrowseRequestComplete(false, browseOperation, null);
                                log.error("Browse data exceeds expected size.");
                                break;
                            }
                            browseBuf.put(data);
                            // Finished when this block reached the total; for 178 bytes the block
                            // of 18 at offset 160 ends it, since 160 + 18 = 178.
                            if (totalBrowseByteCount <= browseWordOffset + browseBlockSize) {
                                processBrowseData(browseBuf);
                                driver.notifyBrowseRequestComplete(true, browseOperation, lastNodes);
                                log.debug("Browse completed.");
                            } else {
                                browseWordOffset += browseBlockSize;
                                if (browseWordOffset + browseBlockSize > totalBrowseByteCount) {
                                    browseBlockSize = (short) (totalBrowseByteCount - browseWordOffset);
                                }
                                buildBrowseRequest(browseWordOffset);
                            }
                            break;
                        case GetUnknownProcessorData:
                            // Data from an unknown processor can't be interpreted; it is only logged
                            byte[] bytes = data.array();
                            // The dump shows the whole backing array of the reply.
                            log.info(String.format("Browse data. Model: %s Count: %d, offset: %d, data: %s",
                                processorModel, bytes.length, browseWordOffset, ByteBufUtil.hexDump(bytes)));

                            // Reads run at offsets 0, 80 and on up to 960, where the block shrinks
                            // to 64 to stop at 1024; then the browse is reported as failed with
                            // lastNodes, which nothing fills on this path.
                            if (totalBrowseByteCount > browseWordOffset + browseBlockSize) {
                                browseWordOffset += browseBlockSize;
                                if (browseWordOffset + browseBlockSize > totalBrowseByteCount) {
                                    browseBlockSize = (short) (totalBrowseByteCount - browseWordOffset);
                                }
                                buildBrowseRequest(browseWordOffset);
                            } else {
                                driver.notifyBrowseRequestComplete(false, browseOperation, lastNodes);
                            }
                            break;
                        default:
                            log.trace("Unknown BrowseStepType:" + browseStep);
                            break;
                    }  // Switch browse step
                } else  // size > 1
                {
                    requestList.remove(0);
                }
            }
        } else {
            log.error("No result returned for browse request.");
        }

        // A newly built request refills requestList, so PostAgain also covers moving to the next
        // step.
        return !requestList.isEmpty() ? ReceiveAction.PostAgain : ReceiveAction.Done;
    }

    private boolean processProcessorModel(ByteBuffer buf) throws AddressNotFoundException {
        buf.order(ByteOrder.LITTLE_ENDIAN);

        byte[] bytes = new byte[SIZE_PROCESSORMODEL];
        buf.position(OFFSET_PROCESSORMODEL);
        buf.get(bytes, 0, SIZE_PROCESSORMODEL);
        processorModel = ABByteUtilities.getStringFromBytes(bytes, false).trim();

        // An address for element 0 under the model's name looks the model up; its browse memory
        // address is where the directory starts.
        ABMicroLogixAddress browseAddress = new ABMicroLogixAddress(String.format("%s0:%s", processorModel, 0));
        browseMemoryAddress = browseAddress.getBrowseMemoryAddress();

        return true;
    }

    private void processBrowseData(ByteBuffer buf) {
        ABFileInfo abFileInfo = ABMicroLogixAddress.getABFileInfo();
        // buf is browseBuf here, so setting its order governs the reads below.
        browseBuf.order(ByteOrder.LITTLE_ENDIAN);

        short ladderFileCount = buf.getShort(browseMemoryAddress + OFFSET_LADDERFILECOUNT);
        short unknown1Count = buf.getShort(browseMemoryAddress + OFFSET_UNKNOWN1COUNT);
        short unknown2Count = buf.getShort(browseMemoryAddress + OFFSET_UNKNOWN2COUNT);
        short dataFileCount = buf.getShort(browseMemoryAddress + OFFSET_DATAFILECOUNT);

        // Data file definitions follow the ladder and two other file groups, and reads start one
        // byte early; e.g. counts 2, 0, 0 with browseMemoryAddress 0 give 20 + 58 - 1 = 77.
        int dataFileOffset = (short)((ladderFileCount + unknown1Count + unknown2Count) * DEFINITION_BLOCKSIZE + browseMemoryAddress) + DEFINITION_OFFSET - 1;
        short fileNumber = 0;
        FolderNode rootNode = new FolderNode("ROOT");
        lastNodes.add(rootNode);

        // create a file node for each data file of a known type with size > 1
        // fileNode contains a filenode with number for each input/output, stats, binary, or timer file
        for (int ndx = 0; ndx < dataFileCount; ndx++) {
            buf.position(dataFileOffset + ndx * DEFINITION_BLOCKSIZE);
            // The type is the low byte of the short at the block start, which is its first byte in
            // little-endian order; stepping back one byte then reads the size from the next two
            // bytes.
            short dataFileType = (short)(buf.getShort() & 0xFF);
            buf.position(buf.position() - 1);
            short size = buf.getShort();

            // Files of size 0 or 1, or of a type ABFileInfo doesn't know, are skipped, but
            // fileNumber still advances so names keep each file's position in the directory.
            if (size > 1) {
                ABFileInfo.ABFile abFile = abFileInfo.getABFile(dataFileType);
                if (abFile != null) {
                    lastNodes.add(createFileNode(rootNode, abFile, fileNumber, size));
                }
            }
            fileNumber++;
        }
    }

    private FolderNode createFileNode(FolderNode rootNode, ABFileInfo.ABFile abFile, short fileNumber, short size) {
        // Files 0 and 1 are built as I/O files whatever their type.
        if (fileNumber == 0 || fileNumber == 1) {// input or output file
            return createIOFileNode(rootNode, abFile, fileNumber, size);
        }
        else  {
            return createNonIOFileNode(rootNode, abFile, fileNumber, size);
        }
    }

    // Inputs & Outputs
    private FolderNode createIOFileNode(FolderNode rootNode, ABFileInfo.ABFile abFile, short fileNumber, short size) {
        String fileName = abFile.getDesignator();
        FolderNode fileNode = new FolderNode(fileName);
        rootNode.addChild(fileNode);

        for (int elementNumber = 0; elementNumber < size; elementNumber++) {
            // Slot names split the element number into tens and units, e.g. element 23 of a file
            // with designator X becomes X:2.3; each slot gets 16 Boolean bit children named /00 to
            // /15.
            String slotName = String.format("%s:%d.%d", fileName, elementNumber/10, elementNumber % 10);
            DataVariableNode slotNode = new DataVariableNode(slotName, new DataValue(0x40920000L), abFile.getDataType());
            for (int bitNumber = 0; bitNumber <= 15; bitNumber++) {
                String pointName = String.format("%s/%02d", slotName, bitNumber);
                DataVariableNode elementNode = new DataVariableNode(pointName, new DataValue(0x40920000L), OpcUaDataType.Boolean);
                slotNode.addChild(elementNode);
            }
            fileNode.addChild(slotNode);
        }
        return fileNode;
    }

    // Binary, Timer, Counter, Integers & Floats
    private FolderNode createNonIOFileNode(FolderNode rootNode, ABFileInfo.ABFile abFile, short fileNumber, short size) {
        // The file number is appended to the designator, e.g. designator X and file 7 give X7.
        String fileName = String.format("%s%s", abFile.getDesignator(), fileNumber);
        FolderNode fileNode = new FolderNode(fileName);
        rootNode.addChild(fileNode);

        int fileEntrySize = abFile.getFileEntrySize();
        if (fileEntrySize > 0) {
            // size is divided into whole entries, e.g. 30 / 3 gives 10 elements; a non-positive
            // entry size leaves the folder empty.
            int elementCount = size / fileEntrySize;
            for (int elementNumber = 0; elementNumber < elementCount; elementNumber++) {
                DataVariableNode elementNode;
                String elementName = String.format("%s:%s", fileName, elementNumber);

                // Each sub-element becomes a variable under a folder for the element, named
                // element.designator, or just the element name when the designator is empty.
                if (abFile.hasSubElements()) { // separate timer, counter & control out into their own specialized elements and add to fileNode.
                    FolderNode folderNode = new FolderNode(elementName);
                    for (ABFileInfo.ABFile.ABFileSubElement abSubElement : abFile.getSubElements()) {
                        DataVariableNode subElementNode;
                        String designator = abSubElement.getDesignator();
                        if (designator.equals("")) {
                            subElementNode = new DataVariableNode(elementName, new DataValue(0x40920000L), abFile.getDataType());
                        } else {
                            subElementNode = new DataVariableNode(String.format("%s.%s", elementName, designator), new DataValue(0x40920000L), abFile.getDataType());
                        }
                        folderNode.addChild(subElementNode);
                    }
                    fileNode.addChild(folderNode);
                }
                else { // no sub elements
                    elementNode = new DataVariableNode(elementName, new DataValue(0x40920000L), abFile.getDataType());
                    fileNode.addChild(elementNode);

                    // add bit nodeName to elementNode. These do not need to be added to tag node list since Address == elementNode.
                    if (abFile.getAllowBitWrites()) {
                        for (int bit = 0; bit < abFile.getBitsPerElement(); bit++) {
                            DataVariableNode bitNode = new DataVariableNode(String.format("%s/%d", elementName, bit), new DataValue(0x40920000L), abFile.getDataType());
                            elementNode.addChild(bitNode);
                        }
                    }
                }
            }
        }
        return fileNode;
    }

    /**
     * Replaces requestList with the transport's combined form of one read. The processor info step
     * uses a fixed address with size 0, and later steps read browseBlockSize bytes from the
     * model's address. If the address can't be built, only the error is logged and the list is
     * built from no requests.
     */
    private void buildBrowseRequest(int browseWordOffset) {
        List<ByteBuffer> requests = new ArrayList<>();
        try {
            if (browseStep == BrowseStepTypes.GetProcessorInfo) {
                ABMicroLogixAddress browseAddress = new ABMicroLogixAddress("GETPROCESSORINFO0:0");
                requests.add(transport.createBrowseRequest(browseAddress, 0));
            } else {
                // The element index is half the byte offset, e.g. offset 160 reads from element
                // 80.
                ABMicroLogixAddress browseAddress = new ABMicroLogixAddress(String.format("%s0:%s", processorModel, browseWordOffset / 2));
                requests.add(transport.createBrowseRequest(browseAddress, browseBlockSize));
            }
        } catch (AddressNotFoundException e) {
            log.error(String.format("Error creating browse address: %d", browseWordOffset), e);
        }

        requestList = transport.combineRequests(requests, true);
    }

    @Override
    public boolean sendMessage() {
        if (!requestList.isEmpty()) {
            // A lone request is rebuilt when the transport isn't connected, after calling
            // combineRequests with null.
            if (requestList.size() <= 1 && !transport.isConnected()) {
                transport.combineRequests(null, true);
                buildBrowseRequest(browseWordOffset);
            }

            ByteBuffer buf = requestList.get(0);
            // Each send gets a new transaction id from the transport, stored as this request's key
            // before the buffer is rewound and written.
            transport.updateTransaction(buf);
            transaction = transport.getTransaction(buf);
            buf.position(0);
            return driver.writeToChannel(buf);
        }

        return false;
    }

    @Override
    public RequestPriority getPriority() {
        return RequestPriority.LOW;
    }
}
