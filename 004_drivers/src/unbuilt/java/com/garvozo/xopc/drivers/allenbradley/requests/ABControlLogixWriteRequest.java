/*
 * Builds a write to a ControlLogix or CompactLogix controller, sends it piece by piece through a
 * transport, and sets a status on each caller's write item from the replies. The constructor pairs
 * each item with its address, and buildWriteRequest encodes runs of items that share a group
 * number, plus separate LEN and DATA sub-requests for string values, into one combined list of
 * buffers. sendMessage takes the first buffer, stamps it with a transaction number and writes it
 * to the driver's channel. receiveMessage matches reply results to groups and returns PostAgain
 * while buffers remain. fail and the bypass path mark items BAD and release the transaction.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.AbstractWriteRequest;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABControlLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseOperation;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseStatus;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixTagManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * Write request whose key is the transaction number that the transport assigns to the buffer
 * currently in flight.
 */
public class ABControlLogixWriteRequest extends AbstractWriteRequest<byte[]> {

    private final LoggerEx log;

    /**
     * Combined buffers still to send; sendMessage removes the head once it has a transaction, and
     * null means the build failed.
     */
    private List<ByteBuffer> requestList;
    private ControlLogixDriver driver;
    private ITransport transport;
    /**
     * Volatile so a value set by sendMessage or fail is seen by threads calling receiveMessage or
     * getKey; 0 means no transaction is outstanding.
     */
    private volatile int transaction;
    private ABControlLogixTagManager tagManager;
    /**
     * Starts true and is cleared by fail once items have been marked BAD, which stops
     * isRetryAllowed from allowing a retry.
     */
    private volatile boolean retryAgain;
    /**
     * Wrapped copies of the caller's items in the caller's order; group matching in receiveMessage
     * relies on this order.
     */
    private List<ControlLogixWriteItem> writeItems;

    public ABControlLogixWriteRequest(List<? extends WriteItem> items,
                                      ControlLogixDriver driver,
                                      ITransport transport,
                                      ABControlLogixTagManager tagManager) {
        super(items, driver.getTimeout());

        this.driver = driver;
        this.transport = transport;
        this.tagManager = tagManager;
        retryAgain = true;

        // Each item's address object is cast to ABControlLogixAddress, so an item carrying any
        // other address type throws ClassCastException here.
        writeItems = new ArrayList<ControlLogixWriteItem>(items.size());
        for(WriteItem item : items) {
            writeItems.add(new ControlLogixWriteItem(item, (ABControlLogixAddress)item.getAddressObject()));
        }

        this.log = driver.getLogger().createSubLogger(this.getClass());

        // An empty list is only logged; buildWriteRequest then finds no requests and leaves
        // requestList null.
        if (items.size() == 0)
        {
            log.error("Write request constructor items size is 0.");
        }

        buildWriteRequest();

        if (log.isTraceEnabled()) {
            log.trace(String.format("Created write request for %d write items.", writeItems.size()));
            for(ControlLogixWriteItem item : writeItems) {
                log.trace(String.format("Writing to address: %s, value: %s",
                        item.getWriteItem().getAddress(),
                        item.getWriteItem().getWriteValue()));
            }
        }
    }

    /**
     * Fills requestList from writeItems. Consecutive non-string items with the same group number
     * share one transport buffer. For items A(1), B(1), C(2): A and B are collected, C's differing
     * group flushes [A, B] into one buffer, and the final flush after the loop sends [C]. Items
     * whose data type has format code 0 are handled as strings instead of being grouped. Any
     * exception leaves requestList null, so sendMessage sends nothing.
     */
    private void buildWriteRequest() {
        try {
            List<ByteBuffer> requests = new ArrayList<ByteBuffer>();
            List<ByteBuffer> addlRequests = new ArrayList<ByteBuffer>();
            List<WriteItem> groupList = new ArrayList<WriteItem>();
            int groupNumber = 1;

            for (ControlLogixWriteItem item : writeItems) {
                // logging for this IOI transaction....
                if (driver.isTagMonitored(item.getWriteItem().getAddress())) {
                    driver.logTagMonitorInfo("Write request being built for %s.", item.getWriteItem().getAddress());
                }

                ABControlLogixAddress address = item.getAddress();
                // A flush needs a collected item, so the first item never flushes even when its
                // group number is not 1.
                if (address.getGroupNumber() != groupNumber && groupList.size() > 0) {
                    ByteBuffer buf = transport.createWriteRequest(groupList);

                    if (buf == null) {
                        log.error(String.format("null write request. groupList size=%d, first item=%s",
                                groupList.size(),
                                (groupList.size() > 0 ?
                                        groupList.get(0) :
                                        "")));
                    } else {
                        requests.add(buf);
                    }
                    // The list is cleared even when encoding returned null, so those items get no
                    // buffer and no status from this build.
                    groupList.clear();
                    groupNumber = address.getGroupNumber();
                }

                // Format code 0 marks a string structure that the transport cannot encode as one
                // value; it is written as two sub-requests, and the item is never added to
                // groupList.
                if (address.getMemberCLDataType().getFormatCode() == 0) {
                    if (item.getWriteItem().getWriteValue().getValue() != null &&
                            item.getWriteItem().getWriteValue().getValue() instanceof String) {
                        String value = item.getWriteItem().getWriteValue().getValue().toString();
                        // The value is sent only if its length fits the data type's maximum write
                        // size; for example, a 90-character value against a maximum of 82 sets the
                        // item BAD and builds nothing.
                        if (address.getMemberCLDataType().getMaxWriteSize() >= value.length()) {
                            buildStringWriteRequest(item.getWriteItem(), requests, addlRequests);
                        } else {
                            item.getWriteItem().setWriteStatus(StatusCode.BAD);
                            log.error(String.format("Error writing string value for tag %s. Attempting to write a string value with a length of " +
                                            "% d that exceeds the ControlLogix or CompactLogix maximum size of %d for the data type.",
                                    address.getAddress(),
                                    value.length(),
                                    address.getMemberCLDataType().getMaxWriteSize()));
                        }
                    } else {
                        item.getWriteItem().setWriteStatus(StatusCode.BAD);
                        log.error(String.format("Error writing string value for tag %s. Value is null or not a string.",
                                address.getAddress()));
                    }
                } else {
                    groupList.add(item.getWriteItem());
                }
            }

            // Flushes the last run, which the loop only flushes when a later group number appears.
            if (groupList.size() > 0) {
                ByteBuffer buf = transport.createWriteRequest(groupList);

                if (buf == null) {
                    log.error(String.format("null write request. groupList size=%d, first item=%s",
                            groupList.size(),
                            (groupList.size() > 0 ?
                                    groupList.get(0) :
                                    "")));
                } else {
                    requests.add(buf);
                }
            }

            // Combine the primary and additional requests...
            if (addlRequests.size() > 0) {
                // LEN sub-requests are appended after every primary and DATA request, so string
                // lengths are written after the data.
                requests.addAll(addlRequests);
            }
            if (requests != null && requests.size() > 0) {
                // The transport merges the separate buffers into the list that sendMessage walks
                // one buffer at a time.
                this.requestList = transport.combineRequests(requests, true);
            } else {
                this.requestList = null;
                log.warn("Error building write request.");
            }
        } catch(Exception ex) {
            this.requestList = null;
            log.error("Error building write request.", ex);
        }
    }

    /**
     * Splits a string write into a LEN write of the character count and a DATA[0] write of the
     * value, both built against the tag path. An address such as "Str.X" loses its last segment to
     * give "Str.LEN" and "Str.DATA[0]", and the value "ABC" writes 3 to LEN. An address without a
     * dot makes substring throw; that is caught and logged, and no buffer is added.
     */
    private void buildStringWriteRequest(WriteItem item, List<ByteBuffer> requests, List<ByteBuffer> addlRequests) {
        try {
            String stringValue = (String) TypeUtilities.coerceGeneric(item.getWriteValue().getValue(), String.class);

            String tagName = item.getAddress();
            int ndx = tagName.lastIndexOf('.');
            tagName = tagName.substring(0, ndx);

            String lenAddress = String.format("%s.LEN", tagName);
            // The LEN buffer goes to addlRequests so buildWriteRequest can place it after the DATA
            // buffers.
            ByteBuffer buf = buildWriteSubRequest(lenAddress, new Variant(stringValue.length()));
            if (buf != null) {
                addlRequests.add(buf);
            }

            String dataAddress = String.format("%s.DATA[0]", tagName);
            buf = buildWriteSubRequest(dataAddress, item.getWriteValue());
            if (buf != null) {
                requests.add(buf);
            }
        } catch(Exception e) {
            log.error(String.format("Error building string write request for: %s, value: %s",
                    item.getAddress(),
                    item.getWriteValue()), e);
        }
    }

    /**
     * Encodes one write to an address given as text rather than from a caller's item. A new
     * address object is resolved through the tag manager, wrapped in a CLWriteItem, and passed
     * alone to the transport. Returns null when the address cannot be resolved or the transport
     * returns no buffer; other exceptions reach the caller's catch.
     */
    private ByteBuffer buildWriteSubRequest(String address, Variant dataValue) {
        List<WriteItem> groupList = new ArrayList<WriteItem>();
        try {
            ABControlLogixAddress clAddress = new ABControlLogixAddress(address, tagManager, true);

            // Member IDs are resolved explicitly before encoding, so the transport can address the
            // LEN or DATA member inside the tag.
            clAddress.setMemberIDList(tagManager.getMemberIDList(clAddress));

            CLWriteItem writeItem = new CLWriteItem(dataValue, address, clAddress);

            groupList.add(writeItem);
            ByteBuffer buf = transport.createWriteRequest(groupList);

            if (buf == null) {
                log.error(String.format("null write request. groupList size=%d, first item=%s",
                        groupList.size(),
                        (groupList.size() > 0 ?
                                groupList.get(0).getAddress() :
                                "")));
            }

            return buf;
        } catch (AddressNotFoundException e) {
            log.error(String.format("Error building write sub request for: %s, value: %s", address, dataValue), e);
        }

        return null;
    }

    /**
     * The transaction number is the key used to match incoming replies to this request; it is 0
     * before sending and after fail.
     */
    @Override
    public Object getKey() {
        return getTransaction();
    }

    private int getTransaction() {
        return transaction;
    }

    private void setTransaction(int transaction) {
        this.transaction = transaction;
    }

    /**
     * Reads the driver's timeout on each call, so a change in the driver takes effect even though
     * the superclass received the value at construction.
     */
    public int getTimeout() {
        return driver.getTimeout();
    }

    /**
     * Releases the current transaction, then decides whether to give up. On TIMEOUT, items are set
     * BAD and retry is disabled only if transport.notifyTimeout returns true; otherwise the items
     * keep their status and retry stays allowed. Every other failure type disables retry and sets
     * all items BAD. The closing warning fires whenever no item was marked, including for an empty
     * item list.
     */
    public void fail(FailureType type, DriverState state, Exception ex) {
        boolean statusSet = false;
        int trans = getTransaction();
        // The number is read before it is zeroed, so the transport is told which transaction to
        // reset and the log can report it.
        transport.resetTransaction(trans);
        setTransaction(0);
        log.warnf("Write Request failed due to %s. First item: %s, Transaction: %d",
                type,
                writeItems != null && writeItems.size() > 0 ?
                        writeItems.get(0).getWriteItem().getAddress() : "Unknown",
                trans);
        // The detailed item list is built only at debug level; otherwise the first item is logged
        // again at warning level.
        if (type.equals(FailureType.TIMEOUT)) {
            if (transport.notifyTimeout(trans)) {
                retryAgain = false;
                if (log.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Write Request failed due to ");
                    sb.append(type);
                    sb.append(", Transaction: ");
                    sb.append(trans);
                    sb.append(", Item list: ");
                    if (writeItems != null && writeItems.size() > 0) {
                        boolean first = true;
                        for (ControlLogixWriteItem item : writeItems) {
                            if (first) {
                                first = false;
                            } else {
                                sb.append(", ");
                            }
                            sb.append(item.getWriteItem().getAddress());
                        }
                    } else {
                        sb.append("(no items)");
                    }
                    log.debug(sb.toString());
                } else {
                    log.warnf("Write Request failed due to %s. First item: %s, Transaction: %d",
                            type,
                            writeItems != null && writeItems.size() > 0 ?
                                    writeItems.get(0).getWriteItem().getAddress() : "Unknown",
                            trans);
                }
                for (ControlLogixWriteItem item : writeItems) {
                    if (driver.isTagMonitored(item.getWriteItem().getAddress())) {
                        driver.logTagMonitorInfo("%s being set to write status code of %s.",
                                item.getWriteItem().getAddress(), type.getStatusCode());
                    }
                    statusSet = true;
                    item.getWriteItem().setWriteStatus(StatusCode.BAD);
                }
            }
        } else {
            retryAgain = false;
            for(ControlLogixWriteItem item : writeItems) {
                if (driver.isTagMonitored(item.getWriteItem().getAddress())) {
                    driver.logTagMonitorInfo("%s being set to write status code of %s.",
                            item.getWriteItem().getAddress(), type.getStatusCode());
                }
                statusSet = true;
                item.getWriteItem().setWriteStatus(StatusCode.BAD);
            }
        }

        if (!statusSet){
            log.warn("fail() - write Item status was not set.");
        }
    }

    /**
     * Reports whether fail left retryAgain true; it is true for a new request and after a timeout
     * that notifyTimeout did not accept.
     */
    public boolean isRetryAllowed() {
        return retryAgain;
    }

    /**
     * Handles a reply to the buffer most recently sent. A 4-byte message starting with 0xFF 0xFF
     * is the bypass notice arranged by sendMessage and ends the request with every item BAD. Any
     * other message is parsed by the transport. The result is PostAgain while requestList still
     * holds buffers and Done once it is empty or null.
     */
    @Override
    public ReceiveAction receiveMessage(byte[] message, Object key) {
        boolean statusSet = false;

        // The bypass notice carries the transaction number little-endian in bytes 2 and 3; for
        // example, bytes FF FF 34 12 give 0x1234, which is handed back to the transport.
        if (message.length == 4 && message[0] == (byte)0xff && message[1] == (byte)0xff) {
            log.warn("Received bypass message.");

            ByteBuffer buf = java.nio.ByteBuffer.allocate(message.length);
            buf.put(message);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            Short transaction = buf.getShort(2);
            transport.resetTransaction(transaction);

            for(ControlLogixWriteItem item : writeItems) {
                if (driver.isTagMonitored(item.getWriteItem().getAddress())) {
                    driver.logTagMonitorInfo("%s being set to write status code of Bad_CommunicationError because request bypass detected.",
                            item.getWriteItem().getAddress());
                }
                item.getWriteItem().setWriteStatus(StatusCode.BAD);
            }
            statusSet = true;

            if (!statusSet){
                log.warn("Write Item status was not set.");
            }

            return ReceiveAction.Done;
        } else {
            // With no transaction outstanding, the message cannot belong to a buffer this request
            // sent, so it is not parsed and the request asks to be posted again.
            if (getTransaction() == 0) {
                log.warn("Received but transaction is 0.");
                return ReceiveAction.PostAgain;
            }

            java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(message.length);
            buf.put(message);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            List<ABResponseData> results = transport.handleReply(buf);

            // WRITE responses are counted from 1, so the nth WRITE result applies to items whose
            // address has group number n; this relies on replies arriving in group order and on
            // numbering starting at 1.
            int groupNumber = 0;
            if (results != null) {
                if (results.size() == 0) {
                    log.warn("Received but size of results are 0.");
                }
                for (ABResponseData data : results) {
                    ABResponseOperation operation = data.getOperation();
                    if (operation == ABResponseOperation.WRITE) {
                        groupNumber++;
                        if (data.getStatus() == ABResponseStatus.GENERAL_SUCCESS) {
                            for (ControlLogixWriteItem item : writeItems) {
                                ABControlLogixAddress address = item.getAddress();
                                if (address.getGroupNumber() == groupNumber) {
                                    if (log.isTraceEnabled()) {
                                        log.tracef("Successfull wrote to tag %s.", address.getAddress());
                                    }
                                    if (driver.isTagMonitored(item.getWriteItem().getAddress())) {
                                        driver.logTagMonitorInfo("%s being set to write status code of GOOD.",
                                                item.getWriteItem().getAddress());
                                    }
                                    item.getWriteItem().setWriteStatus(StatusCode.GOOD);
                                    statusSet = true;
                                }
                            }
                        } else {
                            // The warning is logged for every item, but only items in the current
                            // group are set BAD.
                            for(ControlLogixWriteItem item : writeItems) {
                                log.warn(String.format("Bad status received for write of %s. Status: %d",
                                        item.getWriteItem().getAddress(), data.getStatus().getCode()));
                                ABControlLogixAddress address = (ABControlLogixAddress) item.getWriteItem().getAddressObject();
                                if (address.getGroupNumber() == groupNumber) {
                                    if (driver.isTagMonitored(item.getWriteItem().getAddress())) {
                                        driver.logTagMonitorInfo("%s being set to write status code of Bad_CommunicationError because CIP service response status is %d",
                                                item.getWriteItem().getAddress(), data.getStatus().getCode());
                                    }
                                    item.getWriteItem().setWriteStatus(StatusCode.BAD);
                                    statusSet = true;
                                }
                            }
                            log.warn(String.format("Error response received for write request. Status: %d", data.getStatus().getCode()));
                        }
                    } else if (operation == ABResponseOperation.CONNECT) {
                        log.warn("Connect message received");
                        // A failed CONNECT makes the transport reset its connection, and
                        // requestList is rebuilt from all items so the whole write is sent again
                        // on the following posts.
                        if (data.getStatus() != ABResponseStatus.GENERAL_SUCCESS) {
                            log.warn("Connection reset because of unsuccessful connect message received");
                            // Reset the connection
                            transport.combineRequests(null, true);

                            // Rebuild the request...
                            buildWriteRequest();
                        }
                    }
                }
            } else {
                log.warn("Received but results are null.");
                // Without parsed results no item can be matched to a group, so every item is set
                // BAD.
                for(ControlLogixWriteItem item : writeItems) {
                    item.getWriteItem().setWriteStatus(StatusCode.BAD);
                }
                statusSet = true;
            }

            if (!statusSet){
                log.warn("receiveMessage() - write Item status was not set.");
            }

            return requestList != null && requestList.size() > 0 ?  ReceiveAction.PostAgain : ReceiveAction.Done;
        }
    }

    /**
     * Sends the next buffer and returns whether it was handed to the channel. When the driver
     * reports that reading and writing is not possible, a fresh transaction is taken and the
     * driver is asked to bypass it; the returned notice is handled at the start of receiveMessage.
     * Otherwise the head buffer is stamped by the transport, and a transaction of 0 means none was
     * available: the buffer stays queued and false is returned.
     */
    public boolean sendMessage() {
        boolean result = false;

        if (!driver.isSafeToReadWrite()) {
            this.setTransaction(transport.getTransaction());
            driver.bypassRequest(this.getTransaction());
            result = true;
        } else {
            if (requestList != null && requestList.size() >= 1) {
                ByteBuffer buf = requestList.get(0);

                this.setTransaction(transport.updateTransaction(buf, true));

                if (this.getTransaction() != 0) {
                    // The buffer is removed only after a nonzero transaction is stamped, so a
                    // failed stamp leaves it queued for a later send.
                    requestList.remove(0);
                    // Position is reset to 0 so the channel writes the whole buffer from its
                    // start.
                    buf.position(0);

                    if (log.isTraceEnabled()) {
                        log.trace("Sending write.");
                    }
                    result = driver.writeToChannel(buf);
                    if (!result) {
                        log.warn("sendMessage() writeToChannel failed.");
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

   /**
    * Pairs a caller's write item with its address already cast, so grouping and reply matching
    * read the group number without recasting.
    */
   private class ControlLogixWriteItem {
        private WriteItem writeItem;
        private ABControlLogixAddress address;

        public ControlLogixWriteItem(WriteItem readItem, ABControlLogixAddress address) {
            this.writeItem = readItem;
            this.address = address;
        }

        public WriteItem getWriteItem() {
            return writeItem;
        }

        public ABControlLogixAddress getAddress() {
            return address;
        }
    }

    /**
     * Internal item used only to encode LEN and DATA sub-requests. It has no node ID and
     * setWriteStatus discards the status, so statuses are set only on the caller's items.
     */
    private class CLWriteItem implements WriteItem{
        private Variant writeValue;
        private String address;
        private ABControlLogixAddress clAddress;

        public CLWriteItem(Variant writeValue, String address, ABControlLogixAddress clAddress) {
            this.writeValue = writeValue;
            this.address = address;
            this.clAddress = clAddress;
        }

        public NodeId getNodeId() {
            return null;
        }

        @Override
        public Variant getWriteValue() {
            return writeValue;
        }

        @Override
        public void setWriteStatus(StatusCode status) {
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public Object getAddressObject() {
            return clAddress;
        }

        @Override
        public void setAddressObject(Object obj) {
            this.clAddress = (ABControlLogixAddress)obj;
        }
    }

    /**
     * Prints only the class name in brackets, for example "[ABControlLogixWriteRequest]", without
     * the items or the transaction.
     */
    @Override
    public String toString() {
        return String.format("[%s]", this.getClass().getSimpleName());
    }

}
