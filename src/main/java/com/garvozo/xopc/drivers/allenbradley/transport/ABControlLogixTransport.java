package com.garvozo.xopc.drivers.allenbradley.transport;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABControlLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractABAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixDataType;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixTag;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixTagManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * One CIP connection (or the unconnected path) to a ControlLogix/CompactLogix controller, speaking the Logix object
 * services:
 * <ul>
 *     <li>browse: Get Instance Attribute List (0x55) on the symbol class (0x6B), attributes symbol type, element
 *     size, dimensions and name, from the instance after the last one seen, prefixed by the program's symbol for
 *     program tags; program instances: Get Instance Attribute List without attributes on the program class (0x68);
 *     a program's map id: Get Attribute List of attribute 0x10 on the program instance; a symbol's address (or a
 *     program symbol's map id): Get Attribute List of attribute 3 on the symbol instance;</li>
 *     <li>templates: Get Attributes All (0x01) on the template class (0x6C), replying handle, member count, an unused
 *     word, object definition size in words and structure size; Read Template (0x4C) of the member definitions;</li>
 *     <li>processor status: Get Attribute Single (0x0E) of the mode (attribute 0x0B) and of the edit number
 *     (attribute 0x0C) of the controller status object (0xAC), each two DINTs of which the second is the value;
 *     Get Attributes All on the identity object for the product information;</li>
 *     <li>read: Read Tag Fragmented (0x52) of a whole tag from the byte offset of the first item of a group;</li>
 *     <li>write: Write Tag (0x4D) of one member or element by its symbolic path, Read Modify Write (0x4E) for a bit
 *     of an integer.</li>
 * </ul>
 * The reply of each service is given the shared {@link ABResponseOperation} of its kind and its data is handed out
 * little-endian; read replies lose their type header, so their data starts at the byte the group's offset names.
 */
public class ABControlLogixTransport extends ABCIPTransport {

    // Services
    protected static final byte SERVICE_GET_ATTRIBUTES_ALL = 0x01;
    protected static final byte SERVICE_GET_ATTRIBUTE_LIST = 0x03;
    protected static final byte SERVICE_GET_ATTRIBUTE_SINGLE = 0x0E;
    protected static final byte SERVICE_READ_TAG = 0x4C;
    protected static final byte SERVICE_WRITE_TAG = 0x4D;
    protected static final byte SERVICE_READ_MODIFY_WRITE = 0x4E;
    protected static final byte SERVICE_READ_TAG_FRAGMENTED = 0x52;
    protected static final byte SERVICE_GET_INSTANCE_ATTRIBUTE_LIST = 0x55;
    protected static final int SERVICE_REPLY = 0x80;

    // Classes
    protected static final int IDENTITY_CLASS = 0x01;
    protected static final int SYMBOL_CLASS = 0x6B;
    protected static final int TEMPLATE_CLASS = 0x6C;
    protected static final int PROGRAM_CLASS = KICK_TIMER_CLASS;

    // Attributes
    protected static final short SYMBOL_ATTRIBUTE_NAME = 1;
    protected static final short SYMBOL_ATTRIBUTE_TYPE = 2;
    protected static final short SYMBOL_ATTRIBUTE_ADDRESS = 3;
    protected static final short SYMBOL_ATTRIBUTE_ELEMENT_SIZE = 7;
    protected static final short SYMBOL_ATTRIBUTE_DIMENSIONS = 8;
    protected static final short PROGRAM_ATTRIBUTE_MAP_ID = 0x10;
    protected static final short STATUS_ATTRIBUTE_MODE = 0x0B;
    protected static final short STATUS_ATTRIBUTE_EDIT_NUMBER = 0x0C;

    protected static final byte PATHSEGMENT_TYPE_ELEMENT_8BIT = 0x28;
    protected static final byte PATHSEGMENT_TYPE_ELEMENT_16BIT = 0x29;
    protected static final byte PATHSEGMENT_TYPE_ELEMENT_32BIT = 0x2A;

    // Type code a structure's value starts with in a read reply (followed by the structure handle).
    protected static final int TYPE_STRUCTURE = 0x02A0;

    // Reply bytes one service costs besides its data: reply header, type (and handle), offset table entry.
    private static final int SIZE_READ_REPLY_OVERHEAD = 4 + 4 + 2;
    // Largest span of bytes one read service asks for.
    private static final int SIZE_MAX_READ_SPAN = 400;
    // Request bytes the write services of one request may take.
    private static final int SIZE_MAX_WRITE_REQUEST = 400;

    private volatile ABControlLogixTagManager tagManager;

    public ABControlLogixTransport(ControlLogixDriver driver, IABProtocol protocol, int channel, int slot) {
        super(driver, protocol, channel, slot);
    }

    /// Requests:

    @Override
    public ByteBuffer createBrowseRequest(AbstractABAddress tag, int maxCount) {
        ABControlLogixAddress address = (ABControlLogixAddress) tag;

        // The browse goes on from the instance after the last one seen (the root tag is instance 0).
        int startInstance = (address.getControlLogixTag().getInstanceID() & 0xFFFF) + 1;

        ByteBuffer path = newBuffer(260);
        if (address.getUseSymbolic()) {
            putSymbol(path, address.getAddress());
        }
        encodePathSegment(path, PATHSEGMENT_TYPE_CLASSID, SYMBOL_CLASS);
        encodePathSegment(path, PATHSEGMENT_TYPE_INSTANCEID, startInstance);

        ByteBuffer data = newBuffer(10);
        data.putShort((short) 4);
        data.putShort(SYMBOL_ATTRIBUTE_TYPE);
        data.putShort(SYMBOL_ATTRIBUTE_ELEMENT_SIZE);
        data.putShort(SYMBOL_ATTRIBUTE_DIMENSIONS);
        data.putShort(SYMBOL_ATTRIBUTE_NAME);

        return createServiceRequest(SERVICE_GET_INSTANCE_ATTRIBUTE_LIST, path, data);
    }

    @Override
    public ByteBuffer createGetProgramInstancesRequest(Short fromInstanceID) {
        int startInstance = (fromInstanceID == null ? 0 : fromInstanceID & 0xFFFF) + 1;

        ByteBuffer data = newBuffer(2);
        data.putShort((short) 0);

        return createServiceRequest(SERVICE_GET_INSTANCE_ATTRIBUTE_LIST,
            encodePath(PROGRAM_CLASS, startInstance), data);
    }

    @Override
    public ByteBuffer createGetProgramInstanceAttributes(int instanceID) {
        return createAttributeListRequest(encodePath(PROGRAM_CLASS, instanceID & 0xFFFF), PROGRAM_ATTRIBUTE_MAP_ID);
    }

    @Override
    public ByteBuffer createGetAddressAttributesRequest(AbstractABAddress parentAddress, AbstractABAddress address) {
        ABControlLogixTag tag = ((ABControlLogixAddress) address).getControlLogixTag();

        ByteBuffer path = newBuffer(260);
        if (parentAddress != null) {
            putSymbol(path, ((ABControlLogixAddress) parentAddress).getControlLogixTag().getSymbolicName());
        }
        encodePathSegment(path, PATHSEGMENT_TYPE_CLASSID, SYMBOL_CLASS);
        encodePathSegment(path, PATHSEGMENT_TYPE_INSTANCEID, tag.getInstanceID() & 0xFFFF);

        return createAttributeListRequest(path, SYMBOL_ATTRIBUTE_ADDRESS);
    }

    @Override
    public ByteBuffer createGetTemplateAttributesRequest(int templateID) {
        return createServiceRequest(SERVICE_GET_ATTRIBUTES_ALL, encodePath(TEMPLATE_CLASS, templateID & 0x0FFF), null);
    }

    @Override
    public ByteBuffer createGetTemplateRequest(int templateID, int offset, int templateSize) {
        ByteBuffer data = newBuffer(6);
        data.putInt(offset);
        data.putShort((short) templateSize);

        return createServiceRequest(SERVICE_READ_TAG, encodePath(TEMPLATE_CLASS, templateID & 0x0FFF), data);
    }

    /**
     * @param processorId 0: the processor mode, 1: the edit number, 2: the product information.
     */
    @Override
    public ByteBuffer createGetProcessorStatusRequest(int processorId) {
        switch (processorId) {
            case 0:
                return createAttributeSingleRequest(encodePath(STATUS_CLASS & 0xFF, REGULAR_INSTANCE), STATUS_ATTRIBUTE_MODE);
            case 1:
                return createAttributeSingleRequest(encodePath(STATUS_CLASS & 0xFF, REGULAR_INSTANCE), STATUS_ATTRIBUTE_EDIT_NUMBER);
            default:
                return createServiceRequest(SERVICE_GET_ATTRIBUTES_ALL, encodePath(IDENTITY_CLASS, REGULAR_INSTANCE), null);
        }
    }

    /**
     * Read the bytes of one group: all items belong to one tag; the tag is read from the 4-byte boundary at or before
     * the first item's offset.
     */
    @Override
    public ByteBuffer createReadRequest(List<? extends ReadItem> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        ABControlLogixAddress first = (ABControlLogixAddress) items.get(0).getAddressObject();
        ABControlLogixTag tag = first.getControlLogixTag();

        int offset = alignedOffset(first) - getDataStart(tag);

        ByteBuffer data = newBuffer(6);
        data.putShort((short) getElementCount(tag));
        data.putInt(Math.max(offset, 0));

        return createServiceRequest(SERVICE_READ_TAG_FRAGMENTED, createTagPath(tag), data);
    }

    /**
     * Write one item: a bit of an integer by Read Modify Write of the integer, anything else by Write Tag of the
     * member or element it names.
     */
    @Override
    public ByteBuffer createWriteRequest(List<? extends WriteItem> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }

        WriteItem item = items.get(0);
        ABControlLogixAddress address = (ABControlLogixAddress) item.getAddressObject();
        ABControlLogixDataType memberType = address.getMemberCLDataType();

        try {
            ByteBuffer path = createMemberPath(address);

            if (address.getAddress().length() != address.getAddressNoBit().length()) {
                // A bit of an integer: set or clear it alone.
                int size = memberType.getByteSize();
                long mask = address.getLongBitMask();
                boolean value = TypeUtilities.coerceGeneric(item.getWriteValue().getValue(), Boolean.class);

                ByteBuffer data = newBuffer(2 + size * 2);
                data.putShort((short) size);
                data.put(ABByteUtilities.getValueBytes(value ? mask : 0L, size));
                data.put(ABByteUtilities.getValueBytes(value ? -1L : ~mask, size));

                return createServiceRequest(SERVICE_READ_MODIFY_WRITE, path, data);
            }

            byte[] value = getDataValue(item);
            int typeCode = memberType.getFormatCode() & 0xFF;
            int count = 1;

            if (address.isStringTag() && item.getWriteValue().getValue() instanceof String) {
                // The characters of a string go into its DATA array.
                typeCode = ABControlLogixDataType.FORMATCODE_SINT;
                count = value.length;
            }

            ByteBuffer data = newBuffer(4 + value.length);
            data.putShort((short) typeCode);
            data.putShort((short) count);
            data.put(value);

            return createServiceRequest(SERVICE_WRITE_TAG, path, data);
        } catch (Exception e) {
            item.setWriteStatus(new StatusCode(StatusCodes.Bad_TypeMismatch));
            return null;
        }
    }

    /**
     * Logix controllers offer no list objects through these services: there is no list to create.
     */
    public ByteBuffer createReadListRequest() {
        return null;
    }

    /**
     * Logix controllers offer no list objects through these services: an item of a list is read on its own.
     */
    public ByteBuffer createAddToListRequest(Short listID, ReadItem item) {
        List<ReadItem> items = new ArrayList<>(1);
        items.add(item);
        return createReadRequest(items);
    }

    /**
     * Logix controllers offer no list objects through these services: there is no list to poll.
     */
    public ByteBuffer createPollRequest(Short listID) {
        return null;
    }

    /// Optimizers:

    /**
     * Groups the items by tag, and within a tag into spans of at most {@value #SIZE_MAX_READ_SPAN} bytes; puts as
     * many groups into one request as the reply can hold, numbering the groups of each request from 1.
     *
     * @param data the driver's {@link ABControlLogixTagManager}.
     */
    @Override
    public List<List<? extends ReadItem>> optimizeReads(List<? extends ReadItem> items, Object data) {
        List<List<? extends ReadItem>> requests = new ArrayList<>();
        ABControlLogixTagManager tagManager = (ABControlLogixTagManager) data;
        this.tagManager = tagManager;

        Map<ABControlLogixTag, List<ReadItem>> byTag = new LinkedHashMap<>();

        for (ReadItem item : items) {
            if (tagManager == null) {
                item.setValue(new DataValue(new StatusCode(StatusCodes.Bad_WaitingForInitialData)));
                continue;
            }
            try {
                ABControlLogixAddress address = new ABControlLogixAddress(item.getAddress(), tagManager);
                item.setAddressObject(address);
                byTag.computeIfAbsent(address.getControlLogixTag(), t -> new ArrayList<>()).add(item);
            } catch (AddressNotFoundException e) {
                item.setValue(new DataValue(new StatusCode(StatusCodes.Bad_NoMatch)));
            }
        }

        // Each tag's items, in spans of at most SIZE_MAX_READ_SPAN bytes.
        List<List<ReadItem>> groups = new ArrayList<>();
        for (List<ReadItem> tagItems : byTag.values()) {
            tagItems.sort(Comparator.comparingInt(i -> ((ABControlLogixAddress) i.getAddressObject()).getMemberOffset()));

            List<ReadItem> group = null;
            int spanStart = 0;

            for (ReadItem item : tagItems) {
                ABControlLogixAddress address = (ABControlLogixAddress) item.getAddressObject();
                int end = address.getMemberOffset() + address.getMemberCLDataType().getByteSize();

                if (group == null || end - spanStart > SIZE_MAX_READ_SPAN) {
                    group = new ArrayList<>();
                    groups.add(group);
                    spanStart = alignedOffset(address);
                }
                group.add(item);
            }
        }

        int replyBudget = getMaxBlockSize();
        List<ReadItem> request = new ArrayList<>();
        int requestReplySize = 0;
        int groupNumber = 0;

        for (List<ReadItem> group : groups) {
            // The group's reply: the tag from the group's offset on, as much as fits into a reply.
            int replySize = groupReplySize(group);
            if (!request.isEmpty() && requestReplySize + replySize > replyBudget) {
                requests.add(request);
                request = new ArrayList<>();
                requestReplySize = 0;
                groupNumber = 0;
            }
            numberGroup(group, ++groupNumber);
            request.addAll(group);
            requestReplySize += replySize;
        }

        if (!request.isEmpty()) {
            requests.add(request);
        }

        return requests;
    }

    /**
     * Each writable item is a group of its own; as many as fit go into one request, numbered from 1.
     *
     * @param data the driver's {@link ABControlLogixTagManager}.
     */
    @Override
    public List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items, Object data) {
        List<List<? extends WriteItem>> requests = new ArrayList<>();
        ABControlLogixTagManager tagManager = (ABControlLogixTagManager) data;
        this.tagManager = tagManager;

        List<WriteItem> request = new ArrayList<>();
        int requestSize = 0;

        for (WriteItem item : items) {
            if (tagManager == null) {
                item.setWriteStatus(new StatusCode(StatusCodes.Bad_WaitingForInitialData));
                continue;
            }
            try {
                ABControlLogixAddress address = new ABControlLogixAddress(item.getAddress(), tagManager);
                item.setAddressObject(address);

                if (address.isReadOnly()) {
                    item.setWriteStatus(new StatusCode(StatusCodes.Bad_NotWritable));
                    continue;
                }

                int size = item.getAddress().length() + 32 + address.getMemberCLDataType().getByteSize() * 2;
                if (!request.isEmpty() && requestSize + size > SIZE_MAX_WRITE_REQUEST) {
                    requests.add(request);
                    request = new ArrayList<>();
                    requestSize = 0;
                }
                address.setGroupNumber(request.size() + 1);
                request.add(item);
                requestSize += size;
            } catch (AddressNotFoundException e) {
                item.setWriteStatus(new StatusCode(StatusCodes.Bad_NoMatch));
            }
        }

        if (!request.isEmpty()) {
            requests.add(request);
        }

        return requests;
    }

    /// Reply handling:

    /**
     * Gives each reply the operation of its service; read replies lose their type header.
     */
    @Override
    public List<ABResponseData> handleReply(ByteBuffer packet) {
        List<ABResponseData> replies = super.handleReply(packet);
        List<ABResponseData> result = new ArrayList<>(replies.size());

        for (ABResponseData reply : replies) {
            if (reply.getBuf() != null) {
                // CIP data is little-endian
                reply.getBuf().order(ByteOrder.LITTLE_ENDIAN);
            }
            ABResponseOperation operation = reply.getOperation();

            if (operation == null || isSharedOperation(operation)) {
                result.add(reply);
                continue;
            }

            int service = operation.getCode() & 0xFF;

            switch (service) {
                case SERVICE_GET_ATTRIBUTES_ALL | SERVICE_REPLY:
                    reply.setOperation(ABResponseOperation.GET_TEMPLATEATTRIBUTES);
                    break;
                case SERVICE_GET_ATTRIBUTE_LIST | SERVICE_REPLY:
                case SERVICE_GET_ATTRIBUTE_SINGLE | SERVICE_REPLY:
                    reply.setOperation(ABResponseOperation.GET_ATTRIBUTES);
                    break;
                case SERVICE_GET_INSTANCE_ATTRIBUTE_LIST | SERVICE_REPLY:
                    reply.setOperation(ABResponseOperation.BROWSE);
                    break;
                case SERVICE_READ_TAG | SERVICE_REPLY:
                    reply.setOperation(ABResponseOperation.READ);
                    break;
                case SERVICE_READ_TAG_FRAGMENTED | SERVICE_REPLY:
                    reply = new ABResponseData(reply.getStatus(), ABResponseOperation.READ, reply.getPartialResponse(),
                        withoutTypeHeader(reply.getBuf()));
                    break;
                case SERVICE_WRITE_TAG | SERVICE_REPLY:
                case SERVICE_READ_MODIFY_WRITE | SERVICE_REPLY:
                    reply.setOperation(ABResponseOperation.WRITE);
                    break;
                default:
                    break;
            }

            result.add(reply);
        }

        return result;
    }

    /// Data conversion:

    @Override
    public DataValue getDataValue(ByteBuffer dataBuffer, int offset, ReadItem item) {
        ABControlLogixAddress address = (ABControlLogixAddress) item.getAddressObject();

        byte[] bytes = new byte[dataBuffer.limit()];
        dataBuffer.position(0);
        dataBuffer.get(bytes);

        Variant value = address.getMemberCLDataType().getDataValue(bytes, offset);
        if (value == null) {
            return new DataValue(new StatusCode(StatusCodes.Bad_OutOfRange));
        }
        if (address.hasBitMask()) {
            value = ABByteUtilities.applyMask(value, address.getLongBitMask());
        }
        return new DataValue(value);
    }

    @Override
    public byte[] getDataValue(WriteItem item) throws Exception {
        ABControlLogixAddress address = (ABControlLogixAddress) item.getAddressObject();
        Object value = item.getWriteValue().getValue();

        if (address.isStringTag() && value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.ISO_8859_1);
        }

        ABControlLogixDataType memberType = address.getMemberCLDataType();
        if (memberType.hasBitMask()) {
            // A BOOL is written whole.
            boolean b = TypeUtilities.coerceGeneric(value, Boolean.class);
            return new byte[]{(byte) (b ? 1 : 0)};
        }

        byte[] bytes = memberType.getDataValue(item.getWriteValue());
        if (bytes == null) {
            throw new Exception(String.format("Cannot write a value to %s.", item.getAddress()));
        }
        return bytes;
    }

    /// Helpers:

    private static boolean isSharedOperation(ABResponseOperation operation) {
        return operation == ABResponseOperation.UNKNOWN
            || operation == ABResponseOperation.CONNECT
            || operation == ABResponseOperation.DISCONNECT
            || operation == ABResponseOperation.BROWSE
            || operation == ABResponseOperation.GET_ATTRIBUTES
            || operation == ABResponseOperation.GET_TEMPLATEATTRIBUTES
            || operation == ABResponseOperation.GET_TEMPLATE
            || operation == ABResponseOperation.READ
            || operation == ABResponseOperation.WRITE;
    }

    private static ByteBuffer withoutTypeHeader(ByteBuffer buf) {
        if (buf == null) {
            return null;
        }
        byte[] bytes = new byte[buf.limit()];
        buf.position(0);
        buf.get(bytes);

        int header = 0;
        if (bytes.length >= 2) {
            int type = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
            header = (type == TYPE_STRUCTURE && bytes.length >= 4) ? 4 : 2;
        }

        ByteBuffer data = ByteBuffer.allocate(bytes.length - header);
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.put(bytes, header, bytes.length - header);
        data.position(0);
        return data;
    }

    private static void numberGroup(List<ReadItem> group, int groupNumber) {
        for (ReadItem item : group) {
            ((ABControlLogixAddress) item.getAddressObject()).setGroupNumber(groupNumber);
        }
    }

    private int groupReplySize(List<ReadItem> group) {
        ABControlLogixAddress first = (ABControlLogixAddress) group.get(0).getAddressObject();
        int offset = alignedOffset(first) - getDataStart(first.getControlLogixTag());
        return SIZE_READ_REPLY_OVERHEAD + Math.max(getDataSize(first.getControlLogixTag()) - offset, 0);
    }

    /**
     * @return the item's offset, moved back to the 4-byte boundary the read request's data is aligned on.
     */
    private static int alignedOffset(ABControlLogixAddress address) {
        int offset = address.getMemberOffset();
        return offset - Math.max(offset % 4, 0);
    }

    /**
     * @return the offset of a tag's first data byte, as the addresses of its items count it.
     */
    private int getDataStart(ABControlLogixTag tag) {
        int start = tag.getTagOffset();
        ABControlLogixTagManager tagManager = this.tagManager;
        if (tagManager != null && tagManager.isL7xOrLxxERSeries()
            && (tag.isArray() || tag.getControlLogixDataType().isBoolArray())
            && (tag.getArrayDimension2() == 0 || tag.getArrayDimension3() > 0)) {
            start += 4;
        }
        return start;
    }

    private static int getElementCount(ABControlLogixTag tag) {
        if (!tag.isArray()) {
            return 1;
        }
        return tag.getArrayDimension1()
            * Math.max(tag.getArrayDimension2(), 1)
            * Math.max(tag.getArrayDimension3(), 1);
    }

    private static int getDataSize(ABControlLogixTag tag) {
        return tag.getDataType().getByteSize() * getElementCount(tag);
    }

    /**
     * @return the symbolic path of a tag: the program's symbol first for a program tag.
     */
    private ByteBuffer createTagPath(ABControlLogixTag tag) {
        ByteBuffer path = newBuffer(512);
        ABControlLogixTag parent = tag.getParent();
        if (parent != null && parent.getDataType().isBrowseable()) {
            putSymbol(path, parent.getSymbolicName());
        }
        putSymbol(path, tag.getSymbolicName());
        return path;
    }

    /**
     * @return the symbolic path of the member or element an address names, without a bit number.
     */
    private ByteBuffer createMemberPath(ABControlLogixAddress address) {
        ABControlLogixTag tag = address.getControlLogixTag();
        ByteBuffer path = createTagPath(tag);

        if (tag.isArray() && address.hasArrayIndex()) {
            putElement(path, address.getArrayIndex1());
            if (tag.getArrayDimension2() > 0) {
                putElement(path, Math.max(address.getArrayIndex2(), 0));
            }
            if (tag.getArrayDimension3() > 0) {
                putElement(path, Math.max(address.getArrayIndex3(), 0));
            }
        }

        String memberPath = address.getMemberPath();
        if (memberPath != null && !memberPath.isEmpty()) {
            for (String member : tagManager.removeAllArrayFolders(memberPath).split("\\.")) {
                int bracket = member.indexOf('[');
                if (bracket > 0 && member.endsWith("]")) {
                    putSymbol(path, member.substring(0, bracket));
                    for (String index : member.substring(bracket + 1, member.length() - 1).split(",")) {
                        putElement(path, Integer.parseInt(index.trim()));
                    }
                } else {
                    putSymbol(path, member);
                }
            }
        }

        return path;
    }

    private void putSymbol(ByteBuffer path, String symbol) {
        encodePathSymbolicName(path, PATHSEGMENT_TYPE_SYMBOLICID, symbol);
    }

    private static void putElement(ByteBuffer path, int index) {
        if (index <= 0xFF) {
            path.put(PATHSEGMENT_TYPE_ELEMENT_8BIT);
            path.put((byte) index);
        } else if (index <= 0xFFFF) {
            path.put(PATHSEGMENT_TYPE_ELEMENT_16BIT);
            path.put((byte) 0);
            path.putShort((short) index);
        } else {
            path.put(PATHSEGMENT_TYPE_ELEMENT_32BIT);
            path.put((byte) 0);
            path.putInt(index);
        }
    }

    private ByteBuffer createAttributeListRequest(ByteBuffer path, short attribute) {
        ByteBuffer data = newBuffer(4);
        data.putShort((short) 1);
        data.putShort(attribute);
        return createServiceRequest(SERVICE_GET_ATTRIBUTE_LIST, path, data);
    }

    private ByteBuffer createAttributeSingleRequest(ByteBuffer path, short attribute) {
        int length = path.position() > 0 ? path.position() : path.limit();
        ByteBuffer withAttribute = newBuffer(length + 4);
        withAttribute.put(path.array(), path.arrayOffset(), length);
        encodePathSegment(withAttribute, (byte) 0x30, attribute);
        return createServiceRequest(SERVICE_GET_ATTRIBUTE_SINGLE, withAttribute, null);
    }

    /**
     * A CIP request: service, path size in words, path, data. The path buffer holds its segments up to its position,
     * or up to its limit when its position is 0.
     */
    private static ByteBuffer createServiceRequest(byte service, ByteBuffer path, ByteBuffer data) {
        int pathLength = path.position() > 0 ? path.position() : path.limit();
        int dataLength = data != null ? data.position() : 0;

        ByteBuffer buf = newBuffer(2 + pathLength + dataLength);
        buf.put(service);
        buf.put((byte) (pathLength / 2));
        buf.put(path.array(), path.arrayOffset(), pathLength);
        if (data != null) {
            buf.put(data.array(), data.arrayOffset(), dataLength);
        }

        buf.flip();
        return buf;
    }

    private static ByteBuffer newBuffer(int size) {
        ByteBuffer buf = ByteBuffer.allocate(size);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf;
    }
}
