/*
 * Builds the PLC-5 command frames that go out through the inherited DF1 transport: section-size
 * browse, word read, word write and masked bit write. Read and write items arrive as address
 * strings, and the optimize methods parse them into ABPLC5Address objects and attach them to the
 * items. The create methods rely on those attached objects, so they only work after an optimize
 * pass. Every frame starts with 0x0F, 0x00, a little-endian TNS and a function byte, and is handed
 * to the protocol's wrap when a protocol is set.
 */
package com.garvozo.xopc.drivers.allenbradley.transport;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.address.ABAddress;
import com.garvozo.xopc.drivers.allenbradley.address.ABPLC5Address;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractABAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ABPLC5Transport extends ABDF1Transport {
    public static final byte READ_FUNCTION = 0x01;
    public static final byte WRITE_FUNCTION = 0x00;
    public static final byte WRITE_BIT_FUNCTION = 0x26;

    public static final byte READ_SECTION_SIZE_FUNCTION = 0x29;
    /**
     * In read and write frames, the encoded address starts after 9 bytes: the 5-byte header, a
     * 2-byte zero field and a 2-byte length.
     */
    public static final int OFFSET_READWRITEADDRESS = 9;
    protected static final int MAX_DATASIZE = 225;

    public ABPLC5Transport(IABProtocol protocol, boolean replyUsesTns) {
        super(protocol, replyUsesTns);
    }

    @Override
    public ByteBuffer createBrowseRequest(AbstractABAddress address, int readCount) {
        ByteBuffer encodedAddress;
        if (address == null) {
            encodedAddress = encodeAddressDataTable();
        } else {
            encodedAddress = encodeAddress(((ABAddress) address).getFileNumber());
        }
        // The header is 5 bytes (0x0F, 0x00, TNS, function), so this is 5 plus the address length.
        // A null address gives the 2-byte data-table address, so the frame is 7 bytes.
        ByteBuffer buf = ByteBuffer.allocate(6 + encodedAddress.limit() - 1);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(0, (byte) 0x0F);
        buf.put(1, (byte) 0x00);
        buf.putShort(2, getNextTns());

        buf.position(4);
        buf.put(READ_SECTION_SIZE_FUNCTION);

        buf.put(encodedAddress);
        buf.position(0);
        return protocol != null ? protocol.wrap(buf, getNextTns()) : buf;
    }

    @Override
    public ByteBuffer createReadRequest(List<? extends ReadItem> items) {
        // Items must already carry parsed addresses. For a block, the first and last items set the
        // span, which assumes the list is sorted as optimizeReads leaves it.
        ABAddress firstABAddress = (ABAddress) items.get(0).getAddressObject();
        int readByteCount = 0;
        if (items.size() > 1) {
            ABAddress lastABAddress = (ABAddress) ((items.get(items.size() - 1))).getAddressObject();
            // For example, N7:10 through N7:14 with 2-byte elements gives 5 elements, which is 10
            // bytes and 5 words.
            int readElementCount = lastABAddress.getElementNumber() - firstABAddress.getElementNumber() + 1;
            readByteCount = firstABAddress.getElementByteSize() * readElementCount;
        } else {
            readByteCount = firstABAddress.getElementByteSize();
        }

        ByteBuffer encodedAddress = encodeAddress(firstABAddress, firstABAddress.hasSubIOWord());
        // The single extra byte holds the trailing byte count written last.
        ByteBuffer buf = ByteBuffer.allocate(OFFSET_READWRITEADDRESS + encodedAddress.limit() + 1);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 0x0F);
        buf.put((byte) 0x00);
        buf.putShort(getNextTns());
        buf.put(READ_FUNCTION);
        buf.putShort((short) 0x0000);
        //Length in 16-bit words
        buf.putShort((short) (readByteCount / 2));
        buf.put(encodedAddress);
        // An odd byte count is rounded up to the next even number, so 3 becomes 4.
        buf.put((byte) ((readByteCount % 2 == 0) ? readByteCount : readByteCount + 1));
        buf.position(0);
        return protocol != null ? protocol.wrap(buf, getNextTns()) : buf;
    }

    @Override
    public ByteBuffer createWriteRequest(List<? extends WriteItem> items) {
        WriteItem item = items.get(0);
        ABPLC5Address writeAddress = (ABPLC5Address) item.getAddressObject();
        // Only the first item is used, which matches optimizeWrite putting every write in its own
        // list.
        if (writeAddress.hasBitMask()) return createBitWriteRequest(item);

        return createNormalWriteRequest(item);
    }

    private ByteBuffer createNormalWriteRequest(WriteItem item) {
        ABPLC5Address writeAddress = (ABPLC5Address) item.getAddressObject();
        int byteSize = writeAddress.getByteSize();

        ByteBuffer encodedAddress = encodeAddress(writeAddress, true);
        ByteBuffer buf = ByteBuffer.allocate(OFFSET_READWRITEADDRESS + encodedAddress.limit() + byteSize);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 0x0F);
        buf.put((byte) 0x00);
        buf.putShort(getNextTns());
        buf.put(WRITE_FUNCTION);
        buf.putShort((short) 0x00);
        // This is the payload length in 16-bit words, so a 4-byte value gives 2.
        buf.putShort((short) (byte) (byteSize / 2));
        buf.put(encodedAddress);
        try {
            byte[] bytes = getDataValue(item);

            // Float values have their two 16-bit words swapped before they go into the frame.
            if (writeAddress.getDataType() == OpcUaDataType.Float)
                ABByteUtilities.swapWords(bytes);

            buf.put(bytes);
        } catch (Exception e) {
            item.setWriteStatus(new StatusCode(StatusCodes.Bad_OutOfRange));
            return null;
        }
        buf.position(0);
        return protocol != null ? protocol.wrap(buf, getNextTns()) : buf;
    }

    private ByteBuffer createBitWriteRequest(WriteItem item) {
        ABPLC5Address writeAddress = (ABPLC5Address) item.getAddressObject();
        // Bit writes return no frame, and set no status, unless the address allows bit writes and
        // the target is a single 2-byte word.
        if (!writeAddress.getAllowBitWrites()) return null;

        int byteSize = writeAddress.getByteSize();
        if (byteSize != 2) return null;

        ByteBuffer encodedAddress = encodeAddress(writeAddress, true);
        // This is 5 header bytes, the address, and two 16-bit mask words.
        ByteBuffer buf = ByteBuffer.allocate(6 + encodedAddress.limit() + byteSize * 2 - 1);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 0x0F);
        buf.put((byte) 0x00);
        buf.putShort(getNextTns());
        buf.put(WRITE_BIT_FUNCTION);
        buf.put(encodedAddress);
        try {
            boolean value = getBooleanDataValue(item);

            short bitMask = (short) (writeAddress.getBitMask() & 0xFFFF);
            // With mask 0x0008, true sends 0xFFFF then 0x0008, and false sends 0xFFF7 then 0x0000.
            // In both cases only the masked bits differ from the all-ones and all-zero words.
            if (value) {
                buf.putShort((short) -1);
                buf.putShort(bitMask); //take as is
            } else {
                buf.putShort((short) ~bitMask);
                buf.putShort((short) 0);
            }
            buf.position(0);
            return protocol != null ? protocol.wrap(buf, getNextTns()) : buf;
        } catch (Exception e1) {
            return null;
        }
    }

    @Override
    public int getMaxBlockSize() {
        // This is also the byte limit optimizeReads uses when splitting blocks.
        return MAX_DATASIZE;
    }

    @Override
    public List<List<? extends ReadItem>> optimizeReads(List<? extends ReadItem> items, Object data) {
        DataValue badAddress = null;

        // Put this into address buckets
        Map<String, List<ReadItem>> map = new HashMap<>();
        for (ReadItem item : items) {
            try {
                String path = item.getAddress().toUpperCase();

                // A bare ST address such as ST9:0 is read as ST9:0.STR. Addresses already ending
                // in .STR or .LEN are left as they are.
                if (path.startsWith("ST") && !path.endsWith(".STR") && !path.endsWith(".LEN"))
                    path = path + ".STR";

                ABPLC5Address address = new ABPLC5Address(path);

                item.setAddressObject(address);

                String file;
                if (!address.getFileDesignator().equals("I") && !address.getFileDesignator().equals("O"))
                    file = String.format("%s%s", address.getFileDesignator(), address.getFileNumber());
                else
                    file = String.format("%s%s", address.getFileDesignator(), address.getElementNumber());

                List<ReadItem> fileList = map.get(file);

                if (fileList == null) {
                    fileList = new ArrayList<>();
                    map.put(file, fileList);
                }
                fileList.add(item);
            } catch (AddressNotFoundException ex) {
                // One Bad_NoMatch DataValue is shared by every unparsable item. Those items get no
                // read request.
                if (badAddress == null)
                    badAddress = new DataValue(StatusCodes.Bad_NoMatch);

                item.setValue(badAddress);
            }
        }

        List<List<? extends ReadItem>> requests = new ArrayList<>();

        for (List<ReadItem> list : map.values()) {
            //dont waste time with the rest if we can't minimize
            if (list.size() == 1) {
                requests.add(list);
                continue;
            }

            // Sorting by the inherited ABAddressComparator makes first-to-last element spans
            // meaningful in the loop below.
            Collections.sort(list, ABAddressComparator);

            // Try to minimize as many as we can..
            int startIdx = 0;
            // The block from startIdx to i grows until its byte span exceeds MAX_DATASIZE. When it
            // does, the block is closed before i and restarted at i. For example, with 2-byte
            // elements at 0, 50 and 120, i=1 spans 102 bytes and is kept. Then i=2 spans 242
            // bytes, which emits [0,50] and starts a new block at 120. Because i is the last
            // index, [120] is emitted too.
            for (int i = 1; i < list.size(); i++) {
                ABPLC5Address firstABAddress = (ABPLC5Address) (list.get(startIdx)).getAddressObject();
                ABPLC5Address lastABAddress = (ABPLC5Address) ((list.get(i))).getAddressObject();
                int readElementCount = lastABAddress.getElementNumber() - firstABAddress.getElementNumber() + 1;
                int readByteCount = firstABAddress.getElementByteSize() * readElementCount;
                if (readByteCount > MAX_DATASIZE) {
                    // This will break it up every X times through the loop, where X is when we have a sublist that we can read accross the whole thing
                    requests.add(list.subList(startIdx, i));
                    startIdx = i;
                }

                if (i == list.size() - 1) {
                    requests.add(list.subList(startIdx, i + 1));
                }
            }
        }

        return requests;
    }

    @Override
    public List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items, Object data) {
        List<List<? extends WriteItem>> requests = new ArrayList<>();

        // Each writable item becomes its own single-item request. Read-only items get
        // Bad_NotWritable and unparsable ones get Bad_NoMatch. Neither of those is sent.
        for (WriteItem item : items) {
            try {
                String path = item.getAddress().toUpperCase();

                if (path.startsWith("ST") && !path.endsWith(".STR") && !path.endsWith(".LEN"))
                    path = path + ".STR";


                ABPLC5Address address = new ABPLC5Address(path);
                item.setAddressObject(address);

                if (address.isReadOnly()) {
                    item.setWriteStatus(new StatusCode(StatusCodes.Bad_NotWritable));
                } else {
                    ArrayList<WriteItem> single = new ArrayList<>(1);
                    single.add(item);
                    requests.add(single);
                }
            } catch (AddressNotFoundException ex) {
                item.setWriteStatus(new StatusCode(StatusCodes.Bad_NoMatch));
            }

        }
        return requests;
    }

    @Override
    public ByteBuffer encodeAddress(ABAddress abAddress, boolean includeSubElement) {
        // A null or invalid address returns null, which createReadRequest and the write builders
        // would then dereference.
        if (abAddress == null || !abAddress.getIsValid()) return null;

        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // The first byte has one set bit for each level field that follows. With 0x0F that is the
        // 0x00 byte, file, element and sub-element; with 0x07 the sub-element is dropped. The same
        // pattern gives 0x03 and 0x01 in the methods below.
        if (includeSubElement)
            buf.put((byte) 0x0F);
        else
            buf.put((byte) 0x07);  //no subElementNumber
        buf.put((byte) 0x00);

        encodeNumber(buf, abAddress.getFileNumber());
        encodeNumber(buf, abAddress.getElementNumber());
        if (includeSubElement) {
            short subElementNumber = abAddress.getSubElementNumber();
            // A sub-element of -1 is sent as 0.
            encodeNumber(buf, (subElementNumber == -1) ? 0 : subElementNumber);
        }
        // The 12 bytes are only capacity. The limit is trimmed to what was written, and callers
        // use limit() as the address length.
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

    /**
     * This encodes a file-only address (flag 0x03, then 0x00 and the file number), which
     * createBrowseRequest uses when given an address.
     */
    public ByteBuffer encodeAddress(short fileNumber) {
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 0x03);
        buf.put((byte) 0x00);

        encodeNumber(buf, fileNumber);
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

    /**
     * This is the address createBrowseRequest sends when called with null: just the flag 0x01 and
     * the 0x00 level, 2 bytes in all.
     */
    public ByteBuffer encodeAddressDataTable() {
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 0x01);
        buf.put((byte) 0x00);
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

}
