/*
 * Wraps PCCC command payloads in CIP messages for an Allen-Bradley target and hands them to a
 * lower-level protocol object that adds the outer framing. A request goes out either inside an
 * Unconnected Send routed by the configured connection path, or over a class 3 connection. On the
 * connected path, combineRequests queues a Forward Close and a Forward Open whenever isActive
 * reports the link stale, and handleReply stores the connection IDs that the Forward Open reply
 * carries. Those IDs live in fields guarded by one static lock, and updateTransaction copies the
 * O-to-T ID into each outgoing request's address. On the reply side, findDataPosition, handleReply
 * and unwrap check the service code and leave the buffer at the PCCC data.
 */
package com.garvozo.xopc.drivers.allenbradley.protocol;

import com.garvozo.xopc.drivers.allenbradley.AbstractNodeDriver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;

public class ABCIPCNBProtocol implements IABProtocol {	

	//Packet format offsets.
	//PCCC request offsets.
	protected static final int REQ_OFFSET_SERVICECODE          = 0x00;
	/**
	 * Each offset adds the previous field's size, so PCCC data starts at byte 13: service 1, path
	 * size 1, path 4, requestor ID length 1, vendor ID 2, vendor SN 4.
	 */
	protected static final int REQ_OFFSET_REQUESTPATHSIZE      = REQ_OFFSET_SERVICECODE + 1;      
	protected static final int REQ_OFFSET_REQUESTPATH          = REQ_OFFSET_REQUESTPATHSIZE + 1;
	protected static final int REQ_OFFSET_REQUESTOR_ID_LENGTH  = REQ_OFFSET_REQUESTPATH + 4;
	protected static final int REQ_OFFSET_CIP_VENDOR_ID        = REQ_OFFSET_REQUESTOR_ID_LENGTH + 1;
	protected static final int REQ_OFFSET_CIP_VENDOR_SN        = REQ_OFFSET_CIP_VENDOR_ID + 2;
	protected static final int REQ_OFFSET_PCCCDATA             = REQ_OFFSET_CIP_VENDOR_SN + 4;  //PCCC payload, including payload service code. 

	//PCCC reply offsets.
	protected static final int RSP_OFFSET_SERVICECODE          = 0x00;
	/**
	 * Reply offsets put PCCC data at byte 11: service, reserved, general status, additional status
	 * size, then the 7-byte requestor ID block.
	 */
	protected static final int RSP_OFFSET_RESERVED1            = RSP_OFFSET_SERVICECODE + 1;
	protected static final int RSP_OFFSET_GENERALSTATUS        = RSP_OFFSET_RESERVED1 + 1;
	protected static final int RSP_OFFSET_ADDITIONALSTATUSSIZE = RSP_OFFSET_GENERALSTATUS + 1;
	protected static final int RSP_OFFSET_REQUESTOR_ID_LENGTH  = RSP_OFFSET_ADDITIONALSTATUSSIZE + 1;
	protected static final int RSP_OFFSET_CIP_VENDOR_ID        = RSP_OFFSET_REQUESTOR_ID_LENGTH + 1;
	protected static final int RSP_OFFSET_CIP_VENDOR_SN        = RSP_OFFSET_CIP_VENDOR_ID + 2;
	protected static final int RSP_OFFSET_PCCCDATA             = RSP_OFFSET_CIP_VENDOR_SN + 4; //PCCC payload, including payload service code.
	
	/**
	 * Written into every requestor ID block and into both Forward Open and Forward Close requests.
	 */
	protected static final short VENDOR_ID                 = 0x455;
	protected static final int   VENDOR_SN                 = 0x07;    
    
    //Path segment encoding info.
	protected static final byte PATHSEGMENT_TYPE_CLASSID      = 0x20;
	protected static final byte PATHSEGMENT_TYPE_INSTANCEID   = 0x24;
	protected static final byte PATHSEGMENT_TYPE_MEMBERID     = 0x28;
	protected static final byte PATHSEGMENT_TYPE_SYMBOLICID   = (byte)0x91;
	/**
	 * encodePathSegment ORs these size flags into a segment type, turning class 0x20 into 0x21 for
	 * a 16-bit ID or 0x22 for a 32-bit one.
	 */
	protected static final byte PATHSEGMENT_SIZE_16BIT        = 0x01;
	protected static final byte PATHSEGMENT_SIZE_32BIT        = 0x02;

	//CIP Multiple Service reply offsets.
	protected static final int RSP_OFFSET_SERVICECOUNT        = 0x04;
	/**
	 * In a Multiple Service reply the service count sits at byte 4 and the offset table follows at
	 * byte 6.
	 */
	protected static final int RSP_OFFSET_SERVICEOFFSETTABLE  = RSP_OFFSET_SERVICECOUNT + 2;

	protected static final byte CONNECTION_MANAGER_CLASS  = 0x006;
	protected static final byte CONNECTION_MANAGER_INSTANCE  = 0x001;	
	protected static final byte KICK_TIMER_CLASS = 0x68;	
	protected static final byte MESSAGE_ROUTER_CLASS = 2;
	
	protected static final byte READ_CLASS = 0x72;
	protected static final byte STATUS_CLASS = (byte) 0xAC;	
	protected static final byte REGULAR_INSTANCE = 1;	
	protected static final byte LOGIX_INSTANCE = 2;	
	protected static final byte DHPLUS_INSTANCE = (byte) 0xA6;	

	protected static final byte SERVICECODE_UNCONNECTEDSEND  = 0x52;
	protected static final byte SERVICECODE_MULTIPLESERVICE  = 0x0A;

	//CIP-PCCC related constants.
	protected static final byte PCCC_CLASS                    = 0x67;
	protected static final byte PCCC_INSTANCE                 = 0x01;
	// Service codes.
	protected static final byte SERVICECODE_PCCC              = 0x4B;
	protected static final byte RSP_SERVICECODE_PCCC          = (byte)0xcb;

	protected static final byte STATUS_SUCCESS           = 0x00;
	protected static final byte STATUS_PARTIALRESPONSE   = 0x06;		
	
	//Protocol specific constants
	protected static final int SIZE_MAX_PACKET_SIZE          = 0x01f4;
	/**
	 * A 500-byte packet budget, less 12 + 18 bytes of request framing added at this layer, bounds
	 * the PCCC block size.
	 */
	protected static final int SIZE_REQUEST_HEADER           = 0x000c;
	protected static final int SIZE_SERVICE_REQUEST_OVERHEAD = 0x0012;
	protected static final int SIZE_RESPONSE_HEADER          = 0x0006;
	protected static final int SIZE_SERVICE_RESPONSE_OVERHEAD = 0x000a;
	
	/**
	 * Channel and slot feed decodeConnectionPath only when the path string is empty.
	 */
	protected int channel;
	protected int slot;
	protected int dHRioChannel;
	protected int dHPlusStation;
	/**
	 * Route bytes from decodeConnectionPath; the count is always even, so halving the length gives
	 * an exact word count.
	 */
	protected byte[] connectionPath;

	/**
	 * Static, so one lock serializes connection-ID access across every instance of the class.
	 */
	private static Object connectionIDLock = new Object();
	/**
	 * Integer.MIN_VALUE in either ID means no open connection; handleReply and combineRequests
	 * reset the IDs to it.
	 */
	protected int otConnectionID;
	protected int toConnectionID;
	protected short connectionSN;
	protected byte lastStatus;
	/**
	 * Set only by isActive, on every call; null until that first call.
	 */
	protected DateTime lastCommunication;
	protected long connectionTimeoutmS;

	protected AbstractNodeDriver driver;
	/**
	 * 500 minus the lower protocol's header size, fixed in the constructor.
	 */
	protected int maxPacketByteSize = SIZE_MAX_PACKET_SIZE;
	
	/**
	 * May be null in the wrapping and reply paths, which check it; the delegating methods and the
	 * constructor call it directly.
	 */
	private IABProtocol protocol;  //lower level protocol, if present.

	//Forward Open constants.
	protected static final byte FWDOPEN_SERVICECODE = 0x54;
	protected static final byte FWDOPEN_SERVICERESPONSECODE = (byte) 0xD4;
	/**
	 * Tick 9 and timeout 4 are the Forward Open's first two parameter bytes; the timeout also
	 * feeds connectionTimeoutmS.
	 */
	private static final byte FWDOPEN_DEFAULT_TIMEOUTTICK = 9;
	private static final byte FWDOPEN_DEFAULT_TIMEOUT = 4;
	private static final byte FWDOPEN_DEFAULT_TIMEOUTMULTIPLIER = 2;
	/**
	 * 4,000,000 microseconds, a 4-second requested packet interval for both directions.
	 */
	private static final int FWDOPEN_DEFAULT_RPI = 4000000;
	private static final short FWDOPEN_DEFAULT_NETCONNECTION_PARAMS = 0x4302;
	private static final byte FWDOPEN_TRANSPORTTRIGGER = (byte) 0xA3;
	/**
	 * A Forward Open reply carries the O-to-T ID at byte 4, after the four-byte service header,
	 * and the T-to-O ID at byte 8.
	 */
	protected static final int RSP_FWDOPEN_OFFSET_OTCONNECTIONID = 4;
	protected static final int RSP_FWDOPEN_OFFSET_TOCONNECTIONID = 8;

	/**
	 * Requires a non-null lower protocol, whose header size is taken from the packet budget; a
	 * malformed path string throws from decodeConnectionPath.
	 */
	public ABCIPCNBProtocol(AbstractNodeDriver driver, IABProtocol protocol, String path) throws Exception {
		
		super();
		
		this.driver = driver;
		this.protocol = protocol;
		
		decodeConnectionPath(path);
		connectionSN = -1;
		otConnectionID = Integer.MIN_VALUE;
		toConnectionID = Integer.MIN_VALUE;
		maxPacketByteSize = SIZE_MAX_PACKET_SIZE - protocol.getMaxHeaderByteSize();
		lastCommunication = null;
		// 2^4 × 4,000,000 / 1000 = 64,000 ms, minus a 2,000 ms margin, gives 62,000 ms before
		// isActive treats the connection as idle.
		connectionTimeoutmS = (long) (Math.pow(2, FWDOPEN_DEFAULT_TIMEOUT)*FWDOPEN_DEFAULT_RPI/1000) - 2000;
	}
	
	protected int getOTConnectionID() {
		synchronized(connectionIDLock) {
			return otConnectionID;
		}
	}

	protected void setOTConnectionID(int otConnectionID) {
		synchronized(connectionIDLock) {
			this.otConnectionID = otConnectionID;
		}
	}

	protected int getTOConnectionID() {
		synchronized(connectionIDLock) {
			return toConnectionID;
		}
	}
	
	protected void setTOConnectionID(int toConnectionID) {
		synchronized(connectionIDLock) {
			this.toConnectionID = toConnectionID;
		}
	}
	
	/**
	 * Picks a random int under the lock and stores it as the T-to-O ID before returning it, so
	 * isActive sees a set ID from then on.
	 */
	protected int getNewTOConnectionID() {
		synchronized(connectionIDLock) {
			Random random = new Random();
			random.setSeed(System.currentTimeMillis());
			
			this.toConnectionID = random.nextInt();
			return this.toConnectionID;
		}		
	}

	/**
	 * Space left for PCCC data: maxPacketByteSize less 12 + 18, e.g. 500 − H − 30 for a lower
	 * header of H bytes.
	 */
	public int getMaxBlockSize() {
	    
        return maxPacketByteSize - SIZE_REQUEST_HEADER - SIZE_SERVICE_REQUEST_OVERHEAD;
	}
	
    /**
     * Builds an Execute PCCC request to class 0x67 instance 1; the transaction argument is not
     * used at this layer.
     */
    @Override
    public ByteBuffer wrap(ByteBuffer data, short transaction) {

        int dataLength = data.limit();
        
        ByteBuffer buf = ByteBuffer.allocate(dataLength + 100);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        
        // Create the PCCC wrapper.
        buf.put(SERVICECODE_PCCC);  //Bare CIP-PCCC service request.
        // path model:  8 bit count, then the segments
        ByteBuffer path = encodePath(PCCC_CLASS, PCCC_INSTANCE);
        // encodePath here yields 0x20 0x67 0x24 0x01, four bytes, so the size byte is 2.
        buf.put((byte)(path.limit() / 2));   //size is in multiples of 16 bits.
        buf.put(path);
        // 7 counts the length byte itself plus the 2-byte vendor ID and 4-byte serial number.
        buf.put((byte)7);    //Requestor ID length.
        buf.putShort(VENDOR_ID);  //Vendor ID.
        buf.putInt(VENDOR_SN);  //Vendor SN.
                        
        // Copies data from its position to its limit; the allocation, sized from the limit plus
        // 100 bytes of headroom, covers the 13-byte header.
        buf.put(data);
        // Limit at the written end and position 0, so callers read exactly the built message.
        buf.limit(buf.position());
        buf.position(0);
        
        return buf;
    
    }
    
    @Override
    public ByteBuffer wrap(ByteBuffer addressBuf, ByteBuffer data, short transaction) {
        
        return null;
        
    }
    
    /**
     * Only the first request in the list is sent, so an empty list throws
     * IndexOutOfBoundsException; a null list just marks the connection closed and returns an empty
     * list.
     */
    @Override
    public List<ByteBuffer> combineRequests(List<ByteBuffer> requests, boolean useConnection) {
        
        List<ByteBuffer> result = new ArrayList<ByteBuffer>();
        
        if (requests == null) {
            setTOConnectionID(Integer.MIN_VALUE);
        } else if (useConnection) {

            // isActive also refreshes lastCommunication, so a stale or never-used link gets a
            // Close then Open queued ahead of the request, both with transaction 0.
            if (!isActive()) {
                
                //Close any previous connection before opening a new one.
                result.add(protocol != null ? protocol.wrap(createForwardCloseRequest(), (short)0) : createForwardCloseRequest());
                result.add(protocol != null ? protocol.wrap(createForwardOpenRequest(), (short)0) : createForwardOpenRequest());
            }
            
            ByteBuffer addressBuf = ByteBuffer.allocate(4);
            addressBuf.order(ByteOrder.LITTLE_ENDIAN);
            // The ID read here may still be the old or unset one; updateTransaction rewrites the
            // address once handleReply has stored the new IDs.
            addressBuf.putInt(getOTConnectionID());
            addressBuf.position(0);
            
            result.add(protocol != null ? protocol.wrap(addressBuf, requests.get(0), (short)0) : requests.get(0));

        } else {
            
            result.add(protocol != null ? protocol.wrap(wrap_Unconnected(requests.get(0)), (short)0) : requests.get(0));
        }
        
        return result;
        
    }

    /**
     * Nests an already-built request in an Unconnected Send to the Connection Manager, followed by
     * the route that the target forwards it along.
     */
    private ByteBuffer wrap_Unconnected(ByteBuffer data) {
    
        int dataLength = data.limit();
        
        ByteBuffer buf = ByteBuffer.allocate(dataLength + 100);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        
        // Create the Unconnected Send wrapper for this request.
        buf.put(SERVICECODE_UNCONNECTEDSEND);
        // path model:  8 bit count, then the segments
        ByteBuffer path = encodePath(CONNECTION_MANAGER_CLASS, CONNECTION_MANAGER_INSTANCE);
        buf.put((byte)(path.limit() / 2));   //size is in multiples of 16 bits.
        buf.put(path);
        // Priority/time-tick 9 and timeout 4 ticks bound how long the target waits on the routed
        // request.
        buf.put((byte)9);  //priority/time_tick
        buf.put((byte)4);  //timeout
        // The unpadded length; a 13-byte request is recorded as 13 and then gets one pad byte.
        buf.putShort((short) dataLength ); 
        buf.put(data);
        // Keeps the route-path fields that follow on a 16-bit boundary.
        if (dataLength % 2 != 0) buf.put((byte)0x00);
        buf.put((byte) (connectionPath.length / 2));     //length of connectionRoutePath in words
        buf.put((byte)0x00); // reserved
        buf.put(connectionPath);
        buf.limit(buf.position());
        buf.position(0);
        
        return buf;
        
    }
    
    /**
     * Class 2, instance 1 segments, appended after the route so the connection ends at the message
     * router.
     */
    private static final byte[] FWDOPEN_CL_EPATH = {0x20, 0x02, 0x24, 0x01};  //Path to message router.
    
    protected static final byte   FWDCLOSE_SERVICECODE           = 0x4E;
    protected static final byte   FWDCLOSE_SERVICERESPONSECODE   = (byte) 0xce;
    private static final byte FWDCLOSE_DEFAULT_TIMEOUTTICK = 5;
    /**
     * Tick 5 and timeout 0xF7 are the Forward Close's first two parameter bytes.
     */
    private static final byte FWDCLOSE_DEFAULT_TIMEOUT = (byte) 0xF7;

    /**
     * The 100-byte buffer fits 46 fixed bytes plus the route, so it holds connection paths up to
     * 54 bytes; longer ones raise BufferOverflowException.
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
        buf.putInt(0); // O to T Connection ID so far, indicate we have none.
        // Side effect: a fresh T-to-O ID is stored, and the next line records a new connection
        // serial number.
        buf.putInt(getNewTOConnectionID()); // T to O Connection ID, chosen by us.
        connectionSN = ABCIPConnectionSNManager.getNextConnectionSN(driver);
        buf.putShort(connectionSN); // Connection SN
        buf.putShort(VENDOR_ID); // Vendor ID.
        buf.putInt(VENDOR_SN); // Vendor originator SN.
        buf.put((byte) 0x02); // Connection timeout multiplier
        buf.put((byte) 0x0); // Padding 0x000000 
        buf.put((byte) 0x0);
        buf.put((byte) 0x0);
        buf.putInt(FWDOPEN_DEFAULT_RPI); // O to T RPI rate, in microseconds
        buf.putShort(FWDOPEN_DEFAULT_NETCONNECTION_PARAMS); // O to T Connection parameters
        buf.putInt(FWDOPEN_DEFAULT_RPI); // T to O RPI rate, in microseconds
        buf.putShort(FWDOPEN_DEFAULT_NETCONNECTION_PARAMS); // T to O Connection parameters 
        buf.put(FWDOPEN_TRANSPORTTRIGGER); //Transport trigger code, class 3 connection.
        // Route plus router path in words; for route "1,0", (2 + 4) / 2 = 3.
        buf.put((byte) ((connectionPath.length + FWDOPEN_CL_EPATH.length) / 2));     //Length of connection path in words.
        buf.put(connectionPath);
        buf.put(FWDOPEN_CL_EPATH);
        buf.limit(buf.position());
        buf.position(0);
        
        return buf;
    
    }

    /**
     * Holds 22 fixed bytes plus the route in its 100-byte buffer; the serial number comes from
     * ABCIPConnectionSNManager keyed by driver name, not from the connectionSN field.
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
        buf.putShort(ABCIPConnectionSNManager.getLastConnectionSN(driver.getName())); // the connection being closed connectionSN
        buf.putShort(VENDOR_ID); // Vendor ID.
        buf.putInt(VENDOR_SN); // Vendor originator SN.
        buf.put((byte) ((connectionPath.length + FWDOPEN_CL_EPATH.length) / 2));     //length of connectionPath in words
        buf.put((byte)0x00); // reserved
        buf.put(connectionPath);
        buf.put(FWDOPEN_CL_EPATH);
        buf.limit(buf.position());
        buf.position(0);
        
        return buf;
    
    }

    @Override
    public ByteBuffer createConnect(short transaction) {
        
        //Protocol knows nothing about sessions, or connections at this level.
        return protocol.createConnect(transaction);
        
    }
    
    @Override
    public ByteBuffer createDisconnect(short transaction) {
        return protocol.createDisconnect(transaction);
    }

    /**
     * lastStatus is a signed byte, so a status of 0xFF is returned as −1.
     */
    @Override
    public long getLastStatus() {
        
        return lastStatus;
        
    }
    
    /**
     * Lower header plus this layer's 30 bytes, the counterpart of the subtraction made in the
     * constructor.
     */
    @Override
    public int getMaxHeaderByteSize() {
        
        return (SIZE_MAX_PACKET_SIZE - maxPacketByteSize) + SIZE_REQUEST_HEADER + SIZE_SERVICE_REQUEST_OVERHEAD;
        
    }
        
    @Override
    public int getMessageLength(ByteBuffer buf) {
        
        return protocol.getMessageLength(buf);
        
    }
    
    @Override
    public short getTransaction(ByteBuffer buf) {
        
        return protocol.getTransaction(buf);
        
    }
    
    /**
     * True only when a prior call happened within 62,000 ms and a T-to-O ID is set; every call
     * resets the timer, so the first call always returns false.
     */
    @Override
    public boolean isActive() {
        
        boolean connected = lastCommunication != null &&  
                (lastCommunication.getJavaTime() + connectionTimeoutmS) > DateTime.now().getJavaTime() &&
                getTOConnectionID() != Integer.MIN_VALUE;
        
        lastCommunication = DateTime.now(); 
        
        return connected;
        
    }

    /**
     * Lets the lower protocol place the position at the CIP reply, then moves it to the PCCC data;
     * Forward Open/Close replies succeed but leave the position at the limit.
     */
    @Override
    public boolean findDataPosition(ByteBuffer buf) {
        
        boolean successful = false;
        int dataPos =  buf.limit();

        buf.position(0);

        if (protocol.findDataPosition(buf)) { 
            
            buf.order(ByteOrder.LITTLE_ENDIAN);
            
            if (buf.limit() > 0) {

                byte serviceCode = buf.get();

                switch (serviceCode) {
                    case RSP_SERVICECODE_PCCC:
                        // get() has already advanced one byte past the service code, so the
                        // position plus 10 lands on byte 11 of the reply.
                        dataPos = buf.position() + RSP_OFFSET_PCCCDATA - 1;  //offset is relative to the service code byte.
                        successful = true;
                        break;
                    case FWDOPEN_SERVICERESPONSECODE:
                    case FWDCLOSE_SERVICERESPONSECODE:
                        successful = true;
                        break;  
                    default:
                        break;
                }
            } 

        } 
        
        // Failed or non-PCCC replies end with position at the limit, leaving nothing to read.
        buf.position(dataPos);
        
        return successful;
        
    }

    /**
     * Returns true for PCCC replies, for any Forward Close reply, and for a Forward Open reply
     * only when its status is 0; the connection-ID state is updated as a side effect.
     */
    @Override
    public boolean handleReply(ByteBuffer buf) {
                
        boolean successful = false;
        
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
            
            // At least three bytes are needed to read the general status at offset 2.
            if (buf.limit() > 2) {

                byte serviceCode = buf.get(RSP_OFFSET_SERVICECODE);
                lastStatus = buf.get(RSP_OFFSET_GENERALSTATUS);
                
                switch (serviceCode) {
                case RSP_SERVICECODE_PCCC:
                    successful = true;
                    break;
                case FWDCLOSE_SERVICERESPONSECODE:
                    setTOConnectionID(Integer.MIN_VALUE);  //FWDOPEN connection is closed no matter what.
                    setOTConnectionID(Integer.MIN_VALUE);
                    connectionSN = -1;
                    successful = true;  
                    break;
                case FWDOPEN_SERVICERESPONSECODE:
                    if (lastStatus == STATUS_SUCCESS) {
                        // Both IDs come from the target's reply, replacing the T-to-O ID chosen in
                        // createForwardOpenRequest.
                        setOTConnectionID(buf.getInt(RSP_FWDOPEN_OFFSET_OTCONNECTIONID));
                        setTOConnectionID(buf.getInt(RSP_FWDOPEN_OFFSET_TOCONNECTIONID));
                    
                        successful = true;                
                    } else {
                        setTOConnectionID(Integer.MIN_VALUE);  //FWDOPEN connection is closed no matter what.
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
     * Returns a slice starting at the PCCC data for PCCC replies, an empty slice for other
     * replies, or null if the lower unwrap yields null.
     */
    @Override
    public ByteBuffer unwrap(ByteBuffer buf) {
                
        buf.position(0);

        if (protocol != null) {
            
            buf = protocol.unwrap(buf);
            
        }
        
        if (buf != null) {

            int dataPos = buf.limit();
                        
            buf.order(ByteOrder.LITTLE_ENDIAN);
            
            if (buf.limit() > 2) {
                
                byte serviceCode = buf.get(RSP_OFFSET_SERVICECODE);
                lastStatus = buf.get(RSP_OFFSET_GENERALSTATUS);
                
                if (serviceCode == RSP_SERVICECODE_PCCC) {
                    dataPos = RSP_OFFSET_PCCCDATA;
                } 

            } 
            
            buf.position(dataPos);

            return buf.slice();
        }

        return null;
     
    }

    @Override
    public ByteBuffer unwrapAddress(ByteBuffer buf) {
        
        return protocol.unwrapAddress(buf);
    }

    @Override
    public boolean updateAddress(ByteBuffer addressBuf, ByteBuffer dataBuf) { 
        
        return protocol.updateAddress(addressBuf, dataBuf);
        
    }
        
    /**
     * While a connection is set, writes the current O-to-T ID into the request's address before
     * the lower protocol sets the transaction.
     */
    @Override
    public boolean updateTransaction(ByteBuffer buf, short transaction) {

        if (getTOConnectionID() != Integer.MIN_VALUE) {
        
            ByteBuffer addressBuf = ByteBuffer.allocate(4);
            addressBuf.order(ByteOrder.LITTLE_ENDIAN);
            addressBuf.putInt(getOTConnectionID());
            addressBuf.position(0);
            
            protocol.updateAddress(addressBuf, buf);
            
        }
        
        short tns = transaction;
    
        if (protocol != null) {
        
            return protocol.updateTransaction(buf, tns);
            
        }
        
        return true;
    
    }
  
    /**
     * The 12-byte buffer fits two 6-byte segments, the largest encodePathSegment writes.
     */
    protected ByteBuffer encodePath(int classID, int instanceID) {      
         // Pessimistic prealloc, to avoid possibility of reallocs deeper down.
         ByteBuffer buf = ByteBuffer.allocate(12);
         buf.order(ByteOrder.LITTLE_ENDIAN);

         encodePathSegment(buf, PATHSEGMENT_TYPE_CLASSID, classID);
         encodePathSegment(buf, PATHSEGMENT_TYPE_INSTANCEID, instanceID);
         
         buf.limit(buf.position());
         buf.position(0);   
         
         return buf;
    }
 
    /**
     * The symbolic segment comes first, ahead of the class and instance segments.
     */
    protected ByteBuffer encodePath(int classID, int instanceID, String symbolicName) {
        // Pessimistic prealloc, to avoid possibility of reallocs deeper down. 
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
     * Picks the narrowest form by magnitude; id 300 gives 0x21 0x00 0x2C 0x01, a pad byte then a
     * little-endian short.
     */
    protected void encodePathSegment(ByteBuffer buf, byte segmentType, int id) {

        if (Math.abs(id) <= 255) {            
            
            buf.put(segmentType);
            buf.put((byte)id);
           
        } else if (Math.abs(id) <= 65535) {
            
            buf.put((byte)(segmentType | PATHSEGMENT_SIZE_16BIT));
            buf.put(  (byte) 0);
            buf.putShort((short) id);
  
        } else {
            
            buf.put((byte)(segmentType | PATHSEGMENT_SIZE_32BIT));
            buf.put( (byte) 0);
            buf.putInt(id);
  
        }   
    }
   
    /**
     * Writes type, character count, the name bytes, then a pad byte for odd lengths; "Tag" becomes
     * 0x91 0x03 'T' 'a' 'g' 0x00.
     */
    protected void encodePathSymbolicName(ByteBuffer buf, byte segmentType, String symbolicName) {

        buf.put(segmentType);
        
        int len = symbolicName.length();
        
        buf.put((byte)len);
        buf.put(symbolicName.getBytes());
         
        if (len % 2 != 0) {
            buf.put((byte) 0);
        }       
        
    }

    @Override
    public boolean getAddress(ByteBuffer buf) {

        return false;
        
    }

    /**
     * Parses comma-separated decimal bytes such as "1,0" into {1, 0}; an odd count like "1,0,2"
     * throws, and an empty string builds a two-byte path from channel and slot.
     */
    protected void decodeConnectionPath(String path) throws Exception {
        
        byte connectionPath[] = null;
        
        if (path.isEmpty()) {
            connectionPath = new byte[2];
            int ndx = 0;
            connectionPath[ndx++] = (byte)channel;
            connectionPath[ndx++] = (byte)slot;
        } else { 
            String[] pathElements = path.split(",");
            if (pathElements.length % 2 != 0) {
                throw new Exception(String.format("Path has odd number of elements - %s.", path));
            } else {
                int size = pathElements.length;
                connectionPath = new byte[size];
                int ndx = 0;
                for (String element : pathElements) {
                    try {
                        // Byte.parseByte accepts only −128 to 127 without surrounding spaces, so
                        // "1,300" or "1, 0" ends up as an "Invalid path" exception.
                        connectionPath[ndx++] = Byte.parseByte(element); 
                    } catch (Exception err) {
                        throw new Exception(String.format("Invalid path - %s.", path));
                    }
                }
            }
        }
        
        this.connectionPath = connectionPath;  //byte[] sent in msg pkts as-is.
        
    }
    
}
