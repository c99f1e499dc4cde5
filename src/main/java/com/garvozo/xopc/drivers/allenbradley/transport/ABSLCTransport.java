/*
 * Builds SLC command frames for browse, read and write, and groups caller items into request
 * batches before the frames are built. optimizeReads parses each address into an ABSLCAddress,
 * stores it on the item, groups items by data file, sorts them and splits each group into blocks
 * no larger than MAX_DATASIZE. createReadRequest relies on that sorted order to read from the
 * first address through the last. optimizeWrite makes one-item batches, and createWriteRequest
 * encodes only the first item. Every frame starts with a command byte, a zero byte, a
 * little-endian transaction number, the function code and a size byte, then the encoded address,
 * and is passed to protocol.wrap when a protocol is set.
 */
package com.garvozo.xopc.drivers.allenbradley.transport;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.address.ABAddress;
import com.garvozo.xopc.drivers.allenbradley.address.ABSLCAddress;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractABAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ABSLCTransport extends ABDF1Transport {

    /**
     * Function codes placed at offset 4 of the frame header.
     */
    public static final byte READ_FUNCTION = (byte) 0xA2;
    public static final byte WRITE_FUNCTION = (byte) 0xAA;
    public static final byte WRITE_BIT_FUNCTION = (byte) 0xAB;
    public static final byte BROWSE_FUNCTION = (byte) 0xA1;

    /**
     * Command and function bytes for the address-less processor-info frame built by
     * createBrowseRequest.
     */
    public static final byte READ_PROCESSOR_INFO_CMD = 0x06;
    public static final byte READ_PROCESSOR_INFO_FUNCTION = 0x03;

    /**
     * Upper limit on bytes per read block, used by optimizeReads when splitting and reported by
     * getMaxBlockSize.
     */
    protected static final int MAX_DATASIZE = 0xE1;


    public ABSLCTransport(IABProtocol protocol, boolean replyUsesTns) {
        super(protocol, replyUsesTns);
    }

    @Override
    public int getMaxBlockSize() {
        return MAX_DATASIZE;
    }

    /// Requests:

    // Raw browse.
    @Override
    public ByteBuffer createBrowseRequest(AbstractABAddress processor, int readCount) {

        ABAddress abAddress = (ABAddress) processor;
        ByteBuffer buf;

        // read processorStuff.
        if (abAddress.getFileTypeCode() < 0) {

            buf = ByteBuffer.allocate(5);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.put(0, READ_PROCESSOR_INFO_CMD);
            buf.put(1, (byte) 0x00);
            buf.putShort(2, getNextTns());
            buf.put(4, READ_PROCESSOR_INFO_FUNCTION);

        } else {

            ByteBuffer encodedAddress = encodeAddress(abAddress, false);

            // Six header bytes followed by the encoded address.
            buf = ByteBuffer.allocate(6 + encodedAddress.limit());
            buf.order(ByteOrder.LITTLE_ENDIAN);

            buf.put(0, (byte) 0x0F);
            buf.put(1, (byte) 0x00);
            buf.putShort(2, getNextTns());

            buf.put(4, BROWSE_FUNCTION);
            // The count is cast to one byte, so values above 255 wrap around.
            buf.put(5, (byte) readCount);
            buf.position(6);

            buf.put(encodedAddress);
        }

        // Rewinds the buffer after the relative put of the address so that wrap or the caller
        // reads the frame from the start.
        buf.position(0);

        return (protocol != null ? protocol.wrap(buf, getNextTns()) : buf);
    }


    // Raw read.
    @Override
    public ByteBuffer createReadRequest(List<? extends ReadItem> items) {

        // List is pre-sorted...so the first item in the list has the lowest address and last has the highest one.
        ABAddress firstABAddress = (ABAddress) items.get(0).getAddressObject();

        // The byte count covers the whole span from the lowest to the highest element, including
        // any unrequested elements in between.
        int readByteCount = 0;

        if (items.size() > 1) {

            ABAddress lastABAddress = (ABAddress) items.get(items.size() - 1).getAddressObject();

            int readElementCount;

            if (firstABAddress.isIOType()) {
                // IO addresses are counted by sub-IO word instead of element number.
                readElementCount = lastABAddress.getSubIOWord() - firstABAddress.getSubIOWord() + 1;
            } else {
                readElementCount = lastABAddress.getElementNumber() - firstABAddress.getElementNumber() + 1;
            }

            // For example, 2-byte elements from 10 to 14 give (14 - 10 + 1) * 2 = 10 bytes.
            readByteCount = firstABAddress.getElementByteSize() * readElementCount;

        } else {

            // A single item reads only its own element.
            readByteCount = firstABAddress.getElementByteSize();
        }

        ByteBuffer encodedAddress = encodeAddress(firstABAddress, true, true);

        ByteBuffer buf = ByteBuffer.allocate(6 + encodedAddress.limit());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.put(0, (byte) 0x0F);
        buf.put(1, (byte) 0x00);
        buf.putShort(2, getNextTns());

        buf.put(4, READ_FUNCTION);
        // This is a byte count, not an element count, so it must fit in one byte; optimizeReads
        // keeps multi-item blocks at or below MAX_DATASIZE.
        buf.put(5, (byte) readByteCount);
        buf.position(6);

        buf.put(encodedAddress);

        buf.position(0);

        return (protocol != null ? protocol.wrap(buf, getNextTns()) : buf);
    }


    // Raw write.
    @Override
    public ByteBuffer createWriteRequest(List<? extends WriteItem> items) {

        // Writes are sent one item per request.
        WriteItem item = items.get(0);
        ABAddress writeAddress = (ABAddress) item.getAddressObject();

        int byteSize = writeAddress.getByteSize();
        ByteBuffer encodedAddress = encodeAddress(writeAddress, true);

        // A bit write sends a 16-bit mask before the data, so the buffer reserves extra room for
        // it.
        boolean bitWrite = writeAddress.hasBitMask();

        // No frame is built when the address has a bit mask but bit writes are not allowed.
        if (bitWrite && !writeAddress.getAllowBitWrites())
            return null; //TODO perhaps we should set the write status as failed?

        ByteBuffer buf = ByteBuffer.allocate(6 + encodedAddress.limit() + (bitWrite ? (byteSize * 2) : byteSize));
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.put(0, (byte) 0x0F);
        buf.put(1, (byte) 0x00);
        buf.putShort(2, getNextTns());

        buf.put(4, bitWrite ? WRITE_BIT_FUNCTION : WRITE_FUNCTION);
        buf.put(5, (byte) byteSize);
        buf.position(6);

        buf.put(encodedAddress);

        if (bitWrite) {
            buf.putShort((short) (writeAddress.getBitMask() & 0xffff));
        }

        // If the value cannot be converted, the item is marked Bad_OutOfRange and no frame is
        // returned.
        try {
            buf.put(getDataValue(item));
        } catch (Exception e) {
            item.setWriteStatus(new StatusCode(StatusCodes.Bad_OutOfRange));
            return null;
        }

        buf.position(0);

        return (protocol != null ? protocol.wrap(buf, getNextTns()) : buf);
    }


    /// Optimizers:

    // Optimize read.
    @Override
    public List<List<? extends ReadItem>> optimizeReads(List<? extends ReadItem> items, Object data) {

        // A single Bad_NoMatch DataValue is created on first need and shared by every item whose
        // address fails to parse.
        DataValue badAddress = null;

        Map<String, List<ReadItem>> map = new HashMap<>();

        for (ReadItem item : items) {
            try {
                String path = item.getAddress().toUpperCase();

                // String file addresses without a suffix default to the .STR element.
                if (path.startsWith("ST") && !path.endsWith(".STR") && !path.endsWith(".LEN")) {
                    path += ".STR";
                }

                ABSLCAddress address = new ABSLCAddress(path);
                item.setAddressObject(address);

                String file;

                // The grouping key is the file designator plus the element number for IO addresses
                // and plus the file number otherwise, so only items from the same file can share a
                // block.
                if (address.isIOType()) {
                    file = String.format("%s%s", address.getFileDesignator(), address.getElementNumber());
                } else {
                    file = String.format("%s%s", address.getFileDesignator(), address.getFileNumber());
                }

                List<ReadItem> fileList = map.get(file);

                if (fileList == null) {
                    fileList = new ArrayList<>();
                    map.put(file, fileList);
                }

                fileList.add(item);

            } catch (AddressNotFoundException ex) {

                if (badAddress == null) {
                    badAddress = new DataValue(StatusCodes.Bad_NoMatch);
                }
                item.setValue(badAddress);
            }
        }

        List<List<? extends ReadItem>> requests = new ArrayList<>();

        for (List<ReadItem> list : map.values()) {

            // Single-item groups need no sorting or splitting.
            if (list.size() == 1) {
                requests.add(list);
                continue;
            }

            // Sorting puts the lowest address first, which createReadRequest needs to compute its
            // span.
            Collections.sort(list, ABAddressComparator);

            int startIdx = 0;

            // Split the sorted list wherever a block would exceed the maximum data size.
            for (int i = 1; i < list.size(); i++) {

                ABSLCAddress firstABAddress = (ABSLCAddress) list.get(startIdx).getAddressObject();
                ABSLCAddress lastABAddress = (ABSLCAddress) list.get(i).getAddressObject();

                int readElementCount = lastABAddress.getElementNumber() - firstABAddress.getElementNumber() + 1;
                int readByteCount = firstABAddress.getElementByteSize() * readElementCount;

                if (readByteCount > MAX_DATASIZE) {
                    // subList returns views backed by the sorted group list, not copies.
                    requests.add(list.subList(startIdx, i));
                    startIdx = i;
                }

                // The final block is emitted on the last index; if a split just happened there,
                // this block holds only the last item.
                if (i == list.size() - 1) {
                    requests.add(list.subList(startIdx, i + 1));
                }
            }
        }

        return requests;
    }

    // Optimize write.
    @Override
    public List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items, Object data) {

        // Each writable item gets its own batch. Read-only and unparseable items are left out of
        // the result, and their failure is recorded only in their write status.
        List<List<? extends WriteItem>> requests = new ArrayList<>();

        for (WriteItem item : items) {

            try {
                String path = item.getAddress().toUpperCase();

                if (path.startsWith("ST") && !path.endsWith(".STR") && !path.endsWith(".LEN")) {
                    path += ".STR";
                }

                ABSLCAddress address = new ABSLCAddress(path);

                // Stores the parsed address so createWriteRequest can cast and encode it later.
                item.setAddressObject(address);

                if (!address.isReadOnly()) {
                    ArrayList<WriteItem> single = new ArrayList<>(1);
                    single.add(item);
                    requests.add(single);
                }
                else {
                    item.setWriteStatus(new StatusCode(StatusCodes.Bad_NotWritable));
                }

            } catch (AddressNotFoundException ex) {
                item.setWriteStatus(new StatusCode(StatusCodes.Bad_NoMatch));
            }
        }

        return requests;
    }

    /// Not supported:

    @Override
    public ByteBuffer createGetAddressAttributesRequest(AbstractABAddress parentAddress,
                                                        AbstractABAddress processor) {
        // The remaining request builders return null for this transport.
        return null;
    }

    @Override
    public ByteBuffer createGetTemplateRequest(int templateID, int offset, int templateSize) {
        return null;
    }

    @Override
    public ByteBuffer createGetTemplateAttributesRequest(int templateID) {
        return null;
    }

    @Override
    public ByteBuffer createGetProgramInstanceAttributes(int instanceID) {
        return null;
    }

    @Override
    public ByteBuffer createGetProgramInstancesRequest(Short fromInstanceID) {
        return null;
    }
}
