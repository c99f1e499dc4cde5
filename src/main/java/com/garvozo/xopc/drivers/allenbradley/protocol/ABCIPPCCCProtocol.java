package com.garvozo.xopc.drivers.allenbradley.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the ControlLogix protocol layer for PCCC data exchange (i.e.
 * CLX PLC-5 data exchange).
 */
public class ABCIPPCCCProtocol implements IABProtocol {

    // request data offsets
    protected static final int REQ_OFFSET_SERVICECODE = 0;

    // number of 16-bit words in the path data that follows
    protected static final int REQ_OFFSET_REQUESTPATHSIZE = 1;

    // this is the offset to all the path data (class and instance segments)
    protected static final int REQ_OFFSET_REQUESTPATH = 2;

    protected static final int REQ_OFFSET_REQUESTOR_ID_LENGTH = 6;
    protected static final int REQ_OFFSET_CIP_VENDOR_ID = REQ_OFFSET_REQUESTOR_ID_LENGTH + 1;
    protected static final int REQ_OFFSET_CIP_VENDOR_SN = REQ_OFFSET_CIP_VENDOR_ID + 2;
    protected static final int REQ_OFFSET_PCCCDATA = REQ_OFFSET_REQUESTOR_ID_LENGTH + 7;

    // response data offsets
    protected static final int RSP_OFFSET_SERVICECODE = 0;
    protected static final int RSP_OFFSET_RESERVED1 = RSP_OFFSET_SERVICECODE + 1;
    protected static final int RSP_OFFSET_GENERALSTATUS = RSP_OFFSET_RESERVED1 + 1;
    protected static final int RSP_OFFSET_ADDITIONALSTATUSSIZE = RSP_OFFSET_GENERALSTATUS + 1;
    protected static final int RSP_OFFSET_REQUESTOR_ID_LENGTH = RSP_OFFSET_ADDITIONALSTATUSSIZE + 1;
    protected static final int RSP_OFFSET_CIP_VENDOR_ID = RSP_OFFSET_REQUESTOR_ID_LENGTH + 1;
    protected static final int RSP_OFFSET_CIP_VENDOR_SN = RSP_OFFSET_CIP_VENDOR_ID + 2;
    protected static final int RSP_OFFSET_PCCCDATA = RSP_OFFSET_REQUESTOR_ID_LENGTH + 7;

    protected static final short VENDOR_ID = 0x0455;
    protected static final int VENDOR_SN = 0x07;

    // segment path data type and size definitions
    protected static final byte PATHSEGMENT_TYPE_CLASSID = (byte) 0x20;
    protected static final byte PATHSEGMENT_TYPE_INSTANCEID = (byte) 0x24;
    protected static final byte PATHSEGMENT_TYPE_MEMBERID = (byte) 0x28;
    protected static final byte PATHSEGMENT_TYPE_SYMBOLICID = (byte) 0x91;
    protected static final byte PATHSEGMENT_SIZE_16BIT = (byte) 0x01;
    protected static final byte PATHSEGMENT_SIZE_32BIT = (byte) 0x02;

    protected static final int RSP_OFFSET_SERVICECOUNT = 4;
    protected static final int RSP_OFFSET_SERVICEOFFSETTABLE = 6;
    protected static final byte PCCC_CLASS = (byte) 0x67;
    protected static final byte PCCC_INSTANCE = (byte) 0x01;
    protected static final byte SERVICECODE_PCCC = (byte) 0x4b;
    protected static final byte RSP_SERVICECODE_PCCC = (byte) 0xCB;

    /**
     * Status value for a successful reply.
     */
    protected static final byte STATUS_SUCCESS = (byte) 0x00;

    protected static final int SIZE_MAX_PACKET_SIZE = 256;

    /**
     * The underlying protocol layer
     */
    private IABProtocol protocol;

    protected byte lastStatus;

    protected int maxPacketByteSize = SIZE_MAX_PACKET_SIZE;

    /**
     * Initialize this protocol object with the reference to the underlying
     * layer
     *
     * @param protocol the underlying protocol layer io.
     */
    public ABCIPPCCCProtocol(IABProtocol protocol) {
        this.protocol = protocol;
        maxPacketByteSize = SIZE_MAX_PACKET_SIZE - this.protocol.getMaxHeaderByteSize();
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#createConnect(short)
     */
    @Override
    public ByteBuffer createConnect(short transaction) {
        return protocol.createConnect(transaction);
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#createDisconnect(short)
     */
    @Override
    public ByteBuffer createDisconnect(short transaction) {
        return protocol.createDisconnect(transaction);
    }

    /**
     * Wrap a pccc block request command
     *
     * @param data        The raw PCCC command code
     * @param transaction not used
     * @return buffer with data the underlying layer can send
     */
    @Override
    public ByteBuffer wrap(ByteBuffer data, short transaction) {
        int dataLength = data.limit();
        ByteBuffer buf = ByteBuffer.allocate(dataLength + 100);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // write the service code (this command)
        buf.put(SERVICECODE_PCCC);
        //build the path
        ByteBuffer path = encodePath(103, 1);
        // write the path length and the path
        buf.put((byte) (path.limit() / 2));
        buf.put(path);
        // write the requestor ID length, vendor ID and vendor serial number
        buf.put((byte) 7);
        buf.putShort(VENDOR_ID);
        buf.putInt(VENDOR_SN);
        buf.put(data);
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#wrap(ByteBuffer, ByteBuffer, short)
     */
    @Override
    public ByteBuffer wrap(ByteBuffer addressBuf, ByteBuffer dataBuf, short transaction) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#combineRequests(List, boolean)
     */
    @Override
    public List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection) {
        List<ByteBuffer> result = new ArrayList<ByteBuffer>();

        // only the first request is sent
        result.add(protocol != null ? protocol.wrap(requests.get(0), (short)0) : requests.get(0));

        return result;
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#findDataPosition(ByteBuffer)
     */
    @Override
    public boolean findDataPosition(ByteBuffer buf) {
        boolean successful = false;
        int dataPos = buf.limit();

        // start from the beginning of the buffer
        buf.position(0);

        if (protocol.findDataPosition(buf)) {
            buf.order(ByteOrder.LITTLE_ENDIAN);

            if (buf.limit() > 0) {
                byte serviceCode = buf.get();
                switch (serviceCode) {
                    case RSP_SERVICECODE_PCCC:
                        // skip to the PCCC data after the service code
                        dataPos = buf.position() + RSP_OFFSET_PCCCDATA - 1;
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
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#getAddress(ByteBuffer)
     */
    @Override
    public boolean getAddress(ByteBuffer buf) {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the status of the last operation
     *
     * @return the status
     */
    @Override
    public long getLastStatus() {
        return lastStatus;
    }

    /**
     * Return the maximum bytes from the underlying layer + ourselves. In this case
     * it is the number of overhead bytes : If we have MAX_PACKET_SIZE the
     * max packet we can write is MAX_PACKET_SIZE - our header size.
     *
     * @return the maximum packet size less the 13 request header bytes of this layer
     */
    @Override
    public int getMaxHeaderByteSize() {
        return (SIZE_MAX_PACKET_SIZE - maxPacketByteSize) + REQ_OFFSET_PCCCDATA;
    }

    /**
     * Get the internal message length
     *
     * @param buf The data buffer to decode.
     * @return -1 if the buffer does not have enough data to read to determine
     *         a length otherwise the message length (or at least our best guess)
     */
    @Override
    public int getMessageLength(ByteBuffer buf) {
        return protocol.getMessageLength(buf);
    }

    /**
     * Extract the transaction ID of the frame. Pass this on to the underlying
     * layer if we have one - we have no transaction ID
     *
     * @param buf
     */
    @Override
    public short getTransaction(ByteBuffer buf) {
        return protocol.getTransaction(buf);
    }

    /**
     * @param buf
     * @return True if the reply is active and is not an error.
     */
    @Override
    public boolean handleReply(ByteBuffer buf) {
        boolean successful = false;

        // set our position to the beginning of the buffer
        buf.position(0);

        if (protocol != null) {
            if (protocol.handleReply(buf)) {
                buf = protocol.unwrap(buf);
            } else {
                buf = null;
            }
        }

        if (buf != null) {
            // set the endianness
            buf.order(ByteOrder.LITTLE_ENDIAN);

            if (buf.limit() > 2) { // first check the general status

                // get the service code
                byte serviceCode = buf.get(RSP_OFFSET_SERVICECODE);

                // get the status from the data
                lastStatus = buf.get(RSP_OFFSET_GENERALSTATUS);

                switch (serviceCode) {
                    case RSP_SERVICECODE_PCCC:
                        successful = (lastStatus == STATUS_SUCCESS);
                        break;
                    default:
                        break;
                }
            } else {
                // too short to hold a status, treat it as successful
                successful = true;
            }
        }

        return successful;
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#isActive()
     */
    @Override
    public boolean isActive() {
        return protocol.isActive();
    }

    /**
     * unwrap
     *
     * @param buf ByteBuffer with data buf.limit
     * @return The buffer from the underlying layer with position set to the start
     *         of the payload and a buffer slice of that payload.
     */
    @Override
    public ByteBuffer unwrap(ByteBuffer buf) {
        // start from the beginning of the buffer
        buf.position(0);

        if (protocol != null) {
            buf = protocol.unwrap(buf);
        }

        if (buf != null) {
            int dataPos = buf.limit();

            // sets the endianness
            buf.order(ByteOrder.LITTLE_ENDIAN);

            if (buf.limit() > 2) {

                // get the service code
                byte serviceCode = buf.get(RSP_OFFSET_SERVICECODE);

                lastStatus = buf.get(RSP_OFFSET_GENERALSTATUS);

                switch (serviceCode) {
                    case RSP_SERVICECODE_PCCC:
                        dataPos = RSP_OFFSET_PCCCDATA;
                        break;
                    default:
                        break;
                }
            }

            buf.position(dataPos);
            return buf.slice();
        } else {
            return null;
        }
    }

    @Override
    public ByteBuffer unwrapAddress(ByteBuffer buf) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#updateAddress(ByteBuffer, ByteBuffer)
     */
    @Override
    public boolean updateAddress(ByteBuffer addressBuf, ByteBuffer dataBuf) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#updateTransaction(java.nio.ByteBuffer, short)
     */
    @Override
    public boolean updateTransaction(ByteBuffer buf, short transaction) {
        short tns = transaction;
        if (protocol != null) {
            return protocol.updateTransaction(buf, tns);
        } else {
            return true;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Helper methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Encode the path for PCCC requests and responses. Includes only the Class
     * and Instance.
     *
     * @param classID
     * @param instanceID
     * @return The encoded path to be appended to a request (but not a response)
     */
    protected ByteBuffer encodePath(int classID, int instanceID) {
        // max out at 6 words or 12 bytes
        ByteBuffer buf = ByteBuffer.allocate(6 * 2);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // encode the class path
        encodePathSegment(buf, PATHSEGMENT_TYPE_CLASSID, classID);

        // encode the instance path
        encodePathSegment(buf, PATHSEGMENT_TYPE_INSTANCEID, instanceID);

        // set the limit to number of bytes written
        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }


    protected void encodePathSegment(ByteBuffer buf, byte segmentType, int id) {
        if (Math.abs(id) <= 0x000000FF) {
            // write the segment type
            buf.put(segmentType);
            buf.put((byte) id);
        } else if (Math.abs(id) <= 0x0000FFFF) {
            // write the segment type
            buf.put((byte) (segmentType | ABCIPPCCCProtocol.PATHSEGMENT_SIZE_16BIT));

            // pad byte
            buf.put((byte) 0);

            buf.putShort((short) id);
        } else {
            // write the segment type
            buf.put((byte) (segmentType | ABCIPPCCCProtocol.PATHSEGMENT_SIZE_32BIT));

            // pad byte
            buf.put((byte) 0);

            buf.putInt(id);
        }
    }


}
