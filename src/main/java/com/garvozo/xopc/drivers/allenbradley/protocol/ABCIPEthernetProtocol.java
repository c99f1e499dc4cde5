/*
 * Builds and parses CIP messages that carry PCCC commands over an inner transport protocol, which
 * this class wraps around each request and strips from each reply. combineRequests picks connected
 * or unconnected delivery: for connected use it queues a forward close and a forward open whenever
 * isActive reports no live connection, then the request addressed by the O->T connection ID.
 * handleReply reads forward-open and forward-close replies to set or clear the connection IDs, and
 * updateTransaction writes the current O->T ID into a request just before it is sent. Connection
 * IDs go through a lock shared by every instance, with Integer.MIN_VALUE meaning no connection.
 */
package com.garvozo.xopc.drivers.allenbradley.protocol;

import com.garvozo.xopc.drivers.allenbradley.AbstractNodeDriver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;

public class ABCIPEthernetProtocol implements IABProtocol {
    /**
     * Byte offsets in a PCCC request built by wrap: the service code, the path size in words, the
     * 4-byte class/instance path, then the 7-byte requestor ID block (length, vendor ID, serial)
     * before the PCCC data at 13.
     */
    protected static final int REQ_OFFSET_SERVICECODE = 0;
    protected static final int REQ_OFFSET_REQUESTPATHSIZE = 1;
    protected static final int REQ_OFFSET_REQUESTPATH = 2;
    protected static final int REQ_OFFSET_REQUESTOR_ID_LENGTH = 6;
    protected static final int REQ_OFFSET_CIP_VENDOR_ID = 7;
    protected static final int REQ_OFFSET_CIP_VENDOR_SN = 9;
    protected static final int REQ_OFFSET_PCCCDATA = 13;

    /**
     * Offsets in a PCCC reply once the inner protocol is stripped: a 4-byte reply header takes the
     * place of the request path, so PCCC data starts at 11. findDataPosition and unwrap both rely
     * on this.
     */
    protected static final int RSP_OFFSET_SERVICECODE = 0;
    protected static final int RSP_OFFSET_RESERVED1 = 1;
    protected static final int RSP_OFFSET_GENERALSTATUS = 2;
    protected static final int RSP_OFFSET_ADDITIONALSTATUSSIZE = 3;
    protected static final int RSP_OFFSET_REQUESTOR_ID_LENGTH = 4;
    protected static final int RSP_OFFSET_CIP_VENDOR_ID = 5;
    protected static final int RSP_OFFSET_CIP_VENDOR_SN = 7;
    protected static final int RSP_OFFSET_PCCCDATA = 11;

    protected static final short VENDOR_ID = 0x0455;
    protected static final int VENDOR_SN = 0x0007;

    protected static final byte PATHSEGMENT_TYPE_CLASSID = (byte)0x20;
    protected static final byte PATHSEGMENT_TYPE_INSTANCEID = (byte)0x24;
    protected static final byte PATHSEGMENT_TYPE_MEMBERID = (byte)0x28;
    protected static final byte PATHSEGMENT_TYPE_SYMBOLICID = (byte)0x91;

    protected static final byte PATHSEGMENT_SIZE_16BIT = (byte)0x01;
    protected static final byte PATHSEGMENT_SIZE_32BIT = (byte)0x02;

    protected static final int RSP_OFFSET_SERVICECOUNT = 4;
    protected static final int RSP_OFFSET_SERVICEOFFSETTABLE = 6;

    protected static final byte CONNECTION_MANAGER_CLASS = (byte)0x06;
    protected static final byte CONNECTION_MANAGER_INSTANCE = (byte)0x01;

    protected static final byte KICK_TIMER_CLASS = (byte)0x68;
    protected static final byte MESSAGE_ROUTER_CLASS = (byte)0x02;
    protected static final byte READ_CLASS = (byte)0x72;
    protected static final byte STATUS_CLASS = (byte)0xAC;
    protected static final byte REGULAR_INSTANCE = (byte)0x01;
    protected static final byte LOGIX_INSTANCE = (byte)0x02;
    protected static final byte DHPLUS_INSTANCE = (byte)0xA6;
    protected static final byte SERVICECODE_UNCONNECTEDSEND = (byte)0x52;
    protected static final byte SERVICECODE_MULTIPLESERVICE = (byte)0x0A;
    /**
     * Message-router class 2, instance 1 segments, appended after the route in forward-open and
     * forward-close paths.
     */
    protected static final byte[] CLASS_PATH_CLASS = new byte[] {(byte)PATHSEGMENT_TYPE_CLASSID, (byte)MESSAGE_ROUTER_CLASS, (byte)PATHSEGMENT_TYPE_INSTANCEID, (byte)REGULAR_INSTANCE};

    protected static final byte PCCC_CLASS = (byte) 0x67;
    protected static final byte PCCC_INSTANCE = (byte) 0x01;

    protected static final byte SERVICECODE_PCCC = (byte)0x4B;

    protected static final byte RSP_SERVICECODE_PCCC = (byte)0xCB;

    protected static final byte STATUS_SUCCESS = (byte)0x00;
    protected static final byte STATUS_PARTIALRESPONSE = (byte)0x06;

    /**
     * A request may fill 500 bytes less the inner protocol's header, and getMaxBlockSize then
     * takes off the 12 header bytes and the 18 bytes of service overhead.
     */
    protected static final int SIZE_MAX_PACKET_SIZE = 500;
    protected static final int SIZE_REQUEST_HEADER = 12;
    protected static final int SIZE_SERVICE_REQUEST_OVERHEAD = 18;
    protected static final int SIZE_RESPONSE_HEADER = 6;
    protected static final int SIZE_SERVICE_RESPONSE_OVERHEAD = 10;

    protected AbstractNodeDriver driver;
    private IABProtocol protocol;
    protected byte[] connectionPath;

    /**
     * Static, so a single lock guards the connection IDs of every instance, not just this one.
     */
    private static Object connectionIDLock = new Object();
    /**
     * Integer.MIN_VALUE in an ID means no connection. isActive and updateTransaction test only the
     * T->O ID for it.
     */
    protected int otConnectionID;
    protected int toConnectionID;
    protected short connectionSN;
    protected byte lastStatus;
    /**
     * Time of the last isActive call; null until the first call.
     */
    protected DateTime lastCommunication;
    protected long connectionTimeoutmS;

    protected int maxPacketByteSize = SIZE_MAX_PACKET_SIZE;

    protected static final byte FWDOPEN_SERVICECODE = (byte)0x54;
    protected static final byte FWDOPEN_SERVICERESPONSECODE = (byte)0xD4;
    private static final byte FWDOPEN_DEFAULT_TIMEOUTTICK = (byte)0x09;
    private static final byte FWDOPEN_DEFAULT_TIMEOUT = (byte)0x04;
    private static final byte FWDOPEN_DEFAULT_TIMEOUTMULTIPLIER = (byte)0x02;
    private static final int FWDOPEN_DEFAULT_RPI = 4000000;
    private static final short FWDOPEN_DEFAULT_NETCONNECTION_PARAMS = 0x4302;
    private static final byte FWDOPEN_TRANSPORTTRIGGER = (byte) 0xA3;
    protected static final int RSP_FWDOPEN_OFFSET_OTCONNECTIONID = 4;
    protected static final int RSP_FWDOPEN_OFFSET_TOCONNECTIONID = 8;

    protected static final byte FWDCLOSE_SERVICECODE = (byte)0x4E;
    protected static final byte FWDCLOSE_SERVICERESPONSECODE = (byte)0xCE;
    private static final byte FWDCLOSE_DEFAULT_TIMEOUTTICK = (byte)0x05;
    private static final byte FWDCLOSE_DEFAULT_TIMEOUT = (byte)0xF7;

    /**
     * Parses the route string once and starts with no connection: sentinel IDs and serial -1. The
     * timeout works out to 2^4 × 4000 ms − 2000 = 62000 ms, so a connection unused for longer than
     * that counts as inactive.
     */
    public ABCIPEthernetProtocol(AbstractNodeDriver driver, IABProtocol protocol, String path) throws Exception {
        this.driver = driver;
        this.protocol = protocol;
        decodeConnectionPath(path);
        connectionSN = -1;
        otConnectionID = Integer.MIN_VALUE;
        toConnectionID = Integer.MIN_VALUE;
        // Whatever the inner protocol reserves for its header is taken off the 500-byte packet up
        // front.
        maxPacketByteSize = SIZE_MAX_PACKET_SIZE - this.protocol.getMaxHeaderByteSize();
        lastCommunication = null;
        // RPI is in microseconds; the timeout is kept in milliseconds
        connectionTimeoutmS =  (long) (Math.pow(2d, (double) FWDOPEN_DEFAULT_TIMEOUT) * ((double) FWDOPEN_DEFAULT_RPI / 1000d)) - 2000;
     }

    protected int getOTConnectionID() {
        synchronized (connectionIDLock) {
            return otConnectionID;
        }
    }

    protected void setOTConnectionID(int otConnectionID) {
        synchronized (connectionIDLock) {
            this.otConnectionID = otConnectionID;
        }
    }

    protected int getTOConnectionID() {
        synchronized (connectionIDLock) {
            return toConnectionID;
        }
    }

    protected void setTOConnectionID(int toConnectionID) {
        synchronized (connectionIDLock) {
            this.toConnectionID = toConnectionID;
        }
    }

    /**
     * A new Random seeded with the current time picks the ID. It is stored before returning, so
     * from the moment a forward open is built, isActive treats the connection as present.
     */
    protected int getNewTOConnectionID() {
        synchronized (connectionIDLock) {
            Random random = new Random();
            random.setSeed(System.currentTimeMillis());
            this.toConnectionID = random.nextInt();
            return toConnectionID;
        }
    }

    /**
     * Example: an inner header of 40 bytes leaves 460 − 12 − 18 = 430 bytes of payload.
     */
    public int getMaxBlockSize() {
        return maxPacketByteSize - SIZE_REQUEST_HEADER - SIZE_SERVICE_REQUEST_OVERHEAD;
    }

    /**
     * Builds a request to the PCCC object (class 0x67, instance 1). encodePath yields 20 67 24 01,
     * so the size byte is 2 words. The transaction argument is not used.
     */
    public ByteBuffer wrap(ByteBuffer data, short transaction) {
        int dataLength = data.limit();
        ByteBuffer buf = ByteBuffer.allocate(dataLength + 100);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(SERVICECODE_PCCC);
        ByteBuffer path = encodePath(PCCC_CLASS, PCCC_INSTANCE);
        buf.put((byte)(path.limit() / 2));
        buf.put(path);
        // VENDOR_SN narrowed to a byte is 7, which equals the length of the requestor ID block:
        // this byte, the 2-byte vendor ID and the 4-byte serial.
        buf.put((byte)VENDOR_SN);
        buf.putShort(VENDOR_ID);
        buf.putInt(VENDOR_SN);
        buf.put(data);
        // Limit at the written end and position 0, so callers read only the built message. Every
        // builder here ends this way.
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

    public ByteBuffer wrap(ByteBuffer addressBuf, ByteBuffer data, short transaction) {
        return null;
    }

    /**
     * Uses only requests.get(0). With a connection, each message is wrapped by the inner protocol
     * with transaction 0; when protocol is null the raw buffers are returned.
     */
    public List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection) {
        List<ByteBuffer> result = new ArrayList<ByteBuffer>();
        // A null list clears the T->O ID and returns an empty list. The next isActive then reports
        // false, so the next connected call queues a forward close and a forward open.
        if (requests == null) setTOConnectionID(Integer.MIN_VALUE);
        else if (useConnection) {
            // The close is built first because it takes its serial from getLastConnectionSN,
            // before createForwardOpenRequest fetches the next one.
            if (!isActive()) {
                result.add(protocol != null ? protocol.wrap(createForwardCloseRequest(), (short) 0) : createForwardCloseRequest());
                result.add(protocol != null ? protocol.wrap(createForwardOpenRequest(), (short) 0) : createForwardOpenRequest());
            }
            // The 4-byte little-endian O->T ID used as the address. If a forward open was queued
            // just above, this is still the previous ID; updateTransaction writes the current one
            // in at send time.
            ByteBuffer addressBuf = ByteBuffer.allocate(4);
            addressBuf.order(ByteOrder.LITTLE_ENDIAN);
            addressBuf.putInt(getOTConnectionID());
            addressBuf.position(0);
            result.add(protocol != null ? protocol.wrap(addressBuf, requests.get(0), (short) 0) : requests.get(0));
        } else {
            result.add(protocol != null ? protocol.wrap(wrap_Unconnected(requests.get(0)), (short) 0) : requests.get(0));
        }
        return result;
    }

    /**
     * Unconnected Send to the Connection Manager (class 6, instance 1). The layout is timeout tick
     * and ticks, a 2-byte embedded length, the message, a pad to an even length, the route size in
     * words, a reserved zero byte, then the route.
     */
    private ByteBuffer wrap_Unconnected(ByteBuffer data) {
        int dataLength = data.limit();
        ByteBuffer buf = ByteBuffer.allocate(dataLength + 100);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(SERVICECODE_UNCONNECTEDSEND);
        ByteBuffer path = encodePath(CONNECTION_MANAGER_CLASS, CONNECTION_MANAGER_INSTANCE);
        buf.put((byte)(path.limit() / 2));
        buf.put(path);
        buf.put(FWDOPEN_DEFAULT_TIMEOUTTICK);
        buf.put(FWDOPEN_DEFAULT_TIMEOUT);
        buf.putShort((short)dataLength);
        buf.put(data);
        // Example: a 13-byte message gets one zero byte, so the route starts on a word boundary.
        if (dataLength % 2 != 0) buf.put((byte)0x00);
        buf.put((byte)(connectionPath.length / 2));
        buf.put((byte)0x00);
        buf.put(connectionPath);
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

    /**
     * Forward Open to the Connection Manager. It asks for two connections with the same RPI and
     * network parameters, and ends with the route followed by the message-router segments.
     */
    private ByteBuffer createForwardOpenRequest() {
        ByteBuffer buf = ByteBuffer.allocate(100);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(FWDOPEN_SERVICECODE);
        ByteBuffer path = encodePath(CONNECTION_MANAGER_CLASS, CONNECTION_MANAGER_INSTANCE);
        buf.put((byte)(path.limit() / 2));
        buf.put(path);
        buf.put(FWDOPEN_DEFAULT_TIMEOUTTICK);
        buf.put(FWDOPEN_DEFAULT_TIMEOUT);
        // The O->T ID is sent as 0. handleReply later stores both IDs from the reply, which
        // replaces the random T->O ID chosen here.
        buf.putInt(0);
        buf.putInt(getNewTOConnectionID());
        // The serial comes from ABCIPConnectionSNManager, and handleReply resets this field to -1
        // when a forward close is answered.
        connectionSN = ABCIPConnectionSNManager.getNextConnectionSN(driver);
        buf.putShort(connectionSN);
        buf.putShort(VENDOR_ID);
        buf.putInt(VENDOR_SN);
        buf.put(FWDOPEN_DEFAULT_TIMEOUTMULTIPLIER);
        buf.put((byte)0x00);
        buf.put((byte)0x00);
        buf.put((byte)0x00);
        buf.putInt(FWDOPEN_DEFAULT_RPI);
        buf.putShort(FWDOPEN_DEFAULT_NETCONNECTION_PARAMS);
        buf.putInt(FWDOPEN_DEFAULT_RPI);
        buf.putShort(FWDOPEN_DEFAULT_NETCONNECTION_PARAMS);
        buf.put(FWDOPEN_TRANSPORTTRIGGER);
        // The 100-byte buffer holds 42 fixed bytes plus the route and 4 router bytes. A route
        // longer than 54 bytes makes put throw BufferOverflowException.
        int len = connectionPath.length;
        byte[] cp = new byte[len + CLASS_PATH_CLASS.length];
        System.arraycopy(connectionPath, 0, cp, 0, len);
        System.arraycopy(CLASS_PATH_CLASS, 0, cp,len, CLASS_PATH_CLASS.length);
        buf.put((byte)(cp.length / 2));
        buf.put(cp);
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

    /**
     * Forward Close for the serial last issued for this driver's name. Unlike the open request, a
     * reserved zero byte follows the path-size byte.
     */
    private ByteBuffer createForwardCloseRequest() {
        ByteBuffer buf = ByteBuffer.allocate(100);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(FWDCLOSE_SERVICECODE);
        ByteBuffer path = encodePath(CONNECTION_MANAGER_CLASS, CONNECTION_MANAGER_INSTANCE);
        buf.put((byte)(path.limit() / 2));
        buf.put(path);
        buf.put(FWDCLOSE_DEFAULT_TIMEOUTTICK);
        buf.put(FWDCLOSE_DEFAULT_TIMEOUT);
        buf.putShort((short)ABCIPConnectionSNManager.getLastConnectionSN(driver.getName()));
        buf.putShort(VENDOR_ID);
        buf.putInt(VENDOR_SN);
        int len = connectionPath.length;
        byte[] cp = new byte[len + CLASS_PATH_CLASS.length];
        System.arraycopy(connectionPath, 0, cp, 0, len);
        System.arraycopy(CLASS_PATH_CLASS, 0, cp,len, CLASS_PATH_CLASS.length);
        buf.put((byte)(cp.length / 2));
        buf.put((byte)0x00);
        buf.put(cp);
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

    public ByteBuffer createConnect(short transaction)  {
        return protocol.createConnect(transaction);
    }

    public ByteBuffer createDisconnect(short transaction)  {
        return protocol.createDisconnect(transaction);
    }

    /**
     * The status byte is sign-extended, so a status of 0xFF comes back as -1.
     */
    public long getLastStatus() {
        return lastStatus;
    }

    /**
     * Works out to the inner header plus 30. Example: a 40-byte inner header gives 500 − 430 = 70.
     */
    public int getMaxHeaderByteSize() {
        return SIZE_MAX_PACKET_SIZE - getMaxBlockSize();
    }

    public int getMessageLength(ByteBuffer buf)  {
        return protocol.getMessageLength(buf);
    }

    public short getTransaction(ByteBuffer buf)  {
        return protocol.getTransaction(buf);
    }

    /**
     * True only if isActive was called before, that call was under 62000 ms ago, and a T->O ID is
     * set. Every call also resets the time to now, so the very first call returns false.
     */
    public boolean isActive() {
        boolean connected = (lastCommunication != null) &&
                (lastCommunication.getJavaTime() + connectionTimeoutmS) > DateTime.now().getJavaTime() &&
                (getTOConnectionID() != Integer.MIN_VALUE);
        lastCommunication = DateTime.now();
        return connected;
    }

    /**
     * Leaves the position at the buffer's limit unless a PCCC reply is found. Forward open and
     * forward close replies count as found but carry no data.
     */
    public boolean findDataPosition(ByteBuffer buf)  {
        boolean successful = false;
        int dataPos = buf.limit();
        buf.position(0);
        if (protocol.findDataPosition(buf)) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
            if (buf.limit() > 0) {
                byte serviceCode = buf.get();
                switch (serviceCode) {
                    case RSP_SERVICECODE_PCCC:
                        // Example: if the inner protocol leaves the position at 24, get moves it
                        // to 25, and 25 + 11 − 1 = 35 = 24 + 11, the PCCC data offset.
                        dataPos = buf.position() + RSP_OFFSET_PCCCDATA - 1;
                        successful = true;
                        break;
                    case FWDCLOSE_SERVICERESPONSECODE:
                    case FWDOPEN_SERVICERESPONSECODE:
                        successful = true;
                        break;
                    default:
                        break;
                }
            }
        }
        buf.position(dataPos);
        return successful;
    }

    /**
     * Returns false when the inner protocol rejects the reply or the reply is 2 bytes or shorter.
     * The service code is read at offset 0 and the general status at offset 2.
     */
    public boolean handleReply(ByteBuffer buf)  {
        boolean successful = false;
        buf.position(0);
        if (protocol != null) {
            if (protocol.handleReply(buf)) buf = protocol.unwrap(buf);
            else buf = null;
        }
        if (buf != null) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
            if (buf.limit() > 2) {
                byte serviceCode = buf.get(0);
                lastStatus = buf.get(2);
                switch (serviceCode) {
                    // PCCC replies count as handled whatever their general status; callers can
                    // read the status from getLastStatus.
                    case RSP_SERVICECODE_PCCC:
                        successful = true;
                        break;
                    case FWDCLOSE_SERVICERESPONSECODE:
                        // Clearing the IDs makes isActive false, so the next connected request
                        // reopens the connection.
                        setTOConnectionID(Integer.MIN_VALUE);
                        setOTConnectionID(Integer.MIN_VALUE);
                        connectionSN = -1;
                        successful = true;
                        break;
                    case FWDOPEN_SERVICERESPONSECODE:
                        // On success the reply carries the O->T ID at offset 4 and the T->O ID at
                        // offset 8. On failure both are cleared, which forces another close and
                        // open next time.
                        if (lastStatus == STATUS_SUCCESS) {
                            setOTConnectionID(buf.getInt(RSP_FWDOPEN_OFFSET_OTCONNECTIONID));
                            setTOConnectionID(buf.getInt(RSP_FWDOPEN_OFFSET_TOCONNECTIONID));
                            successful = true;
                        }
                        else {
                            setTOConnectionID(Integer.MIN_VALUE);
                            setOTConnectionID(Integer.MIN_VALUE);
                        }
                    break;
                    default:
                        break;
                }
            }
        }
        return successful;
    }

    /**
     * Strips the inner protocol, records the status and returns a slice starting at the PCCC data.
     * For any other service the slice is empty because the position is set to the limit.
     */
    public ByteBuffer unwrap(ByteBuffer buf)  {
        buf.position(0);
        if (protocol != null) buf = protocol.unwrap(buf);
        if (buf != null) {
            int dataPos = buf.limit();
            buf.order(ByteOrder.LITTLE_ENDIAN);
            if (buf.limit() > 2) {
                byte serviceCode = buf.get(0);
                lastStatus = buf.get(2);
                if (serviceCode == RSP_SERVICECODE_PCCC) dataPos = RSP_OFFSET_PCCCDATA;
            }
            buf.position(dataPos);
            return buf.slice();
        }
        else return null;
    }

    public ByteBuffer unwrapAddress(ByteBuffer buf) {
        return protocol.unwrapAddress(buf);
    }

    public boolean updateAddress(ByteBuffer addressBuf, ByteBuffer dataBuf) {
        return protocol.updateAddress(addressBuf, dataBuf);
    }

    /**
     * Once a T->O ID exists, writes the current O->T ID into the request's address before the
     * inner protocol updates the transaction.
     */
    public boolean updateTransaction(ByteBuffer buf, short transaction)  {
        if (getTOConnectionID() != Integer.MIN_VALUE) {
            ByteBuffer addressBuf = ByteBuffer.allocate(4);
            addressBuf.order(ByteOrder.LITTLE_ENDIAN);
            addressBuf.putInt(getOTConnectionID());
            addressBuf.position(0);
            protocol.updateAddress(addressBuf, buf);
        }
        short tns = transaction;
        if (protocol != null) return protocol.updateTransaction(buf, tns);
        else return true;
    }

    /**
     * Example: class 0x67, instance 1 gives 20 67 24 01. The 12 bytes fit two 32-bit segments of 6
     * bytes each.
     */
    protected ByteBuffer encodePath(int classID, int instanceID) {
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        encodePathSegment(buf, PATHSEGMENT_TYPE_CLASSID, classID);
        encodePathSegment(buf, PATHSEGMENT_TYPE_INSTANCEID, instanceID);
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

    /**
     * The symbolic segment comes first, then the class and instance segments.
     */
    protected ByteBuffer encodePath(int classID, int instanceID, String symbolicName) {
        ByteBuffer buf = ByteBuffer.allocate(12 + symbolicName.length());
        buf.order(ByteOrder.LITTLE_ENDIAN);
        encodePathSymbolicName(buf, PATHSEGMENT_TYPE_SYMBOLICID, symbolicName);
        encodePathSegment(buf, PATHSEGMENT_TYPE_CLASSID, classID);
        encodePathSegment(buf, PATHSEGMENT_TYPE_INSTANCEID, instanceID);
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

    /**
     * The size is chosen by Math.abs(id). For example, class 0x1234 gives 21 00 34 12, with a pad
     * byte before the little-endian value, while -1 takes the 8-bit form and gives 0xFF.
     */
    protected void encodePathSegment(ByteBuffer buf, byte segmentType, int id) {
        if (Math.abs(id) <= 0xFF) {  // 8 bit
            buf.put(segmentType);
            buf.put((byte)id);
        }
        else if (Math.abs(id) <= 0xFFFF) {  //16 bit
            buf.put((byte)(segmentType | PATHSEGMENT_SIZE_16BIT));
            buf.put((byte)0);
            buf.putShort((short)id);
        }
        else {  //32 bit
            buf.put((byte)(segmentType | PATHSEGMENT_SIZE_32BIT));
            buf.put((byte)0);
            buf.putInt(id);
        }
    }

    /**
     * Example: "ABC" gives 91 03 41 42 43 00, padded to an even length. The bytes come from the
     * platform default charset.
     */
    protected void encodePathSymbolicName(ByteBuffer buf, byte segmentType, String symbolicName) {
        buf.put(segmentType);
        int len = symbolicName.length();
        buf.put((byte)len);
        buf.put(symbolicName.getBytes());
        if (len % 2 != 0) buf.put((byte)0);
    }

    public boolean getAddress(ByteBuffer buf) {
        return false;
    }

    protected void decodeConnectionPath(String path) {
        ConnectionPath cp = new ConnectionPath(path);
        connectionPath = cp.array();
    }

    /**
     * Splits the route string on commas into (port, address) pairs. For example, "1,0" gives 01
     * 00.
     */
    protected class ConnectionPath {
        List<PathSegment> segmentList = new ArrayList<PathSegment>();
        public ConnectionPath(String path) {
            String[] pathElements = path.split(",");
            // An odd number of elements yields no segments, so the route is empty.
            if (pathElements.length % 2 == 0) {
                for (int ndx = 0; ndx < pathElements.length; ndx += 2)
                    segmentList.add(new PathSegment(pathElements[ndx], pathElements[ndx + 1]));
            }
        }

        /**
         * Concatenates the segments through a 100-byte buffer, so a route longer than that throws
         * BufferOverflowException.
         */
        public byte[] array() {
            ByteBuffer buf = ByteBuffer.allocate(100);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            for (PathSegment segment : segmentList) buf.put(segment.array());
            int len = buf.position();
            buf.position(0);
            byte[] bytes = new byte[len];
            buf.get(bytes, 0, len);
            return bytes;
        }
    }

    /**
     * One route hop. An address containing a dot is written as an extended link, and any other
     * address as a single numeric byte.
     */
    protected class PathSegment {

        private String link;
        private boolean extendedLink;
        private String address;

        public PathSegment(String link, String address) {
            this.link = link;
            extendedLink = address.contains(".");
            this.address = address;
        }

        /**
         * Example for an extended link: port "2" with address "a.b" has length 3 + 2 = 5, padded
         * to 6, giving 12 03 'a' '.' 'b' 00. Byte.parseByte throws NumberFormatException for
         * non-numeric text or values over 127.
         */
        public byte[] array() {
            byte[] bytes;
            if (extendedLink) {
                int len = address.length() + 2;
                if (len % 2 != 0) len++;
                bytes = new byte[len];
                bytes[0] = Byte.parseByte(link);
                bytes[0] |= 0x10;
                bytes[1] = (byte)(address.length() & 0xFF);
                // Zeroes the pad byte. When no padding is needed the loop below overwrites it with
                // the last character.
                bytes[bytes.length - 1] = 0;
                for (int ndx = 0; ndx < address.length(); ndx++) bytes[ndx+2] = (byte) address.charAt(ndx);
            } else {
                bytes = new byte[2];
                bytes[0] = Byte.parseByte(link);
                bytes[1] = Byte.parseByte(address);
            }
            return bytes;
        }
    }
}
