/*
 * Routes Allen-Bradley messages through a DHRIO adapter to a DH+ station, adding its own
 * eight-byte header and passing buffers to an inner IABProtocol for the outer framing. Outgoing
 * traffic goes through combineRequests, which puts a forward close and a forward open ahead of the
 * data whenever isActive reports the connection as lapsed. Incoming traffic goes through
 * findDataPosition, handleReply and unwrap. handleReply stores the connection IDs from a forward
 * open reply and clears them on a forward close reply. updateTransaction later writes the stored
 * O->T ID into each request. The connection IDs use Integer.MIN_VALUE to mean "no connection" and
 * are read and written under one static lock that every instance shares.
 */
package com.garvozo.xopc.drivers.allenbradley.protocol;

import com.garvozo.xopc.drivers.allenbradley.AbstractNodeDriver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;

/**
 * Keeps per-instance routing data (channel, slot, DHRIO channel, DH+ station) and connection
 * state, and passes session and address handling to the inner protocol.
 */
public class ABCIPDHRIOProtocol implements IABProtocol {
    protected static final int REQ_OFFSET_SERVICECODE = 0;
    protected static final int REQ_OFFSET_REQUESTPATHSIZE = REQ_OFFSET_SERVICECODE + 1;
    protected static final int REQ_OFFSET_REQUESTPATH = REQ_OFFSET_REQUESTPATHSIZE + 1;
    /**
     * The request path is fixed at six bytes, so data begins at offset 8 (1 + 1 + 6).
     */
    protected static final int REQ_OFFSET_DATA = REQ_OFFSET_REQUESTPATH + 6;

    protected static final int RSP_OFFSET_SERVICECODE = 0;
    protected static final int RSP_OFFSET_RESERVED1 = RSP_OFFSET_SERVICECODE + 1;
    protected static final int RSP_OFFSET_GENERALSTATUS = RSP_OFFSET_RESERVED1 + 1;
    protected static final int RSP_OFFSET_ADDITIONALSTATUSSIZE = RSP_OFFSET_GENERALSTATUS + 1;
    protected static final int RSP_OFFSET_DST = RSP_OFFSET_RESERVED1 + 1;
    protected static final int RSP_OFFSET_SRC = RSP_OFFSET_DST + 4;
    /**
     * unwrap and findDataPosition treat byte 8 of a DHRIO reply as the start of its payload.
     */
    protected static final int RSP_OFFSET_DATA = 8;

    /**
     * The same vendor ID and serial are written into both the forward open and the forward close
     * requests.
     */
    protected static final short VENDOR_ID = (short) 1109;
    protected static final int VENDOR_SN = 7;

    /**
     * encodePathSegment ORs PATHSEGMENT_SIZE_16BIT or PATHSEGMENT_SIZE_32BIT into these type bytes
     * when an ID does not fit in one byte.
     */
    protected static final byte PATHSEGMENT_TYPE_CLASSID = (byte) 0x20;
    protected static final byte PATHSEGMENT_TYPE_INSTANCEID = (byte) 0x24;
    protected static final byte PATHSEGMENT_TYPE_MEMBERID = (byte) 0x28;
    protected static final byte PATHSEGMENT_TYPE_SYMBOLICID = (byte) 0x91;
    protected static final byte PATHSEGMENT_SIZE_16BIT = (byte) 0x01;
    protected static final byte PATHSEGMENT_SIZE_32BIT = (byte) 0x02;

    protected static final int RSP_OFFSET_SERVICECOUNT = 4;
    protected static final int RSP_OFFSET_SERVICEOFFSETTABLE = RSP_OFFSET_SERVICECOUNT + 2;

    protected static final byte CONNECTION_MANAGER_CLASS = (byte) 0x06;
    protected static final byte CONNECTION_MANAGER_INSTANCE = (byte) 0x01;
    protected static final byte KICK_TIMER_CLASS = (byte) 0x68;
    protected static final byte MESSAGE_ROUTER_CLASS = (byte) 0x02;
    protected static final byte READ_CLASS = (byte) 0x72;
    protected static final byte STATUS_CLASS = (byte) 0xAC;

    protected static final byte REGULAR_INSTANCE = (byte) 0x01;
    protected static final byte LOGIX_INSTANCE = (byte) 0x02;
    protected static final byte DHPLUS_INSTANCE = (byte) 0xA6;

    protected static final byte SERVICECODE_UNCONNECTEDSEND = (byte) 0x52;
    protected static final byte SERVICECODE_MULTIPLESERVICE = (byte) 0x0A;

    /**
     * Leading byte of every request built by wrap, and the reply service code that
     * findDataPosition, handleReply and unwrap treat as a data reply.
     */
    protected static final byte SERVICECODE_DHRIO = (byte) 0x00;

    protected static final byte STATUS_SUCCESS = (byte) 0x00;
    protected static final byte STATUS_PARTIALRESPONSE = (byte) 0x06;

    protected static final int SIZE_MAX_PACKET_SIZE = 500;
    protected static final int SIZE_REQUEST_HEADER = 12;
    /**
     * Works out to 8 + 8 + 2 = 18 bytes; it is subtracted in getMaxBlockSize and added in
     * getMaxHeaderByteSize.
     */
    protected static final int SIZE_SERVICE_REQUEST_OVERHEAD =
            REQ_OFFSET_DATA - REQ_OFFSET_SERVICECODE + RSP_OFFSET_DATA + 2;
    protected static final int SIZE_RESPONSE_HEADER = 6;
    protected static final int SIZE_SERVICE_RESPONSE_OVERHEAD = 10;

    protected AbstractNodeDriver driver;
    /**
     * Inner framing layer. Most methods check it for null and, if it is null, pass buffers through
     * without inner framing.
     */
    private IABProtocol protocol;
    /**
     * init overwrites this with 500 minus the inner protocol's header size.
     */
    protected int maxPacketByteSize = SIZE_MAX_PACKET_SIZE;
    protected int channel;
    protected int slot;
    /**
     * parsePath stores the user's value minus one. The int constructor stores the value as given.
     */
    protected int dHRioChannel;
    /**
     * Written into every wrap header. parsePath accepts only 0 to 63.
     */
    protected int dHPlusStation;
    /**
     * Static, so getters and setters on every instance contend for the same monitor.
     */
    private static Object connectionIDLock = new Object();
    protected int otConnectionID;
    /**
     * Integer.MIN_VALUE means no connection is open. isActive and updateTransaction test the T->O
     * ID against it.
     */
    protected int toConnectionID;
    /**
     * Holds the serial number of the last forward open. A forward close reply resets it to -1.
     */
    protected short connectionSN;
    /**
     * General-status byte from the most recent reply that was long enough to carry one.
     */
    protected byte lastStatus;
    /**
     * Updated on every isActive call, so the timeout window is measured from the previous check.
     */
    protected DateTime lastCommunication;
    protected long connectionTimeoutmS;

    protected static final byte FWDOPEN_SERVICECODE = (byte) 0x54;
    protected static final byte FWDOPEN_SERVICERESPONSECODE = (byte) 0xd4;

    private static final byte FWDOPEN_DEFAULT_TIMEOUTTICK = 9;
    private static final byte FWDOPEN_DEFAULT_TIMEOUT = 4;
    private static final byte FWDOPEN_DEFAULT_TIMEOUTMULTIPLIER = 2;
    /**
     * Used as both the O->T and the T->O RPI in the forward open request.
     */
    private static final int FWDOPEN_DEFAULT_RPI = 0x003d0900;
    private static final short FWDOPEN_DEFAULT_NETCONNECTION_PARAMS = 0x4302;
    private static final byte FWDOPEN_TRANSPORTTRIGGER = (byte) 0xA3;

    /**
     * Byte offsets inside the unwrapped forward open reply, read as little-endian ints by
     * handleReply.
     */
    protected static final int RSP_FWDOPEN_OFFSET_OTCONNECTIONID = 4;
    protected static final int RSP_FWDOPEN_OFFSET_TOCONNECTIONID = 8;

    protected static final byte FWDCLOSE_SERVICECODE = (byte) 0x4e;
    protected static final byte FWDCLOSE_SERVICERESPONSECODE = (byte) 0xce;

    private static final byte FWDCLOSE_DEFAULT_TIMEOUTTICK = 5;
    private static final byte FWDCLOSE_DEFAULT_TIMEOUT = (byte) 0xf7;

    /**
     * Takes the routing values without the range checks that parsePath applies.
     */
    public ABCIPDHRIOProtocol(AbstractNodeDriver driver, IABProtocol protocol, int channel, int slot,
                              int dHRioChannel, int dHPlusStation) {
        this.driver = driver;
        this.protocol = protocol;
        this.channel = channel;
        this.slot = slot;
        this.dHRioChannel = dHRioChannel;
        this.dHPlusStation = dHPlusStation;
        // init calls protocol.getMaxHeaderByteSize(), so a null inner protocol fails here with a
        // NullPointerException.
        init();
    }

    /**
     * Throws when parsePath rejects the text. In that case no routing field is assigned.
     */
    public ABCIPDHRIOProtocol(AbstractNodeDriver driver, IABProtocol protocol, String path) throws Exception {
        this.driver = driver;
        this.protocol = protocol;
        if (parsePath(path)) {
            init();
        } else {
            throw new Exception(String.format("Invalid DHRIO connection path of %s.", path));
        }
    }

    private void init() {
        connectionSN = -1;
        otConnectionID = Integer.MIN_VALUE;
        toConnectionID = Integer.MIN_VALUE;
        // For example, an inner header of 40 bytes leaves 460 bytes for this layer.
        maxPacketByteSize = SIZE_MAX_PACKET_SIZE - protocol.getMaxHeaderByteSize();
        lastCommunication = null;
        // 2^4 * 4000 - 2000 = 62000 ms, the idle window isActive allows before it treats the
        // connection as lapsed.
        connectionTimeoutmS = (long) (Math.pow(2, 4) * 4000) - 2000;
    }

    /**
     * Expects "channel,slot,dhrioChannel,station". For example, "1,3,2,17" gives channel 1, slot
     * 3, dHRioChannel 1 and station octal 17 = 15. Text with fewer than four parts or a
     * non-numeric part lands in the catch and fails, and parts beyond the fourth are ignored.
     */
    private boolean parsePath(String path) {
        boolean successful = true;
        int channel = -1;
        int slot = -1;
        int dHRioChannel = -1;
        int dHPlusStation = -1;

        String[] parts = path.split(",");

        try {
            //read through parts and make sure they contain the correct elements
            channel = Integer.parseInt(parts[0]);
            slot = Integer.parseInt(parts[1]);
            // Because one is subtracted, only the inputs 2 and 3 pass the check below. An input of
            // 1 becomes 0 and is rejected.
            dHRioChannel = Integer.parseInt(parts[2]) - 1;

            //the DH+ station is given in octal, so parse it with a radix of 8
            dHPlusStation = Integer.parseInt(parts[3], 8);

        } catch (Exception ex) {
            successful = false;
        }
        // These checks still run after an exception. Any value still at -1 fails them, at the
        // latest the channel check.
        if (channel != 1) successful = false;
        if (slot < 0) successful = false;
        if (dHRioChannel != 1 && dHRioChannel != 2) successful = false;
        if (dHPlusStation < 0 || dHPlusStation > 63) successful = false;

        // Fields change only if every part is valid, so a rejected path leaves the object
        // untouched.
        if (successful) {
            this.channel = channel;
            this.slot = slot;
            this.dHRioChannel = dHRioChannel;
            this.dHPlusStation = dHPlusStation;
        }

        return successful;
    }

    protected int getOTConnectionID() {
        int otConnectionID;
        synchronized (connectionIDLock) {
            otConnectionID = this.otConnectionID;
        }
        return otConnectionID;
    }

    protected void setOTConnectionID(int otConnectionID) {
        synchronized (connectionIDLock) {
            this.otConnectionID = otConnectionID;
        }
    }

    protected int getTOConnectionID() {
        int toConnectionID;
        synchronized (connectionIDLock) {
            toConnectionID = this.toConnectionID;
        }
        return toConnectionID;
    }

    protected void setTOConnectionID(int toConnectionID) {
        synchronized (connectionIDLock) {
            this.toConnectionID = toConnectionID;
        }
    }

    /**
     * Stores the random ID before any reply arrives. After createForwardOpenRequest runs, the T->O
     * ID no longer holds the MIN_VALUE sentinel unless the random draw returns MIN_VALUE itself.
     */
    protected int getNewTOConnectionID() {
        int toConnectionID;
        synchronized (connectionIDLock) {
            Random random = new Random();

            random.setSeed(System.currentTimeMillis());

            this.toConnectionID = random.nextInt();
            toConnectionID = this.toConnectionID;
        }
        return toConnectionID;
    }

    /**
     * With an inner header of 40 bytes: 460 - 12 - 18 = 430 bytes of payload per block.
     */
    public int getMaxBlockSize() {
        return maxPacketByteSize - SIZE_REQUEST_HEADER - SIZE_SERVICE_REQUEST_OVERHEAD;
    }

    /**
     * Builds service code, reserved byte, station, link and address (eight bytes), followed by the
     * remaining bytes of data. The transaction argument is not used, and the result is returned
     * positioned at 0 with its limit at the end of the written bytes.
     */
    public ByteBuffer wrap(ByteBuffer data, short transaction) {
        int dataLength = data.limit();
        ByteBuffer buf = ByteBuffer.allocate(dataLength + 100);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.put(SERVICECODE_DHRIO);
        buf.put((byte) 0x00); //reserved field

        // UCMM Header Source Object
        buf.putShort((short) dHPlusStation); //DH+ Station
        // The DH+ link and internet address are always written as zero.
        buf.putShort((short) 0); //DH+ Link
        buf.putShort((short) 0); //Internet Address

        //Embedded message follows
        buf.put(data); //Embedded data

        buf.limit(buf.position());
        buf.position(0);

        return buf;
    }

    public ByteBuffer wrap(ByteBuffer addressBuf, ByteBuffer dataBuf, short transaction) {
        return null;
    }

    /**
     * Only the first request in the list is used, so a non-null list must hold at least one
     * buffer. A null list clears the T->O ID, which makes the next isActive check fail, and
     * returns an empty list.
     */
    public List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection) {
        List<ByteBuffer> result = new ArrayList<ByteBuffer>();

        if (requests == null) {
            setTOConnectionID(Integer.MIN_VALUE);
        } else if (useConnection) {
            // This call also refreshes lastCommunication. The close is queued before the open so
            // that any stale connection for the same serial is torn down first.
            if (!isActive()) {
                //First - create the forward close request
                result.add((protocol != null) ?
                        protocol.wrap(createForwardCloseRequest(), (short) 0) :
                        createForwardCloseRequest());

                //Second - build a forward open request using specified information
                result.add((protocol != null) ?
                        protocol.wrap(createForwardOpenRequest(), (short) 0) :
                        createForwardOpenRequest());
            }

            //Create address portion of data packet
            ByteBuffer addressBuf = ByteBuffer.allocate(4);
            addressBuf.order(ByteOrder.LITTLE_ENDIAN);
            addressBuf.putInt(getOTConnectionID());
            addressBuf.position(0);

            result.add((protocol != null) ?
                    protocol.wrap(addressBuf, requests.get(0), (short) 0) :
                    requests.get(0));
        } else {
            // In unconnected mode the first request only gets the inner framing, without an
            // address.
            result.add((protocol != null) ? protocol.wrap(requests.get(0), (short) 0) : requests.get(0));
        }

        return result;
    }

    /**
     * Builds a forward open request addressed to the Connection Manager (class 6, instance 1). It
     * routes through the PLC channel and slot to the DH+ object on the DHRIO channel.
     */
    private ByteBuffer createForwardOpenRequest() {
        ByteBuffer buf = ByteBuffer.allocate(100);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.put(FWDOPEN_SERVICECODE);

        ByteBuffer path = encodePath(CONNECTION_MANAGER_CLASS, CONNECTION_MANAGER_INSTANCE);
        // The path length is given in 16-bit words. The four-byte class/instance path gives 2.
        buf.put((byte) (path.limit() / 2));
        buf.put(path);

        buf.put(FWDOPEN_DEFAULT_TIMEOUTTICK);
        buf.put(FWDOPEN_DEFAULT_TIMEOUT);

        // Sent as zero. The target's value is read from the reply in handleReply.
        buf.putInt(0); //OT Connection ID
        buf.putInt(getNewTOConnectionID()); //TO Connection ID

        // The serial comes from a manager keyed by the driver. createForwardCloseRequest asks the
        // same manager for the last one by driver name.
        connectionSN = ABCIPConnectionSNManager.getNextConnectionSN(driver);
        buf.putShort(connectionSN); //Connection SN
        buf.putShort(VENDOR_ID); //Vendor ID
        buf.putInt(VENDOR_SN); //Vendor SN

        buf.put(FWDOPEN_DEFAULT_TIMEOUTMULTIPLIER); //Connection Timeout Multiplier
        buf.put((byte) 0x00); //Reserved 1
        buf.put((byte) 0x00); //Reserved 2
        buf.put((byte) 0x00); //Reserved 3

        buf.putInt(FWDOPEN_DEFAULT_RPI); // O->T RPI
        buf.putShort(FWDOPEN_DEFAULT_NETCONNECTION_PARAMS); // O->T NETWORK Connection Parameters

        buf.putInt(FWDOPEN_DEFAULT_RPI); // T->O RPI
        buf.putShort(FWDOPEN_DEFAULT_NETCONNECTION_PARAMS); // T->O NETWORK Connection Parameters

        buf.put(FWDOPEN_TRANSPORTTRIGGER); // Transport trigger
        // Four words, matching the eight bytes written below: channel, slot, two class bytes, two
        // instance bytes and the last two bytes.
        buf.put((byte) 0x04); //Connection Path size

        buf.put((byte) channel); //channel of this PLC
        buf.put((byte) slot); //slot of this PLC
        buf.put(PATHSEGMENT_TYPE_CLASSID);
        buf.put(DHPLUS_INSTANCE);                       //DH+ Object Class Code
        buf.put(PATHSEGMENT_TYPE_INSTANCEID);
        buf.put((byte) dHRioChannel);                   //DH+ routing instance number in the DHRIO Adapter
        buf.put((byte) 0x2C);
        buf.put((byte) 0x01);

        // Sets the limit to the written length and rewinds, so callers read the whole request from
        // 0.
        buf.limit(buf.position());
        buf.position(0);

        return buf;
    }

    /**
     * Mirrors the forward open routing path but carries no connection IDs or RPIs, only the last
     * serial number. A reserved byte follows the path size here.
     */
    private ByteBuffer createForwardCloseRequest() {
        ByteBuffer buf = ByteBuffer.allocate(100);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.put(FWDCLOSE_SERVICECODE);

        ByteBuffer path = encodePath(CONNECTION_MANAGER_CLASS, CONNECTION_MANAGER_INSTANCE);
        buf.put((byte) (path.limit() / 2));
        buf.put(path);

        buf.put(FWDCLOSE_DEFAULT_TIMEOUTTICK);
        buf.put(FWDCLOSE_DEFAULT_TIMEOUT);

        buf.putShort(ABCIPConnectionSNManager.getLastConnectionSN(driver.getName())); //Connection SN
        buf.putShort(VENDOR_ID); //Vendor ID
        buf.putInt(VENDOR_SN); //Vendor SN

        buf.put((byte) 0x04); //Connection Path size
        buf.put((byte) 0); //Reserved

        buf.put((byte) channel); //channel of this PLC
        buf.put((byte) slot); //slot of this PLC
        buf.put(PATHSEGMENT_TYPE_CLASSID);
        buf.put(DHPLUS_INSTANCE); //DH+ Object Class Code
        buf.put(PATHSEGMENT_TYPE_INSTANCEID);
        buf.put((byte) dHRioChannel); //DH+ routing instance number in the DHRIO Adapter
        buf.put((byte) 0x2C);
        buf.put((byte) 0x01);

        buf.limit(buf.position());
        buf.position(0);

        return buf;
    }

    public ByteBuffer createConnect(short transaction) {
        return protocol.createConnect(transaction);
    }

    public ByteBuffer createDisconnect(short transaction) {
        return protocol.createDisconnect(transaction);
    }

    /**
     * A nonzero status from this layer takes priority. Only when it is zero is the inner
     * protocol's status reported.
     */
    public long getLastStatus() {
        return (lastStatus == STATUS_SUCCESS && protocol != null) ?
                protocol.getLastStatus() :
                lastStatus;
    }

    /**
     * Reports the inner header plus 30. Together with getMaxBlockSize this always adds up to 500:
     * with an inner header of 40, 70 + 430.
     */
    public int getMaxHeaderByteSize() {
        return SIZE_MAX_PACKET_SIZE - maxPacketByteSize + SIZE_REQUEST_HEADER + SIZE_SERVICE_REQUEST_OVERHEAD;
    }

    public int getMessageLength(ByteBuffer buf) {
        return protocol.getMessageLength(buf);
    }

    public short getTransaction(ByteBuffer buf) {
        return protocol.getTransaction(buf);
    }

    /**
     * True only if the previous check was less than 62000 ms ago and a T->O ID is held. A first
     * call always returns false because lastCommunication starts as null.
     */
    public boolean isActive() {
        boolean connected = lastCommunication != null &&
                ((lastCommunication.getJavaTime() + connectionTimeoutmS) > DateTime.now().getJavaTime()) &&
                getTOConnectionID() != Integer.MIN_VALUE;

        // Record the time of this check regardless of the outcome
        lastCommunication = DateTime.now();

        return connected;
    }

    /**
     * Leaves the buffer at the payload of a DHRIO reply. For forward open/close replies, unknown
     * codes or an inner failure, it leaves the position at the original limit.
     */
    public boolean findDataPosition(ByteBuffer buf) {
        boolean successful = false;
        int dataPos = buf.limit();

        buf.position(0);
        if (protocol.findDataPosition(buf)) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
            if (buf.limit() > 0) {
                byte serviceCode = buf.get();

                switch (serviceCode) {
                    case SERVICECODE_DHRIO:
                        // If the inner layer left the service code at position p, get() moved to
                        // p+1, so the payload starts at p+1+8-1 = p+8.
                        dataPos = buf.position() + RSP_OFFSET_DATA - 1; //-1 since position pointed post service code
                        successful = true;
                        break;
                    case FWDCLOSE_SERVICERESPONSECODE:
                    // Forward replies count as found but carry no payload, so the position stays
                    // at the limit.
                    case FWDOPEN_SERVICERESPONSECODE:
                        successful = true;
                        break;
                }
            }
        }
        buf.position(dataPos);

        return successful;
    }

    /**
     * Returns false and resets lastStatus to success when the inner layer rejects the reply. DHRIO
     * replies count as handled whatever their status, which stays in lastStatus for getLastStatus.
     */
    public boolean handleReply(ByteBuffer buf) {
        boolean successful = false;

        buf.position(0);
        //Remove protocol portion
        if (protocol != null) {
            if (protocol.handleReply(buf)) {
                buf = protocol.unwrap(buf);
            } else {
                lastStatus = STATUS_SUCCESS;
                buf = null;
            }
        }

        if (buf != null) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // At least three bytes are needed, because the status byte is at offset 2.
            if (buf.limit() > RSP_OFFSET_GENERALSTATUS) {
                //Record service code
                byte serviceCode = buf.get(RSP_OFFSET_SERVICECODE);

                //Record general status
                lastStatus = buf.get(RSP_OFFSET_GENERALSTATUS);

                switch (serviceCode) {
                    case FWDCLOSE_SERVICERESPONSECODE:
                        setTOConnectionID(Integer.MIN_VALUE);
                        setOTConnectionID(Integer.MIN_VALUE);

                        //Reset any connect structures
                        connectionSN = -1;
                        successful = true;
                        break;
                    case FWDOPEN_SERVICERESPONSECODE:
                        //On success, record the connection IDs from the reply
                        if (lastStatus == 0) {
                            setOTConnectionID(buf.getInt(RSP_FWDOPEN_OFFSET_OTCONNECTIONID));
                            setTOConnectionID(buf.getInt(RSP_FWDOPEN_OFFSET_TOCONNECTIONID));
                            successful = true;
                        } else {
                            setTOConnectionID(Integer.MIN_VALUE);
                            setOTConnectionID(Integer.MIN_VALUE);
                        }
                        break;
                    case SERVICECODE_DHRIO:
                        successful = true;
                        break;
                }
            }
        }

        return successful;
    }

    /**
     * Returns a slice starting at byte 8 for a DHRIO reply. For example, a 12-byte reply gives a
     * 4-byte slice. Any other code gives an empty slice, and a null result from the inner unwrap
     * gives null.
     */
    public ByteBuffer unwrap(ByteBuffer buf) {
        buf.position(0);
        if (protocol != null) {
            buf = protocol.unwrap(buf);
        }

        if (buf != null) {
            int dataPos = buf.limit();

            buf.order(ByteOrder.LITTLE_ENDIAN);
            if (buf.limit() > RSP_OFFSET_GENERALSTATUS) {
                //Check service code in buffer
                byte serviceCode = buf.get(RSP_OFFSET_SERVICECODE);

                //Record general status
                lastStatus = buf.get(RSP_OFFSET_GENERALSTATUS);

                if (serviceCode == SERVICECODE_DHRIO) {
                    //Strip off MessageRouter wrapping, leaving data portion only
                    dataPos = RSP_OFFSET_DATA;
                }
            }
            // Positioning at the limit yields the empty slice for replies that are not DHRIO.
            buf.position(dataPos);

            return buf.slice();
        } else {
            return null;
        }
    }

    public ByteBuffer unwrapAddress(ByteBuffer buf) {
        return protocol.unwrapAddress(buf);
    }

    public boolean getAddress(ByteBuffer buf) {
        return false;
    }

    public boolean updateAddress(ByteBuffer addressBuf, ByteBuffer dataBuf) {
        return protocol.updateAddress(addressBuf, dataBuf);
    }

    /**
     * The ID is written only when a T->O ID is held. Without an inner protocol the method reports
     * success without changing anything.
     */
    public boolean updateTransaction(ByteBuffer buf, short transaction) {
        if (getTOConnectionID() != Integer.MIN_VALUE) {
            //Put the O->T connection ID into the request address
            ByteBuffer addressBuf = ByteBuffer.allocate(4);
            addressBuf.order(ByteOrder.LITTLE_ENDIAN);
            addressBuf.putInt(getOTConnectionID());
            addressBuf.position(0);

            protocol.updateAddress(addressBuf, buf);
        }
        short tns = transaction;

        return (protocol != null) ? protocol.updateTransaction(buf, tns) : true;
    }

    /**
     * Twelve bytes fit two segments of up to six bytes each. (6, 1) encodes as 0x20 0x06 0x24
     * 0x01, four bytes.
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
     * Writes the symbolic segment first, then the class segment, then the instance segment.
     */
    protected ByteBuffer encodePath(int classID, int instanceID, String symbolicName) {
        ByteBuffer buf = ByteBuffer.allocate(symbolicName.length() + 12);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        encodePathSymbolicName(buf, PATHSEGMENT_TYPE_SYMBOLICID, symbolicName);
        encodePathSegment(buf, PATHSEGMENT_TYPE_CLASSID, classID);
        encodePathSegment(buf, PATHSEGMENT_TYPE_INSTANCEID, instanceID);

        buf.limit(buf.position());
        buf.position(0);

        return buf;
    }

    /**
     * The encoded size depends on the ID: up to 0xFF takes two bytes, up to 0xFFFF takes four
     * (type, pad, short), and anything larger takes six (type, pad, int). For example, class
     * 0x1234 encodes as 0x21 0x00 0x34 0x12.
     */
    protected void encodePathSegment(ByteBuffer buf, byte segmentType, int id) {
        if (Math.abs(id) <= 0xff) {
            buf.put(segmentType);
            buf.put((byte) id);
        } else if (Math.abs(id) <= 0xffff) {
            buf.put(((byte) (segmentType | PATHSEGMENT_SIZE_16BIT)));
            buf.put((byte) 0);
            buf.putShort((short) id);
        } else {
            buf.put((byte) (segmentType | PATHSEGMENT_SIZE_32BIT));
            buf.put((byte) 0);
            buf.putInt(id);
        }
    }

    /**
     * The length byte counts characters. For example, "ABC" encodes as 0x91 0x03 'A' 'B' 'C' 0x00,
     * six bytes.
     */
    protected void encodePathSymbolicName(ByteBuffer buf, byte segmentType, String symbolicName) {
        buf.put(segmentType);
        int len = symbolicName.length();
        buf.put((byte) len);

        buf.put(symbolicName.getBytes());

        // Pad an odd-length symbol to a word boundary with 0x00
        if ((len % 2) != 0) {
            buf.put((byte) 0x00);
        }
    }
}
