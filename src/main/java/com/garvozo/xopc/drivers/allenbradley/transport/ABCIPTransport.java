/*
 * Builds and parses CIP messages for an Allen-Bradley transport, and leaves tag-level request
 * encoding and item optimization to subclasses. Outgoing service requests are wrapped in one of
 * two ways and then handed to the IABProtocol for framing. One way is a single Unconnected Send
 * routed through the Connection Manager. The other is a Multiple Service packet addressed with the
 * O->T connection ID that a Forward Open obtained. handleReply unwraps incoming frames, splits
 * Multiple Service replies into per-service ABResponseData, and records connection IDs from
 * Forward Open and Forward Close replies. Connection state and the outstanding transaction number
 * are shared across threads, guarded by tnsLock and connectionIDLock, which are taken in that
 * order wherever both are held.
 */
package com.garvozo.xopc.drivers.allenbradley.transport;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.allenbradley.AbstractNodeDriver;
import com.garvozo.xopc.drivers.allenbradley.address.AbstractABAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.ABCIPConnectionSNManager;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * Subclasses supply browse, read, write and attribute requests plus value conversion. This base
 * class supplies framing, connection setup and teardown, transaction tracking and reply splitting.
 */
public abstract class ABCIPTransport implements ITransport {
    // OFFSETS
    // Request Offsets
    protected static final int REQ_OFFSET_SERVICECODE = 0;
    /**
     * Request layout: a service code byte, then the path size in 16-bit words, then the path
     * itself.
     */
    protected static final int REQ_OFFSET_REQUESTPATHSIZE = 1;
    protected static final int REQ_OFFSET_REQUESTPATH = 2;

    // Response Offsets
    protected static final int RSP_OFFSET_SERVICECODE = 0;
    /**
     * Reply layout as read by handleReply and handleSubReply: the reply service code (request code
     * | 0x80), a reserved byte, the general status, the additional-status size in words, then data
     * from offset 4.
     */
    protected static final int RSP_OFFSET_RESERVED1 = 1;
    protected static final int RSP_OFFSET_GENERALSTATUS = 2;
    protected static final int RSP_OFFSET_ADDITIONALSTATUSSIZE = 3;
    protected static final int RSP_OFFSET_DATA = 4;

    /**
     * Vendor ID and vendor serial number are written into every Forward Open and Forward Close,
     * next to the connection serial number.
     */
    protected static final short VENDOR_ID = 0x455;
    protected static final int VENDOR_SN = 7;

    /**
     * Logical segment type bytes. encodePathSegment ORs in a PATHSEGMENT_SIZE_ flag for wider IDs,
     * so 0x20 | 0x01 = 0x21 marks a 16-bit class ID.
     */
    protected static final byte PATHSEGMENT_TYPE_CLASSID = 0x20;
    protected static final byte PATHSEGMENT_TYPE_INSTANCEID = 0x24;
    protected static final byte PATHSEGMENT_TYPE_MEMBERID = 0x28;
    /**
     * Symbolic segment marker used by encodePathSymbolicName, followed by a length byte and the
     * name's bytes.
     */
    protected static final byte PATHSEGMENT_TYPE_SYMBOLICID = (byte)0x91;
    protected static final byte PATHSEGMENT_SIZE_16BIT = 0x01;
    protected static final byte PATHSEGMENT_SIZE_32BIT = 0x02;

    /**
     * In a Multiple Service reply, the 16-bit service count follows the 4-byte reply header, and
     * the table of 16-bit offsets begins right after it at offset 6.
     */
    protected static final int RSP_OFFSET_SERVICECOUNT = 4;
    protected static final int RSP_OFFSET_SERVICEOFFSETTABLE = 6;

    // Class IDs
    protected static final byte CONNECTION_MANAGER_CLASS = 0x06;
    protected static final byte CONNECTION_MANAGER_INSTANCE = 0x01;
    protected static final byte KICK_TIMER_CLASS = 0x68;
    protected static final byte MESSAGE_ROUTER_CLASS = 0x02;
    protected static final byte READ_CLASS = 0x72;  // Other application object (outside of ODVA's)
    protected static final byte STATUS_CLASS = (byte)0xAC;  // More Other application object
    // Class Instance IDs
    protected static final byte REGULAR_INSTANCE = 0x01;
    protected static final byte LOGIX_INSTANCE = 0x02;
    protected static final byte DHPLUS_INSTANCE = (byte)0xA6;
    // Service Codes
    protected static final byte SERVICECODE_UNCONNECTEDSEND = 0x52;
    protected static final byte SERVICECODE_MULTIPLESERVICE = 0x0A;
    // Service Response Codes
    protected static final byte SERVICERESPONSECODE_UNCONNECTEDSEND = (byte)(SERVICECODE_UNCONNECTEDSEND | 0x80);
    protected static final byte SERVICERESPONSECODE_MULTIPLESERVICE = (byte)(SERVICECODE_MULTIPLESERVICE | 0x80);

    // Response Status (deviates from the protocol by 0x00 and 0x06 representing success and partial response. )
    protected static final byte STATUS_SUCCESS = 0x00;
    /**
     * Status 0x06 is treated as success with more data to come. handleReply and handleSubReply
     * pass it on as the partialResponse flag rather than as an error.
     */
    protected static final byte STATUS_PARTIALRESPONSE = 0x06;

    // Sizes
    protected static final int SIZE_MAX_PACKET_SIZE = 500;

    protected static final int SIZE_MULTI_REQ_CIP_RESPONSE_HEADER = 8;   // size header of the Multi Reply
    protected static final int SIZE_MULTI_REQ_RESPONSE_HEADER = 6;
    protected static final int SIZE_MULTI_REQ_CIP_REQUEST_HEADER = 12;
    protected static final int SIZE_MULTI_REQ_REQUEST_HEADER = 16;
    protected static final int SIZE_REQUEST_HEADER = SIZE_MULTI_REQ_CIP_REQUEST_HEADER;
    protected static final int SIZE_SERVICE_REQUEST_OVERHEAD = 18;
    protected static final int SIZE_RESPONSE_HEADER = 6;
    protected static final int SIZE_SERVICE_RESPONSE_OVERHEAD = 4 + SIZE_RESPONSE_HEADER;
    protected static final int SIZE_WRITE_SERVICE_REQUEST_OVERHEAD = 16;

    private Logger log = Logger.getLogger(getClass());

    /**
     * Starts at 500 and is reduced in the constructor by the protocol's maximum header size.
     * getMaxBlockSize subtracts further CIP overhead from what remains.
     */
    protected int maxPacketByteSize = 500;
    protected AbstractNodeDriver driver;

    /**
     * Frames and unframes every message, and reads and writes the transaction number and address
     * inside frames.
     */
    protected IABProtocol protocol = null;

    // Connection Path information
    protected int channel;
    protected int slot;
    /**
     * Route to the target device as raw bytes. decodeConnectionPath builds it once, and it is
     * appended to Unconnected Send and Forward Open requests.
     */
    protected byte[] connectionPath;

    private final Object connectionIDLock = new Object();
    /**
     * Integer.MIN_VALUE marks "no connection" for both IDs. isConnected and updateTransaction test
     * the T->O ID against it.
     */
    private volatile int otConnectionID;
    private volatile int toConnectionID;
    /**
     * -1 means no serial number is held. createForwardOpenRequest sets it; a Forward Close reply
     * or resetConnection clears it.
     */
    private volatile short connectionSN;

    private final Object tnsLock = new Object();
    /**
     * Zero means no transaction is outstanding. setTns keeps busy in step with it, and handleReply
     * returns it to zero after every reply.
     */
    protected volatile short tns;    // The Transaction (TNS) Number to use for the next message

    /**
     * Millisecond timestamp of the latest reply, or -1 before any. isConnected treats the link as
     * alive only within connectionTimeoutmS of it.
     */
    private volatile long lastCommunication;
    protected volatile long connectionTimeoutmS;
    /**
     * Millisecond timestamp at which a Forward Open was marked pending, or -1. While it lies
     * within forwardOpenTimeoutMs of now, the transport reports busy and resetConnection does
     * nothing.
     */
    private volatile long forwardOpenPending;
    private volatile long forwardOpenTimeoutMs;

    private volatile boolean busy;

    /**
     * Count of timeouts since the last reply, capped at 3 by notifyTimeout. Once it reaches 3,
     * isConnected reports the connection as lost.
     */
    private volatile int timeoutCount;

    protected static final byte FWDOPEN_SERVICECODE = 0x54;
    protected static final byte FWDOPEN_SERVICERESPONSECODE = (byte)(FWDOPEN_SERVICECODE | 0x80);
    private static final byte FWDOPEN_DEFAULT_TIMEOUTTICK = 0x06;
    private static final byte FWDOPEN_DEFAULT_TIMEOUT = -102;
    private static final byte FWDOPEN_DEFAULT_TIMEOUTMULTIPLIER = 0x02;
    /**
     * Requested packet interval written for both directions. The constructor divides it by 1000 to
     * derive its millisecond timeout.
     */
    private static final int  FWDOPEN_DEFAULT_RPI = 2000000;
    /**
     * 0x4200 | 500 gives 0x43F4: the flag bits 0x4200 combined with the connection size 500 in the
     * low bits.
     */
    private static final short FWDOPEN_DEFAULT_NETCONNECTION_PARAMS = 0x4200 | 500;
    private static final byte FWDOPEN_TRANSPORTTRIGGER = (byte)0xa3;

    /**
     * The protocol must be non-null here, because its header size is read at once. The driver must
     * already be set, because decodeConnectionPath reads its path.
     */
    public ABCIPTransport(AbstractNodeDriver driver, IABProtocol protocol, int channel, int slot) {
        this.driver = driver;
        this.protocol = protocol;
        this.channel = channel;
        this.slot = slot;

        this.connectionSN = -1;
        this.otConnectionID = Integer.MIN_VALUE;
        this.toConnectionID = Integer.MIN_VALUE;
        this.tns = 0;
        this.maxPacketByteSize -= this.protocol.getMaxHeaderByteSize();
        this.lastCommunication = -1;
        // With the default interval: 2^4 * (2000000 / 1000) - 2000 = 16 * 2000 - 2000 = 30000 ms
        // without a reply before isConnected turns false.
        this.connectionTimeoutmS = (long) (Math.pow(2, 4) * (FWDOPEN_DEFAULT_RPI / 1000)) - 2000;
        this.forwardOpenPending = -1;
        this.forwardOpenTimeoutMs = 5000;   // A fixed 5 seconds.

        decodeConnectionPath();
    }

    protected short getConnectionSN() {
        return this.connectionSN;
    }

    /**
     * Identifier the target returned for originator-to-target traffic. It is written as the
     * address of each connected request.
     */
    public int getOTConnectionID() {
        synchronized (connectionIDLock) {
            return this.otConnectionID;
        }
    }

    protected void setOTConnectionID(int otConnectionID) {
        synchronized (connectionIDLock) {
            this.otConnectionID = otConnectionID;
        }
    }

    public int getTOConnectionID() {
        synchronized (connectionIDLock) {
            return this.toConnectionID;
        }
    }

    protected void setTOConnectionID(int toConnectionID) {
        synchronized (connectionIDLock) {
            this.toConnectionID = toConnectionID;
        }
    }

    /**
     * Replaces the stored T->O ID with a fresh random int seeded from the current time and returns
     * it for the Forward Open request. A successful Forward Open reply then overwrites it with the
     * target's value.
     */
    protected int getNewTOConnectionID() {
        synchronized (connectionIDLock) {
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            this.toConnectionID = random.nextInt();
            return this.toConnectionID;
        }
    }

    protected long getLastCommunication() {
        return this.lastCommunication;
    }

    protected void setLastCommunication() {
        this.lastCommunication = System.currentTimeMillis();
    }

    /**
     * After setForwardOpenPending(t), with t a millisecond time, this returns true until t + 5000.
     * Values of 0 or below, such as the -1 set when a Forward Open reply arrives, never count as
     * pending.
     */
    public boolean isConnectionPending() {
        boolean pending = (forwardOpenPending > 0) && ((forwardOpenPending + forwardOpenTimeoutMs) > System.currentTimeMillis());
        return pending;
    }

    public void setForwardOpenPending(long value) {
        this.forwardOpenPending = value;
        if (log.isTraceEnabled()) {
            log.trace(String.format("ForwardOpenPending set to %s", value));
        }
    }

    /**
     * True while a transaction number is outstanding, or while a Forward Open is still awaiting
     * its reply within its 5-second window.
     */
    public boolean isBusy() {
        return busy || isConnectionPending();
    }

    public short getTns() {
        synchronized (tnsLock) {
            return this.tns;
        }
    }

    /**
     * Any nonzero TNS marks the transport busy and 0 clears it. This is how handleReply,
     * resetTransaction and resetConnection release it.
     */
    public void setTns(short value) {
        synchronized (tnsLock) {
            this.tns = value;
            this.busy = (tns != 0);
        }
    }

    /**
     * Ignored while a Forward Open is pending, so that its reply can still set the IDs. Otherwise
     * it clears the IDs, serial number and last-communication time, which makes isConnected false,
     * and frees the transaction number. Locks are taken tnsLock first, the same order handleReply
     * uses.
     */
    public void resetConnection() {
        if (!isConnectionPending()) {
            synchronized (tnsLock) {
                synchronized (connectionIDLock) {
                    this.toConnectionID = Integer.MIN_VALUE;
                    this.otConnectionID = Integer.MIN_VALUE;
                }
                this.connectionSN = -1;
                this.lastCommunication = -1;
                setTns((short) 0);
            }
        }
    }

    /**
     * Frees the transaction only if it is still the current one, so a stale transaction number
     * leaves a newer one untouched.
     */
    @Override
    public void resetTransaction(int transaction) {
        // TODO: timing issue with TNS, make it a class that contains a timestamp of creation.
        if (transaction == getTns()) {
            setTns((short) 0);
        }
    }

    /**
     * Called on every reply, so three timeouts must happen with no reply in between to trip
     * checkTimeout.
     */
    protected void resetTimeout() {
        timeoutCount = 0;
    }

    @Override
    public boolean checkTimeout() {
        return timeoutCount >= 3;
    }

    @Override
    public int getTimeoutCount() {
        return timeoutCount;
    }

    /**
     * Each call counts one timeout, saturating at 3, and returns true once three have been counted
     * since the last reply.
     */
    @Override
    public boolean notifyTimeout(int transaction) {
        if (timeoutCount < 3) {
            timeoutCount++;
        }
        return checkTimeout();
    }

    /**
     * Payload space left in one packet: maxPacketByteSize minus 12 bytes of Multiple Service
     * header and 18 bytes of per-service overhead. If the protocol header size were 24, this gives
     * 500 - 24 - 12 - 18 = 446 bytes.
     */
    @Override
    public int getMaxBlockSize(){
        return (this.maxPacketByteSize - SIZE_MULTI_REQ_CIP_REQUEST_HEADER - SIZE_SERVICE_REQUEST_OVERHEAD);
    }

    @Override
    abstract public ByteBuffer createBrowseRequest(AbstractABAddress tag, int maxCount);

    @Override
    public abstract ByteBuffer createGetAddressAttributesRequest(AbstractABAddress startAddress, AbstractABAddress endAddress);
    @Override
    abstract public ByteBuffer createReadRequest(List<? extends ReadItem> items);
    @Override
    abstract public ByteBuffer createWriteRequest(List<? extends WriteItem> items);
    @Override
    abstract public DataValue getDataValue(ByteBuffer data, int offset, ReadItem item);
    @Override
    abstract public byte[] getDataValue(WriteItem item) throws Exception;
    @Override
    abstract public List<List<? extends ReadItem>> optimizeReads(List<? extends ReadItem> items, Object context);
    @Override
    abstract public List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items, Object context);

    /**
     * Connect and disconnect requests come entirely from the protocol and carry the current TNS.
     * Each returns null when no protocol is set.
     */
    @Override
    public ByteBuffer createConnectRequest() {
        return protocol != null ? protocol.createConnect(getTns()) : null;
    }

    @Override
    public ByteBuffer createDisconnectRequest() {
        return protocol != null ? protocol.createDisconnect(getTns()) : null;
    }

    /**
     * Connected only if a reply has been seen within the last connectionTimeoutmS (30000 ms by
     * default), a T->O ID is held, and fewer than 3 timeouts are counted.
     */
    @Override
    public boolean isConnected() {
        long lastComm = getLastCommunication();
        long currentMS = System.currentTimeMillis();

        boolean connected = (lastComm > 0) && ((lastComm + connectionTimeoutmS) > currentMS)
                            && (getTOConnectionID() != Integer.MIN_VALUE)
                            && !checkTimeout();

        return connected;
    }

    /**
     * Produces at most one wrapped buffer per call. A null list clears the T->O ID unless a
     * Forward Open is pending, which makes isConnected false, and returns an empty list. Otherwise
     * all requests go either into one Multiple Service packet on the connection or into one
     * Unconnected Send.
     */
    @Override
    public List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection) {
        List<ByteBuffer> result = new ArrayList<>();
        if (requests == null) {
            if (!isConnectionPending()) {
                setTOConnectionID(Integer.MIN_VALUE);
            }
        }
        else {
            if (useConnection) {
                result.add(wrapConnectedRequests(requests));
            } else {
                result.add(wrapUnconnectedRequests(requests));
            }
        }
        return result;
    }

    /**
     * Wraps exactly one request in an Unconnected Send to the Connection Manager, routed to the
     * target by connectionPath. Any other list size yields null. The 100 spare bytes hold the
     * header fields, padding and route path.
     */
    private ByteBuffer wrapUnconnectedRequests(List<ByteBuffer> requests) {
        if (requests.size() == 1) {
            ByteBuffer request = requests.get(0);

            int requestSize = request.limit();
            ByteBuffer dataBuf = ByteBuffer.allocate(requestSize + 100);
            dataBuf.order(ByteOrder.LITTLE_ENDIAN);

            // Unconnected Send service code
            dataBuf.put(SERVICECODE_UNCONNECTEDSEND);

            // Path to the Connection Manager class and instance
            ByteBuffer path = this.encodePath(CONNECTION_MANAGER_CLASS, CONNECTION_MANAGER_INSTANCE);
            // The path length is sent in 16-bit words. encodePath(0x06, 0x01) is 4 bytes, so this
            // writes 2.
            dataBuf.put((byte)(path.limit() / 2));
            dataBuf.put(path);

            // Message Timeout
            dataBuf.put(FWDCLOSE_DEFAULT_TIMEOUTTICK); // Timeout tick
            dataBuf.put(FWDCLOSE_DEFAULT_TIMEOUT); // Time ticks

            // Number of bytes of request length used below
            dataBuf.putShort((short)requestSize);

            // Put requests into data buffer
            dataBuf.put(request);
            // The embedded length counts only the request bytes, but the message must stay word
            // aligned. An odd-length request, such as 7 bytes, is followed by one zero byte.
            if ((requestSize % 2) != 0) {
                dataBuf.put((byte)0);   // Pad byte
            }

            // Route path to the target device
            dataBuf.put((byte)(connectionPath.length / 2));
            // Reserved byte after the route path size, which counts words. The default two-byte
            // channel/slot path gives a size of 1.
            dataBuf.put((byte)0);
            dataBuf.put(connectionPath);

            // Trims the buffer to the bytes written, so protocol.wrap frames only those, using the
            // current TNS.
            dataBuf.limit(dataBuf.position());
            dataBuf.position(0);

            return protocol.wrap(dataBuf, getTns());
        } else {
            return null;
        }
    }

    /**
     * Packs all requests into one Multiple Service request to the Message Router and frames it
     * with the O->T connection ID as the address, so it travels over the connection set up by
     * Forward Open.
     */
    private ByteBuffer wrapConnectedRequests(List<ByteBuffer> requests) {
        if (requests == null) {
            log.error("Requests is null in ABCIPTransport.");
            return null;
        }

        // The connection ID is written little-endian into its own 4-byte buffer, which
        // protocol.wrap receives separately.
        ByteBuffer addressBuf = ByteBuffer.allocate(4);
        addressBuf.order(ByteOrder.LITTLE_ENDIAN);
        addressBuf.putInt(getOTConnectionID());
        addressBuf.position(0);

        int requestCount = requests.size();

        int totalRequestSize = 0;
        for (ByteBuffer req: requests) {
            if (req == null) {
                log.error("req is null in ABCIPTransport.");
                continue;
            }
            totalRequestSize += req.limit();
        }

        // Room for all request bytes, a 2-byte offset per request, and up to 100 bytes of header.
        ByteBuffer dataBuf = ByteBuffer.allocate(totalRequestSize + (requestCount * 2) + 100);
        dataBuf.order(ByteOrder.LITTLE_ENDIAN);
        dataBuf.put(SERVICECODE_MULTIPLESERVICE);

        ByteBuffer path = this.encodePath(MESSAGE_ROUTER_CLASS, REGULAR_INSTANCE);
        dataBuf.put((byte)(path.limit() / 2));  // Path size in words
        dataBuf.put(path);

        dataBuf.putShort((short)requestCount);

        // Calculate the 1st Offset (which is header size which is 2 (for request count) + (2 bytes for each request offset in the multiservice request)
        int requestOffset = (requests.size() * 2) + 2;
        // Offsets count from the start of the count field. With two requests of 10 and 6 bytes,
        // the first starts after 2 + 2 * 2 = 6 bytes and the second at 6 + 10 = 16. All offsets
        // precede the bodies, so this loop must run before the copy loop.
        for (ByteBuffer request : requests) {
            dataBuf.putShort((short)requestOffset);
            requestOffset += request.limit();
        }

        for (ByteBuffer request : requests) {
            dataBuf.put(request);
        }

        dataBuf.limit(dataBuf.position());
        dataBuf.position(0);

        return protocol.wrap(addressBuf, dataBuf, getTns());
    }

    // TODO: externalize this?
    // Class (0x20) 0x02 | Instance (0x24) 0x01 | Connection Point (0x2C) 0x01
    private static final byte[] FWDOPEN_CL_EPATH = new byte[] {0x20, 0x02, 0x24, 0x01, 0x2C, 0x01};
    /**
     * Builds a Forward Open to the Connection Manager. The O->T ID is sent as 0 and the T->O ID as
     * a fresh random value; handleReply later stores the IDs returned in the reply. A new
     * connection serial number is taken from ABCIPConnectionSNManager and kept in connectionSN.
     * The request is framed with TNS 0 rather than the current transaction.
     */
    @Override
    public ByteBuffer createForwardOpenRequest() {
        ByteBuffer buf = ByteBuffer.allocate(100);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Forward Open service code
        buf.put(FWDOPEN_SERVICECODE);

        // Path to the Connection Manager class and instance
        // Segment type = Class (0x20) + 8 bit classID followed by Instance (0x24) + 8 bit instanceID
        ByteBuffer path = ByteBuffer.allocate(4);
        path.order(ByteOrder.LITTLE_ENDIAN);
        path.put((byte)PATHSEGMENT_TYPE_CLASSID); // Segment Type = Class
        path.put((byte)CONNECTION_MANAGER_CLASS);
        path.put((byte)PATHSEGMENT_TYPE_INSTANCEID); // Segment Type = Instance
        path.put((byte)CONNECTION_MANAGER_INSTANCE);
        path.position(0);
        // Writes 2, because the hand-built path 20 06 24 01 is two words.
        buf.put((byte)(path.limit() / 2));
        buf.put(path);

        // Message Timeout
        buf.put(FWDOPEN_DEFAULT_TIMEOUTTICK); // Timeout tick
        buf.put(FWDOPEN_DEFAULT_TIMEOUT); // Time ticks

        // O->T connection ID
        buf.putInt(0);
        // T->O connection ID
        buf.putInt(getNewTOConnectionID());

        connectionSN = ABCIPConnectionSNManager.getNextConnectionSN(this.driver);
        buf.putShort(connectionSN);

        // VendorID
        buf.putShort(VENDOR_ID);

        // Vendor Serial Number
        buf.putInt(VENDOR_SN);

        // Timeout Multiplier
        buf.put(FWDOPEN_DEFAULT_TIMEOUTMULTIPLIER);

        // Reserved
        buf.put((byte)0);
        buf.put((byte)0);
        buf.put((byte)0);

        // Input is O->T RPI
        buf.putInt(FWDOPEN_DEFAULT_RPI);
        // Input Parameter definition
        buf.putShort(FWDOPEN_DEFAULT_NETCONNECTION_PARAMS);

        // Output is T->O RPI
        buf.putInt(FWDOPEN_DEFAULT_RPI);
        // Output Parameter definition
        buf.putShort(FWDOPEN_DEFAULT_NETCONNECTION_PARAMS);

        // Transport Trigger
        buf.put(FWDOPEN_TRANSPORTTRIGGER);

        // Forward Open Connection Path
        buf.put((byte) ((connectionPath.length + FWDOPEN_CL_EPATH.length) / 2));
        // The connection path is the route to the target plus the fixed class 2, instance 1 and
        // connection point 1 segments. With the default 2-byte route, the size is (2 + 6) / 2 = 4
        // words.
        buf.put(connectionPath);

        buf.put(FWDOPEN_CL_EPATH);

        buf.limit(buf.position());
        buf.position(0);

        return protocol.wrap(buf, (short)0);
    }

    // TODO: externalize this?
    // Path size and reserved byte, then Class (0x20) 0x02 | Instance (0x24) 0x01
    private static final byte[] FWDCLOSE_EPATH= new byte[] {0x01, 0x00, 0x20, 0x02, 0x24, 0x01};
    /**
     * The Forward Close reply code is 0x4E | 0x80 = 0xCE, which handleReply matches.
     */
    protected static final byte FWDCLOSE_SERVICECODE = 0x4E;
    protected static final byte FWDCLOSE_SERVICERESPONSECODE = (byte)(FWDCLOSE_SERVICECODE | 0x80);
    private static final byte FWDCLOSE_DEFAULT_TIMEOUTTICK = 0x06;
    private static final byte FWDCLOSE_DEFAULT_TIMEOUT = -102;
    /**
     * Builds a Forward Close to the Connection Manager and frames it with TNS 0. It carries the
     * serial number ABCIPConnectionSNManager last issued for this driver's name, plus the vendor
     * ID and vendor serial. handleReply clears the IDs and serial number when the reply arrives.
     */
    @Override
    public ByteBuffer createForwardCloseRequest() {
        ByteBuffer buf = ByteBuffer.allocate(100);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Forward close service code
        buf.put(FWDCLOSE_SERVICECODE);

        // Path to the Connection Manager class and instance
        ByteBuffer path = this.encodePath(CONNECTION_MANAGER_CLASS, CONNECTION_MANAGER_INSTANCE);
        buf.put((byte)(path.limit() / 2));
        buf.put(path);

        // Message Timeout
        buf.put(FWDCLOSE_DEFAULT_TIMEOUTTICK); // Timeout tick
        buf.put(FWDCLOSE_DEFAULT_TIMEOUT); // Time ticks

        buf.putShort(ABCIPConnectionSNManager.getLastConnectionSN(this.driver.getName()));

        // VendorID
        buf.putShort(VENDOR_ID);

        // Vendor Serial Number
        buf.putInt(VENDOR_SN);

        // Connection Path size in words
        buf.put((byte) (FWDCLOSE_EPATH.length / 2));

        // Reserved
        buf.put((byte)0);

        // Forward Close Connection Path
        buf.put(FWDCLOSE_EPATH);

        buf.limit(buf.position());
        buf.position(0);

        return protocol.wrap(buf, (short)0);
    }

    /**
     * Current TNS widened to int; 0 when none is outstanding.
     */
    @Override
    public int getTransaction() {
        return getTns();
    }

    /**
     * Copies the raw message into a little-endian buffer and lets the protocol read the
     * transaction number from its framing.
     */
    @Override
    public int getTransaction(byte[] message) {
        ByteBuffer buf = ByteBuffer.allocate(message.length);
        buf.put(message);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        return protocol.getTransaction(buf);
    }

    /**
     * Sets little-endian order on the caller's buffer itself before the protocol reads from it.
     */
    @Override
    public int getTransaction(ByteBuffer buf) {
        buf.order(ByteOrder.LITTLE_ENDIAN);

        return protocol.getTransaction(buf);
    }

    /**
     * Offsets within an unwrapped Forward Open reply: the O->T ID and then the T->O ID follow the
     * 4-byte reply header.
     */
    protected static final int RSP_FWDOPEN_OFFSET_OTCONNECTIONID = 4;
    protected static final int RSP_FWDOPEN_OFFSET_TOCONNECTIONID = 8;
    /**
     * Every reply, whatever its content, refreshes lastCommunication and clears the timeout count
     * before parsing. Parsing runs under tnsLock, and the finally block frees the transaction
     * number even if parsing throws. A reply the protocol rejects produces an empty list.
     */
    @Override
    public List<ABResponseData> handleReply(ByteBuffer buf) {
        setLastCommunication();
        resetTimeout();

        synchronized (tnsLock) {
            List<ABResponseData> result = new ArrayList<>();
            try {

                // Parsing uses absolute offsets, so the buffer is rewound first. protocol.unwrap
                // then returns the CIP part alone.
                buf.position(0);

                if (protocol != null) {
                    if (protocol.handleReply(buf)) {
                        buf = protocol.unwrap(buf);
                    } else {
                        buf = null;
                    }
                }

                if (buf != null) {
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    // Replies of 2 bytes or fewer have no status byte and are reported as
                    // GENERAL_ERROR.
                    if (buf.limit() > 2) {
                        // Decode the Service Code
                        byte serviceCode = buf.get(RSP_OFFSET_SERVICECODE);
                        byte status = buf.get(RSP_OFFSET_GENERALSTATUS);
                        boolean partialResponse = (status == STATUS_PARTIALRESPONSE);

                        switch (serviceCode) {
                            case SERVICERESPONSECODE_MULTIPLESERVICE:
                                int serviceCount = 0;
                                // The service count is read only if the buffer reaches the offset
                                // table. If the table would run past the end, the count is set to
                                // 0 so no offsets are read. For example, a count of 3 needs 6 + 3
                                // * 2 = 12 bytes.
                                if (buf.limit() >= RSP_OFFSET_SERVICEOFFSETTABLE) {
                                    buf.position(RSP_OFFSET_SERVICECOUNT);
                                    serviceCount = buf.getShort() & 0xFFFF;
                                }
                                int offsetTableEnd = RSP_OFFSET_SERVICEOFFSETTABLE + (serviceCount * 2);
                                if (offsetTableEnd > buf.limit()) {
                                    serviceCount = 0;
                                }
                                int[] responseOffsets = new int[serviceCount];
                                int[] responseLengths = new int[serviceCount];

                                // Build the subresponse lists
                                boolean offsetsValid = true;
                                int previousOffset = offsetTableEnd;
                                // Reads the table in order from position 6, where the count read
                                // left the buffer. Adding 4 turns each raw offset into an absolute
                                // one: for 2 services, a raw first offset of 6 maps to 10, the end
                                // of the table.
                                for (int ndx = 0; ndx < serviceCount; ndx++) {
                                    // Offsets are relative to the service count field.
                                    responseOffsets[ndx] = (buf.getShort() & 0xFFFF) + RSP_OFFSET_SERVICECOUNT;
                                    // Offsets must not decrease and must stay within the buffer. A
                                    // single bad offset discards every sub-reply in favour of one
                                    // general error.
                                    if (responseOffsets[ndx] < previousOffset || responseOffsets[ndx] > buf.limit()) {
                                        offsetsValid = false;
                                    }
                                    previousOffset = responseOffsets[ndx];
                                }

                                if (offsetsValid) {
                                    // Last buffer
                                    int endNdx = buf.limit();

                                    // Build the subresponse lists
                                    for (int ndx = serviceCount-1; ndx >= 0; ndx--) {
                                        // Lengths are built from the end: each sub-reply runs up
                                        // to the start of the next one, and the last runs to the
                                        // buffer limit. Offsets 10 and 20 in a 30-byte reply give
                                        // lengths 10 and 10.
                                        responseLengths[ndx] = endNdx - responseOffsets[ndx];
                                        endNdx = responseOffsets[ndx];
                                    }
                                    // Split the individual responses into groups to handle
                                    for (int ndx = 0; ndx < serviceCount; ndx++) {
                                        // Each sub-reply is copied out with its own status and
                                        // service code, so one failed service does not mark the
                                        // others as failed.
                                        result.add(handleSubReply(buf, responseOffsets[ndx], responseLengths[ndx]));
                                    }
                                }

                                // An empty or malformed Multiple Service reply still yields one
                                // GENERAL_ERROR entry, so the caller gets at least one result.
                                if (result.isEmpty()) {
                                    result.add(new ABResponseData(ABResponseStatus.GENERAL_ERROR, ABResponseOperation.UNKNOWN, false, null));
                                }
                                break;
                            // A Forward Open counts as successful only with status 0 and at least
                            // 12 bytes, which is enough for both IDs. The target's IDs replace the
                            // random T->O ID sent in the request; on failure both IDs go back to
                            // Integer.MIN_VALUE. Either way the pending marker is cleared, which
                            // ends the busy window.
                            case FWDOPEN_SERVICERESPONSECODE:
                                // Forward Open Response
                                if (status == 0 && buf.limit() >= RSP_FWDOPEN_OFFSET_TOCONNECTIONID + 4) {
                                    if (log.isTraceEnabled()) { log.trace("Successful Forward Open."); }
                                    synchronized (connectionIDLock) {
                                        setOTConnectionID(buf.getInt(RSP_FWDOPEN_OFFSET_OTCONNECTIONID));
                                        setTOConnectionID(buf.getInt(RSP_FWDOPEN_OFFSET_TOCONNECTIONID));
                                    }
                                    result.add(new ABResponseData(ABResponseStatus.GENERAL_SUCCESS, ABResponseOperation.CONNECT, false, null));
                                }
                                else {
                                        Short addlStatus = null;
                                        // Additional status is read only when exactly one word is
                                        // announced, taken from just after the size byte at offset
                                        // 4.
                                        if (buf.limit() > RSP_OFFSET_ADDITIONALSTATUSSIZE) {
                                            byte addlStatusWordCnt = buf.get(RSP_OFFSET_ADDITIONALSTATUSSIZE);
                                            if (addlStatusWordCnt == 1 && buf.limit() >= 5) {
                                                addlStatus = buf.getShort(RSP_OFFSET_ADDITIONALSTATUSSIZE + 1);
                                            }
                                        }
                                        if (log.isTraceEnabled()) {
                                            if (addlStatus != null) {
                                                log.trace(String.format("[%s] Unsuccessful Forward Open. Returned status value: 0x%h, additional status: 0x%h", driver.getName(), status, addlStatus));
                                            } else {
                                                log.trace(String.format("[%s] Unsuccessful Forward Open. Returned status value: 0x%h", driver.getName(), status));
                                            }
                                        }
                                        synchronized (connectionIDLock) {
                                            setTOConnectionID(Integer.MIN_VALUE);
                                            setOTConnectionID(Integer.MIN_VALUE);
                                        }
                                        result.add(new ABResponseData(ABResponseStatus.GENERAL_ERROR, ABResponseOperation.CONNECT, false, null));
                                    }
                                // Clear the Forward Open Pending timeout
                                setForwardOpenPending(-1);
                                break;
                            // Forward Close replies are treated as success whatever their status.
                            // Both IDs and the serial number are cleared.
                            case FWDCLOSE_SERVICERESPONSECODE:
                                // Forward Close Response
                                if (log.isTraceEnabled()) { log.trace("Successful Forward Close."); }
                                setTOConnectionID(Integer.MIN_VALUE);
                                setOTConnectionID(Integer.MIN_VALUE);
                                connectionSN = -1;
                                result.add(new ABResponseData(ABResponseStatus.GENERAL_SUCCESS, ABResponseOperation.DISCONNECT, false, null));
                                break;
                            // A successful or partial Unconnected Send reply passes on a slice
                            // starting at offset 4 that shares the reply's bytes. An error reply
                            // carries the raw general status instead of data.
                            case SERVICERESPONSECODE_UNCONNECTEDSEND:
                                if ((status == STATUS_SUCCESS) || partialResponse) {
                                    buf.position(RSP_OFFSET_DATA);
                                    result.add(new ABResponseData(ABResponseStatus.GENERAL_SUCCESS, ABResponseOperation.UNKNOWN, partialResponse, buf.slice()));
                                } else {
                                    result.add(new ABResponseData(status, ABResponseOperation.UNKNOWN, false, null));
                                }
                                break;
                            // Any other service code is reported as an operation built from the
                            // reply code, with the same success, partial and error handling.
                            default: {
                                if ((status == STATUS_SUCCESS) || partialResponse) {
                                    buf.position(RSP_OFFSET_DATA);
                                    result.add(new ABResponseData(ABResponseStatus.GENERAL_SUCCESS, new ABResponseOperation(serviceCode), partialResponse, buf.slice()));
                                } else {
                                    result.add(new ABResponseData(status, new ABResponseOperation(serviceCode), false, null));
                                }
                            }
                        }
                    }
                    else {
                        result.add(new ABResponseData(ABResponseStatus.GENERAL_ERROR, null));
                    }
                }
            } finally {
                setTns((short) 0);
            }

            return result;
        }
    }

    /**
     * Copies length bytes from position into a separate array and decodes the sub-reply header.
     * Sub-replies shorter than the 4-byte header give GENERAL_ERROR. Otherwise status 0 or 0x06
     * maps to GENERAL_SUCCESS, and any other status becomes its own ABResponseStatus. The bytes
     * after offset 4 go into a fresh buffer, whose position is left at its end by put.
     */
    private ABResponseData handleSubReply(ByteBuffer buf, int position, int length) {
        byte[] data = new byte[length];
        buf.position(position);
        buf.get(data, 0, length);

        if (data.length >= RSP_OFFSET_DATA) {
            byte status = data[RSP_OFFSET_GENERALSTATUS];
            boolean partialResponse = (status == STATUS_PARTIALRESPONSE);

            ABResponseStatus requestStatus = (status != STATUS_SUCCESS) && (status != STATUS_PARTIALRESPONSE) ? new ABResponseStatus(status) : ABResponseStatus.GENERAL_SUCCESS;

            // TODO: ByteBuffer will throw exceptions on under runs.  Need to do a better job of handling responses with errors.
            ByteBuffer subBuf = ByteBuffer.allocate(length - RSP_OFFSET_DATA);
            subBuf.put(data, RSP_OFFSET_DATA, length - RSP_OFFSET_DATA);

            return new ABResponseData(requestStatus, new ABResponseOperation(data[RSP_OFFSET_SERVICECODE]), partialResponse, subBuf);
        }

        return new ABResponseData(ABResponseStatus.GENERAL_ERROR, null);
    }

    /**
     * Stamps an already built request with current state before it is sent. If a connection is
     * held, the O->T ID is written into the frame's address; then the protocol applies the current
     * TNS. Holding tnsLock keeps the TNS from changing between reading it and writing it.
     */
    @Override
    public boolean updateTransaction(ByteBuffer buf) {
        synchronized (tnsLock) {
            if (getTOConnectionID() != Integer.MIN_VALUE) {
                ByteBuffer addressBuf = ByteBuffer.allocate(4);
                addressBuf.order(ByteOrder.LITTLE_ENDIAN);
                addressBuf.putInt(getOTConnectionID());
                addressBuf.position(0);

                protocol.updateAddress(addressBuf, buf);
            }

            short tns = getTns();

            if (protocol != null) {
                return protocol.updateTransaction(buf, tns);
            } else {
                return true;
            }
        }
    }

    /**
     * The variant with a connection flag is not supported here and always throws.
     */
    @Override
    public int updateTransaction(ByteBuffer buf, boolean useConnection) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns 0 when the protocol finds no address in the frame. Otherwise it reads a 4-byte ID
     * from the buffer's current position.
     */
    public int getConnectionID(ByteBuffer buf)
    {
        int connectionID = 0;
        if (protocol.getAddress(buf)) {
            connectionID = buf.getInt();
        }

        return connectionID;
    }

    /**
     * Always emits the 4-byte form with 8-bit IDs. For example, class 0x1AC is sent as 0xAC
     * because the byte cast drops the high bits.
     */
    protected ByteBuffer encodeShortPath(int classID, int instanceID) {
        // Short form path (supports up to 8bit classID and 8bit instanceID, larger values are truncated)
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // Class ID
        buf.put((byte)PATHSEGMENT_TYPE_CLASSID); // Segment Type = Class
        buf.put((byte)classID);
        // Instance ID
        buf.put((byte)PATHSEGMENT_TYPE_INSTANCEID); // segment type = Instance
        buf.put((byte)instanceID);

        buf.limit(buf.position());
        buf.position(0);

        return buf;
    }

    /**
     * Lets encodePathSegment pick each segment's width from its value. encodePath(0x02, 0x01)
     * yields 20 02 24 01, which is 4 bytes or 2 words. The 12-byte buffer fits two segments of the
     * largest, 6-byte form.
     */
    protected ByteBuffer encodePath(int classID, int instanceID) {
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Class ID
        encodePathSegment(buf, PATHSEGMENT_TYPE_CLASSID, classID);

        // Instance ID
        encodePathSegment(buf, PATHSEGMENT_TYPE_INSTANCEID, instanceID);

        buf.limit(buf.position());
        buf.position(0);

        return buf;
    }

    /**
     * The symbolic name segment comes first, followed by the class and instance segments.
     */
    protected ByteBuffer encodePath(int classID, int instanceID, String symbolicName) {
        ByteBuffer buf = ByteBuffer.allocate(symbolicName.length() + 12);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Symbolic Name
        encodePathSymbolicName(buf, PATHSEGMENT_TYPE_SYMBOLICID, symbolicName);

        // Class ID
        encodePathSegment(buf, PATHSEGMENT_TYPE_CLASSID, classID);

        // Instance ID
        encodePathSegment(buf, PATHSEGMENT_TYPE_INSTANCEID, instanceID);

        buf.limit(buf.position());
        buf.position(0);

        return buf;
    }

    /**
     * Chooses the smallest form that fits the ID: 0..127 takes 2 bytes (type, ID); 128..32767
     * takes 4 bytes (type|0x01, pad, 16-bit ID); larger values take 6 bytes (type|0x02, pad,
     * 32-bit ID). Negative IDs from -32768 to -1 use the 16-bit form, and lower ones the 32-bit
     * form. For example, class 0x0300 becomes 21 00 00 03.
     */
    protected void encodePathSegment(ByteBuffer buf, byte segmentType, int id) {
        if (id < Short.MIN_VALUE) {
            buf.put((byte) (segmentType | PATHSEGMENT_SIZE_32BIT)); // 32 bit segment size
            buf.put((byte) 0);
            buf.putInt(id);
        } else if (id < 0) {
            buf.put((byte) (segmentType | PATHSEGMENT_SIZE_16BIT)); // 16 bit segment size
            buf.put((byte) 0);
            buf.putShort((short) id);
        } else if (id <= Byte.MAX_VALUE) {
            buf.put(segmentType);
            buf.put((byte) id);
        } else if (id <= Short.MAX_VALUE) {
            buf.put((byte) (segmentType | PATHSEGMENT_SIZE_16BIT)); // 16 bit segment size
            buf.put((byte) 0);
            buf.putShort((short) id);
        } else {
            buf.put((byte) (segmentType | PATHSEGMENT_SIZE_32BIT)); // 32 bit segment size
            buf.put((byte) 0);
            buf.putInt(id);
        }
    }

    /**
     * Writes the marker, the character count and the name's bytes in the platform default charset,
     * then pads odd lengths to a whole word. "Tag" gives 91 03 'T' 'a' 'g' 00.
     */
    protected void encodePathSymbolicName(ByteBuffer buf, byte segmentType, String symbolicName) {
        buf.put(segmentType);
        int len = symbolicName.length();
        buf.put((byte)(len));   // Length of symbol

        // Symbol
        buf.put(symbolicName.getBytes());
        // Padding
        if ((len % 2) != 0) {
            buf.put((byte)0);
        }
    }

    /**
     * With an empty driver path, the route is the two bytes channel and slot, so channel 1, slot 0
     * gives {1, 0}. Otherwise the comma-separated driver path is parsed by ConnectionPath.
     */
    protected void decodeConnectionPath() {
        String path = driver.getPath();

        // If path is empty then construct the path with channel and slot.
        if (path.isEmpty()) {
            connectionPath = new byte[2];
            int ndx = 0;
            connectionPath[ndx++] = (byte)channel;
            connectionPath[ndx++] = (byte)slot;
        }
        // Else use the path given.
        else {

            ConnectionPath cp = new ConnectionPath(path);
            connectionPath = cp.array();
        }
    }

    /**
     * Parses a comma-separated list read as link, address pairs. A list with an odd number of
     * elements yields no segments and an empty path. "1,0,2,3" gives two segments, {1,0} and
     * {2,3}.
     */
    protected class ConnectionPath {
        List<PathSegment> segmentList = new ArrayList<>();

        public ConnectionPath(String path) {
            String[] pathElements = path.split(",");

            if ((pathElements.length % 2) == 0) {
                for (int ndx = 0; ndx < pathElements.length; ndx+=2) {
                    segmentList.add(new PathSegment(pathElements[ndx], pathElements[ndx+1]));
                }
            }
        }


        /**
         * Joins every segment's bytes, in order, in a 100-byte scratch buffer and returns only the
         * bytes written.
         */
        public byte[] array() {
            ByteBuffer buf = ByteBuffer.allocate(100);
            buf.order(ByteOrder.LITTLE_ENDIAN);

            for (PathSegment segment : segmentList) {
                buf.put(segment.array());
            }

            int len = buf.position();
            buf.position(0);

            byte[] bytes = new byte[len];
            buf.get(bytes, 0, len);

            return bytes;
        }
    }

    /**
     * One hop of the route. An address containing a dot is sent as an ASCII extended link; any
     * other address is sent as a single numeric byte.
     */
    protected class PathSegment {
        private String link;
        private boolean extendedLink;
        private String address;

        public PathSegment(String link, String address) {
            this.link = link;
            this.extendedLink = address.contains(".");
            this.address = address;
        }

        /**
         * A plain hop is two bytes, link and address, each parsed as a signed byte, so values must
         * lie within -128..127; non-numeric text throws NumberFormatException. An extended hop is
         * the link byte with 0x10 set, the address length, the ASCII characters, and a zero pad
         * when needed to make the total even. Link 2 with address "x.y" gives 6 bytes: 0x12, 3,
         * 'x', '.', 'y', 0.
         */
        public byte[] array() {
            byte[] bytes;

            if (extendedLink) {
                // Segment type
                // TODO: the extended flag only includes the ability to support a return path, the fail over path is not yet supported.
                int len = address.length() + 2;
                if ((len % 2) != 0) {
                    len++;
                }

                bytes = new byte[len];
                bytes[0] = Byte.parseByte(link);
                bytes[0] |= 0x10;   // Extended Link address flag
                // ASCII Size of address
                bytes[1] = (byte)(address.length() & 0xff);
                // Last element as null
                bytes[bytes.length - 1] = 0;
                // ASCII string
                for (int ndx = 0; ndx < address.length(); ndx++) {
                    bytes[ndx+2] = (byte)(address.charAt(ndx));
                }
            } else {
                bytes = new byte[2];
                bytes[0] = Byte.parseByte(link);
                bytes[1] = Byte.parseByte(address);
            }

            return bytes;
        }
    }
}
