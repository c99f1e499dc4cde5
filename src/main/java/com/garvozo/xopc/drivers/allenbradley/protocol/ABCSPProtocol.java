package com.garvozo.xopc.drivers.allenbradley.protocol;

import com.garvozo.xopc.drivers.allenbradley.AbstractNodeDriver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Allen-Bradley specific protocol layer for PLC5 CSP protocols messages.
 */
public class ABCSPProtocol implements IABProtocol {

    /**
     * Command string in the header for data requests
     */
    public static final byte REQUEST_CMD = 0x01;

    /**
     * Command string in the header for data responses
     */
    public static final byte REQUEST_REPLY = 0x02;

    /**
     * Init connection packet identifier
     */
    public static final byte INIT_TYPE = 0x01;

    /**
     * PCCC Command packet identifier
     */
    public static final byte PCCC_CMD_TYPE = 0x07;

    private static final int OFFSET_COMMAND = 0;
    private static final int OFFSET_TYPE = 1;
    private static final int OFFSET_PAYLOADLENGTH = 2;
    private static final int OFFSET_SESSIONID = 4;
    private static final int OFFSET_STATUS = 8;
    private static final int OFFSET_SENDERCONTEXT = 12;
    private static final int OFFSET_UNKNOWN1 = 12;
    private static final int OFFSET_UNKNOWN2 = 13;
    private static final int OFFSET_UNKNOWN3 = 14;
    private static final int OFFSET_UNKNOWN4 = 15;
    private static final int OFFSET_CONNECTSENDERCONTEXT = 16;
    private static final int LENGTH_CSPHEADER = 28;

    // the local addressing mode offsets
    private static final int OFFSET_LSAP_DST = 28;
    private static final int OFFSET_LSAP_CONTROL = OFFSET_LSAP_DST + 1;
    private static final int OFFSET_LSAP_SRC = OFFSET_LSAP_DST + 2;
    private static final int OFFSET_LASP_TYPE = OFFSET_LSAP_DST + 3;
    private static final int LENGTH_LASP_LOCALMODE = 4;

    // the remote addressing mode offsets
    private static final int OFFSET_LSAP_UNKNOWN1 = 32;
    private static final int OFFSET_LSAP_DSTLINKADDR = OFFSET_LSAP_UNKNOWN1 + 1;
    private static final int OFFSET_LSAP_DSTSTATIONADDR = OFFSET_LSAP_UNKNOWN1 + 3;
    private static final int OFFSET_LSAP_UNKNOWN2 = OFFSET_LSAP_UNKNOWN1 + 5;
    private static final int OFFSET_LSAP_SRCLINKADDR = OFFSET_LSAP_UNKNOWN1 + 6;
    private static final int OFFSET_LSAP_SRCSTATIONADDR = OFFSET_LSAP_UNKNOWN1 + 8;
    private static final int OFFSET_LSAP_UNKNOWN3 = OFFSET_LSAP_UNKNOWN1 + 10;
    private static final int LENGTH_LASP_REMOTEMODE = 15;

    private static final int STATUS_SUCCESS = 0;

    /**
     * storage for the session handle from the controller
     */
    private int sessionID;

    /**
     * The status from the last reply
     */
    private int lastStatus;

    /**
     * Sender context bytes copied into the CSP header of outgoing messages.
     */
    private byte[] sendersContext = {
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    /**
     * The DH+ destination station - we'll initialize this
     * from the driver settings.
     */
    private byte dhStation = (byte) 0x0;

    // this is the driver that owns this protocol
    private AbstractNodeDriver driver;

    /**
     * Default initializer for this protocol
     */
    public ABCSPProtocol(AbstractNodeDriver driver) {
        this.driver = driver;

        sessionID = 0x00;
        lastStatus = 0;

        // get the hop info
        Integer stationNum = driver.getSlotNumber();
        if (stationNum > 0) {
            try {
                // The magic number 8 given as the second argument of parseByte()
                // indicates that the String's contents are in base 8.
                dhStation = Byte.parseByte(stationNum.toString(), 8);
                if (dhStation > 0x3F) {
                    driver.getLogger().info(String.format("Station designator in host name is not a valid octal DH+ station number: %s. The max is 77 octal.", driver.getHostname()));
                }
            } catch (Exception ex) {
                driver.getLogger().info(String.format("Station designator in host name is not a valid octal DH+ station number: %s", driver.getHostname()));
            }
        }
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#createConnect(short)
     */
    @Override
    public ByteBuffer createConnect(short transaction) {
        // reset the session ID
        sessionID = 0x00;

        // create the 28-byte CSP header of the connect request
        ByteBuffer buf = ByteBuffer.allocate(LENGTH_CSPHEADER);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // write the CSP command
        buf.put(OFFSET_COMMAND, REQUEST_CMD);

        // write the connect type for updating transaction
        buf.put(OFFSET_TYPE, INIT_TYPE);

        // write the payload length (2 bytes)
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putShort(OFFSET_PAYLOADLENGTH, (short) 0);

        // write the session ID (4 bytes)
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(OFFSET_SESSIONID, sessionID);

        // write the status (4 bytes) - little endian
        buf.putInt(OFFSET_STATUS, 0);

        // These unknown fields are required to make the PLC send a reply.
        buf.put(OFFSET_UNKNOWN1, (byte)0x00);
        buf.put(OFFSET_UNKNOWN2, (byte)0x04);
        buf.put(OFFSET_UNKNOWN3, (byte)0x00);
        buf.put(OFFSET_UNKNOWN4, (byte)0x05);

        // the transaction goes into the connect sender context
        buf.putShort(OFFSET_CONNECTSENDERCONTEXT, transaction);

        // fill the rest of the header with the sender context
        buf.position(OFFSET_CONNECTSENDERCONTEXT + 2);
        buf.put(sendersContext, 0, sendersContext.length - 6);

        return buf;
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#createDisconnect(short)
     */
    @Override
    public ByteBuffer createDisconnect(short transaction) {
        return null;
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#wrap(ByteBuffer, short)
     */
    @Override
    public ByteBuffer wrap(ByteBuffer data, short transaction) {
        int dataLength = data.limit();

        // create a buffer we'll wrapper our service data with
        ByteBuffer buf = ByteBuffer.allocate(dataLength + LENGTH_CSPHEADER + LENGTH_LASP_REMOTEMODE);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // write the CSP command and transaction type - little endian byte order
        buf.put(OFFSET_COMMAND, REQUEST_CMD);
        buf.put(OFFSET_TYPE, PCCC_CMD_TYPE);

        // write the payload length (2 bytes) - big endian byte order
        buf.order(ByteOrder.BIG_ENDIAN);
        if (this.driver.getSlotNumber() <= 0) {
            buf.putShort(OFFSET_PAYLOADLENGTH, (short) (dataLength + 4));
        } else {
            buf.putShort(OFFSET_PAYLOADLENGTH, (short) (dataLength + LENGTH_LASP_LOCALMODE));
        }

        // write the session ID (4 bytes) - little endian byte order
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(OFFSET_SESSIONID, sessionID);

        // write the status (4 bytes) - little endian
        buf.putInt(OFFSET_STATUS, 0);

        // the transaction goes into the sender context
        buf.putShort(OFFSET_SENDERCONTEXT, transaction);

        // fill the rest of the header with the sender context
        buf.position(OFFSET_SENDERCONTEXT + 2);
        buf.put(sendersContext, 0, sendersContext.length - 2);

        ////////////////////////////////////////////////////////////////////////////
        // create the local addressing method
        ////////////////////////////////////////////////////////////////////////////
        buf.put(OFFSET_LSAP_DST, dhStation);

        // write the last three bytes of the local address
        buf.put(OFFSET_LSAP_CONTROL, (byte) (0x05));
        buf.put(OFFSET_LSAP_SRC, (byte) 0x00);
        buf.put(OFFSET_LASP_TYPE, (byte) 0x00);

        buf.position(OFFSET_LSAP_DST + LENGTH_LASP_LOCALMODE);

        // fill the buffer
        buf.put(data.array(), data.arrayOffset(), dataLength);

        buf.limit(buf.position());
        buf.position(0);
        return buf;
    }

    /**
     * Take the encapsulation off.
     *
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#unwrap(ByteBuffer)
     */
    @Override
    public ByteBuffer unwrap(ByteBuffer buf) {
        int dataPos = buf.limit();

        if (dataPos >= LENGTH_CSPHEADER) {
            buf.order(ByteOrder.LITTLE_ENDIAN);
            // get the type of response
            byte cmdType = buf.get(OFFSET_TYPE);
            switch (cmdType) {
                // move past the CSP header and the local or remote address
                case ABCSPProtocol.PCCC_CMD_TYPE:
                    if (dataPos >= LENGTH_CSPHEADER + LENGTH_LASP_LOCALMODE) {
                        byte laspType = buf.get(OFFSET_LASP_TYPE);
                        dataPos = (laspType == 0) ? OFFSET_LSAP_DST + 4 : OFFSET_LSAP_DST + 15;
                    }
                    break;
                default:
                    break;
            }
        }
        buf.position(dataPos);

        // slice the buffer to just the PCCC data
        return buf.slice();
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#findDataPosition(ByteBuffer)
     */
    @Override
    public boolean findDataPosition(ByteBuffer buf) {
        int dataPos = buf.limit();

        if (dataPos >= LENGTH_CSPHEADER) {
            ByteOrder order = buf.order();
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // get the type of response
            byte cmdType = buf.get(OFFSET_TYPE);

            switch (cmdType) {
                // move past the CSP header and the local or remote address
                case ABCSPProtocol.PCCC_CMD_TYPE:
                    if (dataPos >= LENGTH_CSPHEADER + LENGTH_LASP_LOCALMODE) {
                        byte laspType = buf.get(OFFSET_LASP_TYPE);
                        dataPos = (laspType == 0) ? OFFSET_LSAP_DST + 4 : OFFSET_LSAP_DST + 15;
                    }
                    break;
                default:
                    break;
            }

            buf.position(dataPos);

            // make sure we set the endianess back to what it was
            buf.order(order);

            return true;
        }

        return false;
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#getLastStatus()
     */
    @Override
    public long getLastStatus() {
        return lastStatus;
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#getMessageLength(ByteBuffer)
     */
    @Override
    public int getMessageLength(ByteBuffer buf) {
        if (buf.remaining() >= 4) { // makes sure we have enough bytes in the buffer to decode the header
            // extract the payload size of the packet
            ByteOrder order = buf.order();
            buf.order(ByteOrder.BIG_ENDIAN);
            buf.position(buf.position() + OFFSET_PAYLOADLENGTH);
            short payload = buf.getShort();
            buf.order(order);
            // add the header to the payload
            return payload + LENGTH_CSPHEADER;
        }
        // not enough header to tell
        return -1;
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#handleReply(ByteBuffer)
     */
    @Override
    public boolean handleReply(ByteBuffer buf) {
        // for little endian
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // get the status from the result
        lastStatus = buf.getInt(OFFSET_STATUS);

        // get the command and res type
        byte command = buf.get(OFFSET_COMMAND);

        if ((lastStatus == STATUS_SUCCESS) && (command == REQUEST_REPLY)) {
            // get the type of response
            byte type = buf.get(OFFSET_TYPE);

            switch (type) {
                case ABCSPProtocol.PCCC_CMD_TYPE:
                    // this response is valid
                    return true;
                case ABCSPProtocol.INIT_TYPE:
                    // grab the sessionID from the response
                    sessionID = buf.getInt(OFFSET_SESSIONID);
                    return true;
                default:
                    return false;
            }
        }

        // the response was invalid
        return false;
    }

    /**
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#isActive()
     */
    @Override
    public boolean isActive() {
        return sessionID != 0;
    }

    /**
     * Either update the unique sender context if this is a PCCC command type or
     * the additional sender context if this this is an init request.
     */
    @Override
    public boolean updateTransaction(ByteBuffer buf, short transaction) {
        if (buf.limit() >= LENGTH_CSPHEADER) {
            byte type = buf.get(OFFSET_TYPE);

            // update the transaction for the sender context or the second
            // sender context in the connect request.
            buf.position(0);

            // save the endianness
            ByteOrder order = buf.order();

            buf.order(ByteOrder.LITTLE_ENDIAN);

            if (type == INIT_TYPE) {
                buf.putShort(OFFSET_CONNECTSENDERCONTEXT, transaction);
            } else {
                buf.putShort(OFFSET_SENDERCONTEXT, transaction);
            }

            // restore the endianness
            buf.order(order);

            return true;
        }
        return false;
    }

    /**
     * Read the transaction from the connect sender context of an init message
     * or the sender context of any other message.
     *
     * @return the transaction, or Short.MIN_VALUE if the header is incomplete
     */
    @Override
    public short getTransaction(ByteBuffer buf) {
        short transaction = Short.MIN_VALUE;
        if (buf.limit() >= LENGTH_CSPHEADER) {
            // save the endianness
            ByteOrder order = buf.order();

            buf.order(ByteOrder.LITTLE_ENDIAN);

            byte type = buf.get(OFFSET_TYPE);
            if (type == INIT_TYPE) {
                transaction = buf.getShort(OFFSET_CONNECTSENDERCONTEXT);
            } else {
                transaction = buf.getShort(OFFSET_SENDERCONTEXT);
            }

            // restore the endianness
            buf.order(order);
        }
        return transaction;
    }

    /**
     * Not used for PLC 5 type devices
     */
    @Override
    public ByteBuffer unwrapAddress(ByteBuffer buf) {
        return null;
    }

    /**
     * Not used for PLC 5 type devices
     */
    @Override
    public ByteBuffer wrap(ByteBuffer addressBuf, ByteBuffer dataBuf, short transaction) {
        return null;
    }

    /**
     * Not used for PLC 5 type devices
     */
    @Override
    public boolean updateAddress(ByteBuffer addressBuf, ByteBuffer dataBuf) {
        return false;
    }


    /**
     * Not used for PLC 5 type devices
     */
    @Override
    public int getMaxHeaderByteSize() {
        return 0;
    }

    /**
     * Only the first request is passed on; requests are not combined.
     *
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#combineRequests(java.util.List, boolean)
     */
    @Override
    public List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection) {
        List<ByteBuffer> result = new ArrayList<ByteBuffer>();

        result.add(requests.get(0));

        return result;
    }

    /**
     * This is required in the interface but has no function in this protocol.
     *
     * @see com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol#getAddress(ByteBuffer)
     */
    @Override
    public boolean getAddress(ByteBuffer buf) {
        return false;
    }
}
