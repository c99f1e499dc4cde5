/*
 * Builds, sends and decodes one batched tag read over the driver's transport. The four-argument
 * constructor groups the read items by address group number into per-group read requests, which
 * the transport then combines. sendMessage claims a transaction number for the first combined
 * buffer and writes it to the driver's channel. receiveMessage hands the reply to the transport
 * and walks the READ results in order, setting each item's value or a bad status, while fail sets
 * every item to the failure's status code. The transaction field ties these steps together: it is
 * nonzero only while a send is outstanding, and a bounded per-transaction history can be dumped to
 * the driver's history log.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.requests.AbstractReadRequest;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABControlLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseOperation;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseStatus;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixTagManager;
import com.garvozo.xopc.drivers.module.XOPCDriversModuleHook;

import io.netty.buffer.ByteBufUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 *
 * read request for control logix that will accept the message response and parse all of the read items in the set.
 *
 */
public class ABControlLogixReadRequest extends AbstractReadRequest<byte[]> {
    /**
     * Shared by every instance; formats history timestamps as time of day with milliseconds, e.g.
     * 14:03:07.125.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    private final LoggerEx log;
    /**
     * One wrapper per item passed to the constructor, in the same order; receiveMessage matches
     * wrappers to response results by their address group number, not by position.
     */
    private List<ControlLogixReadItem> readItems;
    /**
     * Combined request buffers from the transport; only the first one is written by sendMessage
     * and hex-dumped in value logs. It stays empty with the three-argument constructor, so
     * isRetryAllowed is false and sendMessage reports no requests there.
     */
    private List<ByteBuffer> requestList;
    private ControlLogixDriver driver;
    private ITransport transport;
    /**
     * Transaction number of the outstanding send, with 0 meaning none; it is also the value getKey
     * returns, so the key changes across send, receive and fail.
     */
    private volatile int transaction;
    /**
     * Decodes each item's value from a group's data bytes in receiveMessage; only the
     * four-argument constructor sets it.
     */
    private ABControlLogixTagManager tagManager;
    /**
     * Milliseconds at the last channel write, -1 until sendMessage writes; used for the
     * trace-level reply duration and the slow-write check.
     */
    private long sentAt = -1;
    /**
     * Non-null only when at least one item is monitored; every per-request monitor log line is
     * gated on this null check.
     */
    private String monitorTagUuid;

    /**
     * Holds at most ten entries, oldest first; stays null until buildReadRequest runs, and while
     * null all record methods and the log dump do nothing.
     */
    private List<RequestHistory> historyList;
    /**
     * Random id printed on each history line and on the start-of-history header, so one request's
     * lines can be grouped in the log.
     */
    private String historyUuid;

    /**
     * Outcomes of one send attempt keyed by its transaction number: the send time is stamped on
     * creation, while receive and failure outcomes overwrite their fields and timestamps each time
     * they are recorded.
     */
    protected class RequestHistory {
        private int transaction;
        private Calendar sentAt;
        private String sentOutcome;
        private Calendar receivedAt;
        private String receiveOutcome;
        private Calendar failedAt;
        private String failedOutcome;
        /**
         * Receive and failure fields start null so toString prints them as empty until recorded.
         */
        public RequestHistory(int transaction, String sentOutcome) {
            this.transaction = transaction;
            this.sentOutcome = sentOutcome;
            this.sentAt = Calendar.getInstance();
            this.receivedAt = null;
            this.receiveOutcome = null;
            this.failedAt = null;
            this.failedOutcome = null;
        }
        /**
         * receiveMessage may call this once per item in a reply, so after a multi-item reply this
         * holds the last outcome recorded.
         */
        public void updateReceive(String receiveOutcome) {
            this.receiveOutcome = receiveOutcome;
            this.receivedAt = Calendar.getInstance();
        }
        public void updateFailed(String failedOutcome) {
            this.failedOutcome = failedOutcome;
            this.failedAt = Calendar.getInstance();
        }

        /**
         * Blank outcomes and null timestamps print as empty strings; the UUID shown is the
         * enclosing request's historyUuid, shared by all its entries.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("RequestHistory: request UUID: ");
            sb.append(historyUuid);
            sb.append(", transaction: ");
            sb.append(this.transaction);
            sb.append(", sentAt: ");
            sb.append(dateFormat.format(this.sentAt.getTime()));
            sb.append(", Sent outcome: ");
            sb.append((StringUtils.isNotBlank(this.sentOutcome)) ? this.sentOutcome : "");
            sb.append(", receivedAt: ");
            sb.append((this.receivedAt != null)?dateFormat.format(this.receivedAt.getTime()):"");
            sb.append(", Received outcome: ");
            sb.append((StringUtils.isNotBlank(this.receiveOutcome)) ? this.receiveOutcome : "");
            sb.append(", failedAt: ");
            sb.append((this.failedAt != null)?dateFormat.format(this.failedAt.getTime()):"");
            sb.append(", Failed outcome: ");
            sb.append((StringUtils.isNotBlank(this.failedOutcome)) ? this.failedOutcome : "");

            return sb.toString();
        }
    }

    /**
     * helper class to hold onto read items and their addresses
     */
    private class ControlLogixReadItem {

        private ReadItem readItem;
        private ABControlLogixAddress address;

        public ControlLogixReadItem(ReadItem readItem, ABControlLogixAddress address) {
            this.readItem = readItem;
            this.address = address;
        }

        public ReadItem getReadItem() {
            return readItem;
        }

        public ABControlLogixAddress getAddress() {
            return address;
        }

    }

    /**
     * Wraps the items but builds no request buffers and no history list, and leaves tagManager
     * null. Each item's address object must be an ABControlLogixAddress or the cast throws
     * ClassCastException. With this constructor sendMessage returns false unless the driver
     * reports it unsafe to read or write.
     */
    public ABControlLogixReadRequest(List<? extends ReadItem> items, ControlLogixDriver driver, ITransport transport) {
        // Unchecked cast of the item list for the superclass; the timeout passed is the driver's
        // at construction time.
        super((List<ReadItem>) items, driver.getTimeout());

        this.readItems = new ArrayList<ControlLogixReadItem>(items.size());
        for(ReadItem item : items) {
            this.readItems.add(new ControlLogixReadItem(item,(ABControlLogixAddress)item.getAddressObject()));
        }
        this.requestList = new ArrayList<ByteBuffer>();

        this.driver = driver;
        this.transport = transport;
        this.log = driver.getLogger().createSubLogger(getClass());
        this.tagManager = null;

        this.historyList = null;
        this.historyUuid = null;
    }

    /**
     * Wraps items as above, then builds requests, history and the monitor id. driver and transport
     * must be assigned before buildReadRequest because it calls both.
     */
    public ABControlLogixReadRequest(List<? extends ReadItem> items, ControlLogixDriver driver, ITransport transport, ABControlLogixTagManager tagManager) {
        super((List<ReadItem>) items, driver.getTimeout());

        this.readItems = new ArrayList<ControlLogixReadItem>(items.size());
        for(ReadItem item : items) {
            this.readItems.add(new ControlLogixReadItem(item,(ABControlLogixAddress)item.getAddressObject()));
        }

        this.driver = driver;
        this.transport = transport;
        this.tagManager = tagManager;
        this.log = driver.getLogger().createSubLogger(getClass());

        buildReadRequest();
    }

    /**
     * Walks the items in list order and starts a new group whenever an address's group number
     * differs from the current one, so a group number that reappears later gets its own request.
     * Example with groups 1,1,2,1: a and b join group 1; c (group 2) flushes [a,b] and starts
     * group 2; d (group 1) flushes [c] and starts group 1; the final flush sends [d], giving three
     * requests.
     */
    private void buildReadRequest() {
        List<ByteBuffer> requests = new ArrayList<ByteBuffer>();

        // Cleared in place after each flush rather than replaced, so the same list object is
        // passed to every createReadRequest call.
        List<ReadItem> groupList = new ArrayList<ReadItem>();
        int groupNumber = 1;

        boolean monitorTagActive = false;
        for (final ControlLogixReadItem item : readItems) {

            //the request is bound to multiple items, some of which may be monitored tags, just measure / monitor them.
            if(driver.isTagMonitored(item.getReadItem().getAddress())) {
                driver.logTagMonitorInfo("Read request being built for %s.", item.getAddress());
                monitorTagActive = true;
            }

            ABControlLogixAddress address = item.getAddress();
            // A change of group number flushes the collected items before the current item is
            // added to the new group.
            if (address.getGroupNumber() != groupNumber) {
                requests.add(this.transport.createReadRequest(groupList));

                groupList.clear();
                groupNumber = address.getGroupNumber();
            }

            log.debugf("Adding tag %s to group %d, memberOffset=%d", address.getAddress(), groupNumber, address.getMemberOffset());
            groupList.add(item.getReadItem());
        }

        // The monitor id is generated only when at least one item in this request is monitored.
        if(monitorTagActive) {
            this.monitorTagUuid = UUID.randomUUID().toString();
        } else {
            this.monitorTagUuid = null;
        }

        // A new history list and id are created on each build, so history never spans two
        // requests.
        this.historyList = new ArrayList<>();
        this.historyUuid = UUID.randomUUID().toString();

        // Flushes the last group; with no items nothing is added, so requests stays empty and so
        // does requestList.
        if(groupList.size() > 0) {
            requests.add(this.transport.createReadRequest(groupList));
        }

        // The transport merges the per-group requests into the list that sendMessage takes its
        // first buffer from.
        this.requestList = this.transport.combineRequests(requests, true);
    }

    /**
     * Keyed by the current transaction: 0 before a send and after a reply or failure, and the
     * transport-issued number while a send is outstanding.
     */
    @Override
    public Object getKey() {
        return this.getTransaction();
    }

    private int getTransaction() {
        return this.transaction;
    }

    private void setTransaction(int transaction) {
        this.transaction = transaction;
    }

    /**
     * Reads the driver's timeout live rather than the value captured by the superclass
     * constructor.
     */
    public int getTimeout() {
        return this.driver.getTimeout();
    }

    /**
     * Records and dumps history, then, if a transaction is outstanding, releases it in the
     * transport and clears it. The item list is logged only for timeouts the transport's
     * notifyTimeout reports. Whether or not a transaction was outstanding, every item ends with a
     * value carrying only the failure type's status code.
     */
    public void fail(FailureType type, DriverState state, Exception ex) {
        int trans = this.getTransaction();

        if(this.monitorTagUuid != null) {
            this.driver.logTagMonitorInfo("fail called for request %s. type: %s, state: %s, transaction: %d", this.monitorTagUuid, type, state,trans);
        }
        // Recorded before the transaction is cleared, so it updates the history entry for the send
        // being failed.
        this.recordFailedHistory(trans,String.format("trans = %d, type = %s", trans, type));
        this.sendHistoryToLog();

        // Transaction 0 means nothing was sent or it was already answered, so there is nothing to
        // release in the transport.
        if (trans != 0) {
            this.transport.resetTransaction(trans);
            this.setTransaction(0);
            // Short-circuit means notifyTimeout is called only for TIMEOUT failures.
            if (type.equals(FailureType.TIMEOUT) && this.transport.notifyTimeout(trans)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Read Request failed due to ");
                sb.append(type);
                sb.append(", Transaction: ");
                sb.append(trans);
                sb.append(", Item list: ");
                if (this.readItems != null && this.readItems.size() > 0) {
                    boolean first = true;
                    for (ControlLogixReadItem item : this.readItems) {
                        if (first) {
                            first = false;
                        } else {
                            sb.append(", ");
                        }
                        sb.append(item.getReadItem().getAddress());
                    }
                } else {
                    sb.append("(no items)");
                }
                this.driver.writeToLog(sb.toString());
                // Debug logging gets the full item list; otherwise a warning names only the first
                // item.
                if (log.isDebugEnabled()) {
                    log.debug(sb.toString());
                } else {
                    log.warnf("Read Request failed due to %s. First item: %s, Transaction: %d", type, (this.readItems != null && this.readItems.size() > 0) ? this.readItems.get(0).getReadItem().getAddress() : "Unknown", trans);
                }

            }
        }

        // One DataValue instance is shared by all items.
        DataValue value = new DataValue(type.getStatusCode());
        for (ControlLogixReadItem item : readItems) {
            if(this.driver.isTagMonitored(item.getReadItem().getAddress())) {
                this.driver.logTagMonitorInfo("%s being set to read status code of %s.", item.getReadItem().getAddress(), type.getStatusCode());
            }
            item.getReadItem().setValue(value);
        }
    }

    /**
     * True only when built by the four-argument constructor with at least one item, since only
     * then does requestList hold a buffer.
     */
    public boolean isRetryAllowed() {
        return (this.requestList != null && this.requestList.size() > 0);
    }

    /**
     * Handles a reply in three stages: a four-byte error message is handled first even with no
     * outstanding transaction; without one, PostAgain is returned; otherwise the transport parses
     * the reply and items are updated. Every reply that gets past the transaction check clears the
     * transaction and returns Done.
     */
    @Override
    public ReceiveAction receiveMessage(byte[] message, Object key) {
        if(this.monitorTagUuid != null) {
            this.driver.logTagMonitorInfo("receiveMessage called for request %s. transaction: %d", this.monitorTagUuid, this.getTransaction());
        }

        // A four-byte message starting with two 0xFF bytes carries a little-endian transaction
        // number in bytes 2 and 3, e.g. FF FF 05 00 gives 5. That transaction is released in the
        // transport; this request's own transaction and items are left unchanged.
        if (message.length == 4 && message[0] == (byte)0xff && message[1] == (byte)0xff) {
            ByteBuffer buf = ByteBuffer.allocate(message.length);
            buf.put(message);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            //try and get the transaction from the error message. We have an error response so go ahead and get the real transaction number and mark it complete.
            Short transaction = buf.getShort(2);
            this.transport.resetTransaction(transaction);

            // Logged under this request's own transaction, not the one read from the message.
            this.recordReceiveHistory(this.getTransaction(), String.format("Bypass, key: %s", key));
            return ReceiveAction.Done;
        }

        // With no outstanding send this request does not consume the reply and returns PostAgain.
        if (getTransaction() == 0) {
            return ReceiveAction.PostAgain;
        }

        if (log.isTraceEnabled()) {
            long duration = System.currentTimeMillis() - this.sentAt;
            log.tracef("Received read request response, Transaction=%d, Duration=%d ms", getTransaction(), duration);
        }

        // The reply is copied into a little-endian buffer for the transport to parse.
        ByteBuffer buf = ByteBuffer.allocate(message.length);
        buf.put(message);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        List<ABResponseData> results = this.transport.handleReply(buf);

        // groupNumber counts only READ results, so the nth READ result is matched to items whose
        // address group number is n; results with other operations are skipped without advancing
        // the count. Example: results READ, other, READ map to groups 1 and 2. This relies on
        // groups being numbered from 1 in request order.
        if (results != null && results.size() > 0) {
            int groupNumber = 0;
            // The license is checked once per reply; when it is invalid, every successful READ
            // result sets every item to BAD regardless of group.
            boolean invalidLicense = !XOPCDriversModuleHook.isLicensed();
            for (ABResponseData data : results) {
                ABResponseOperation operation = data.getOperation();
                switch (operation) {
                    case READ:
                        groupNumber++;

                        if (data.getStatus() == ABResponseStatus.GENERAL_SUCCESS) {
                            // Copies the whole data buffer from position 0 up to its limit, so
                            // decoding does not depend on the buffer's current position.
                            byte[] byteArray = new byte[data.getBuf().limit()];
                            data.getBuf().position(0);
                            data.getBuf().get(byteArray);

                            // Integer.MIN_VALUE marks the base offset as not yet set for this
                            // group.
                            int firstAddressOffset = Integer.MIN_VALUE;

                            for (ControlLogixReadItem item : this.readItems) {
                                ABControlLogixAddress address = item.getAddress();

                                //if it's an invalid license, just set the all values to an error
                                if (invalidLicense) {
                                    String addr = item.getReadItem().getAddress();
                                    if(log.isDebugEnabled()) {
                                        log.debugf("Invalid license found, error setting tag value for %s", addr);
                                    }
                                    item.getReadItem().setValue(new DataValue(StatusCode.BAD));

                                    if(this.driver.isTagMonitored(addr)) {
                                        this.driver.logTagMonitorInfo("Read request item %s being set to read status code of BAD because license is invalid.", item.getAddress());
                                    }
                                    if(this.driver.isWriteToLogActive()) {
                                        this.driver.writeToLog(addr, String.format("Setting value for %s to BAD. License invalid.", addr));
                                    }
                                    continue;
                                }

                                if (address.getGroupNumber() == groupNumber) {

                                    // The first matching item's member offset, rounded down to a
                                    // multiple of 4, becomes the base for the whole group; e.g.
                                    // offset 10 drops to 9, then 8, and stays 8 for later items in
                                    // the group.
                                    if(firstAddressOffset == Integer.MIN_VALUE) {
                                        firstAddressOffset = address.getMemberOffset();
                                        while (firstAddressOffset % 4 > 0) {
                                            firstAddressOffset--; // align to next lower DWORD boundary
                                        }
                                    }
                                    // The tag manager decodes this item from the group's bytes
                                    // relative to the base offset; null means it could not produce
                                    // a value.
                                    Variant value = this.tagManager.getDataValue(byteArray, address, firstAddressOffset);
                                    if (value != null) {
                                        if(this.driver.isTagMonitored(item.getReadItem().getAddress())) {
                                            this.driver.logTagMonitorInfo("Setting read request value for %s. Value = %s, StatusCode = GOOD.", item.getAddress().getAddress(), value);
                                        }

                                        // Recorded once per decoded item, so the history entry
                                        // ends with this request's last item outcome.
                                        this.recordReceiveHistory(this.getTransaction(), "Set value");
                                        // The source timestamp is the time of reception, not a
                                        // time reported by the device.
                                        item.getReadItem().setValue(new DataValue(value, StatusCode.GOOD, DateTime.now(), null));

                                        // Diagnostic dump for the driver log: the value, the first
                                        // sent buffer, the received bytes, the group data, and
                                        // every item with its offset, group and bit mask. The
                                        // member data type's mask wins over the address's own
                                        // mask.
                                        if(this.driver.isWriteToLogActive() ) {
                                            this.driver.writeToLog(item.getReadItem().getAddress(), String.format("Setting value for %s to %s. First address offset = %d", item.getReadItem().getAddress(), value, firstAddressOffset));
                                            if(this.requestList.size() > 0) {
                                                this.driver.writeToLog(item.getReadItem().getAddress(),String.format("Send message bytes [%s]", ByteBufUtil.hexDump(this.requestList.get(0).array())));
                                            }
                                            this.driver.writeToLog(item.getReadItem().getAddress(),String.format("Received message bytes [%s]", ByteBufUtil.hexDump(message)));
                                            this.driver.writeToLog(item.getReadItem().getAddress(),String.format("Data bytes [%s]", ByteBufUtil.hexDump(byteArray)));
                                            StringBuilder sbx = new StringBuilder();
                                            for(ControlLogixReadItem i: this.readItems){
                                                if(sbx.length() > 0) {
                                                    sbx.append(", ");
                                                }
                                                ABControlLogixAddress a = i.getAddress();
                                                sbx.append(i.getReadItem().getAddress());
                                                sbx.append("(");
                                                sbx.append(a.getMemberOffset());
                                                sbx.append("), group: ");
                                                sbx.append(a.getGroupNumber());
                                                if(a.getMemberCLDataType().hasBitMask()) {
                                                    sbx.append(String.format(", mask: %08x", a.getMemberCLDataType().getBitMask()));
                                                } else {
                                                    if(a.hasBitMask()){
                                                        sbx.append(String.format(", mask: %08x", a.getBitMask()));
                                                    }
                                                }
                                            }
                                            this.driver.writeToLog(item.getReadItem().getAddress(),String.format("Address Items [%s]",sbx.toString()));
                                        }
                                    } else {
                                        if(this.driver.isTagMonitored(item.getReadItem().getAddress())) {
                                            this.driver.logTagMonitorInfo("Read request item %s being set to read status code of BAD_NOT_READABLE because value is null. Raw data: %s", item.getAddress(), ByteBufUtil.hexDump(byteArray));
                                        }
                                        this.recordReceiveHistory(this.getTransaction(), "No value");
                                        // Bad_NotReadable
                                        item.getReadItem().setValue(new DataValue(2151284736L));

                                        // Same dump as on success, except items are labelled by
                                        // the address object's string form.
                                        if(this.driver.isWriteToLogActive() ) {
                                            this.driver.writeToLog(item.getReadItem().getAddress(),String.format("Setting quality for %s to BAD_NOT_READABLE. First address offset = %d", item.getAddress(), firstAddressOffset));
                                            if(this.requestList.size() > 0) {
                                                this.driver.writeToLog(item.getReadItem().getAddress(),String.format("Send message bytes [%s]", ByteBufUtil.hexDump(this.requestList.get(0).array())));
                                            }
                                            this.driver.writeToLog(item.getReadItem().getAddress(),String.format("Received message bytes [%s]", ByteBufUtil.hexDump(message)));
                                            this.driver.writeToLog(item.getReadItem().getAddress(),String.format("Data bytes [%s]", ByteBufUtil.hexDump(byteArray)));
                                            StringBuilder sbx = new StringBuilder();
                                            for(ControlLogixReadItem i: this.readItems){
                                                if(sbx.length() > 0) {
                                                    sbx.append(", ");
                                                }
                                                ABControlLogixAddress a = i.getAddress();
                                                sbx.append(i.getAddress());
                                                sbx.append("(");
                                                sbx.append(a.getMemberOffset());
                                                sbx.append("), group: ");
                                                sbx.append(a.getGroupNumber());
                                                if(a.getMemberCLDataType().hasBitMask()) {
                                                    sbx.append(String.format(" mask: %08x", a.getMemberCLDataType().getBitMask()));
                                                } else {
                                                    if(a.hasBitMask()){
                                                        sbx.append(String.format(" mask: %08x", a.getBitMask()));
                                                    }
                                                }
                                            }
                                            this.driver.writeToLog(item.getReadItem().getAddress(),String.format("Address Items [%s]",sbx.toString()));
                                        }
                                        if (log.isDebugEnabled()) {
                                            log.debugf("Error setting tag value for %s, raw data: %s", address.getAddress(), ByteBufUtil.hexDump(byteArray));
                                        }
                                        // Trace output lists the driver name, the raw reply and
                                        // each item with its member offset.
                                        if(log.isTraceEnabled()) {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("[");
                                            sb.append(this.driver.getName());
                                            sb.append("]");
                                            sb.append("Error - incoming bytes [");
                                            sb.append(ByteBufUtil.hexDump(message));
                                            sb.append("]");
                                            for (ControlLogixReadItem i : readItems) {
                                                if(sb.length() > 0) {
                                                    sb.append(", ");
                                                }
                                                sb.append(i.getAddress());
                                                sb.append("[");
                                                sb.append(i.getAddress().getMemberOffset());
                                                sb.append("]");
                                            }
                                            log.trace(sb.toString());
                                        }
                                    }
                                }
                            }
                        } else {
                            // A non-success READ status logs once for the whole request, then
                            // marks only the items in this result's group.
                            StringBuilder sb = new StringBuilder();
                            sb.append("Read Request failed with status code ");
                            sb.append(data.getStatus());
                            sb.append(", Transaction: ");
                            sb.append(this.getTransaction());
                            sb.append(", Item list: ");
                            if (this.readItems != null && this.readItems.size() > 0) {
                                boolean first = true;
                                for (ControlLogixReadItem i : this.readItems) {
                                    if (first) {
                                        first = false;
                                    } else {
                                        sb.append(", ");
                                    }
                                    sb.append(i.getReadItem().getAddress());
                                }
                            } else {
                                sb.append("(no items)");
                            }
                            this.driver.writeToLog(sb.toString());
                            if (log.isDebugEnabled()) {
                                log.debug(sb.toString());
                            } else {
                                log.warnf("Read Request error. Status code: %s, First item: %s, Transaction: %d", data.getStatus(), (this.readItems != null && this.readItems.size() > 0) ? this.readItems.get(0).getReadItem().getAddress() : "Unknown", this.getTransaction());
                            }

                            for (ControlLogixReadItem item : readItems) {
                                ABControlLogixAddress address = item.getAddress();
                                if (address.getGroupNumber() == groupNumber) {
                                    // status depends on whether the address itself is valid
                                    StatusCode statusCode = new StatusCode(address.getIsValid() ? 2147811328L : 2158690304L);
                                    if(this.driver.isTagMonitored(item.getReadItem().getAddress())) {
                                        this.driver.logTagMonitorInfo("%s being set to read status code of %s because CIP service response status is %d", item.getAddress(), statusCode, data.getStatus().getCode());
                                    }
                                    this.recordReceiveHistory(this.getTransaction(), "Bad status");
                                    item.getReadItem().setValue(new DataValue(statusCode));

                                    if (log.isDebugEnabled()) {
                                        log.debugf("Read Request error. Status code: %d, Item: %s, Transaction: %d", data.getStatus().getCode(), item.getAddress(), this.getTransaction());
                                    }
                                }
                            }
                        }
                        // Other groups' items keep their previous values; only the current group
                        // was touched.
                        break;

                    default:
                        break;
                }
            }
            // License failure is recorded once after all results, after any per-item outcomes.
            if (invalidLicense) {
                this.recordReceiveHistory(this.getTransaction(), "License Invalid");
            }

        } else {
            // Empty or null results leave every item's value unchanged; only a null result
            // triggers the history dump, followed by sanity warnings about the item list.
            if(results == null) {
                this.sendHistoryToLog();
            }

            if (this.readItems == null || this.readItems.size() == 0 || this.readItems.get(0) == null) {
                log.warn("Read Request items, items.size() is 0 or items.get(0) is null.");
            } else {
                if (this.readItems.get(0).getReadItem().getAddress() == null) {
                    log.warn("Read Request item.getAddress() is null.");
                }
            }
        }

        // Cleared for every reply past the transaction check, even when nothing was decoded, so a
        // later sendMessage can claim a new transaction.
        setTransaction(0);

        return ReceiveAction.Done;
    }

    /**
     * When the driver reports it unsafe to read or write, takes the transport's current
     * transaction, hands it to bypassRequest and returns true without writing. Otherwise it
     * refuses while a transaction is outstanding and sends only the first buffer. The result is
     * false when no transaction can be claimed or no buffer exists, and otherwise the channel
     * write's result.
     */
    public boolean sendMessage() {

        if(!this.driver.isSafeToReadWrite()) {
            this.setTransaction(this.transport.getTransaction());
            if(this.monitorTagUuid != null) {
                this.driver.logTagMonitorInfo("sendMessage bypassing request %s due to not being safe to read and write. tansaction: %d", this.monitorTagUuid, this.getTransaction());
            }
            this.recordSendHistory(this.getTransaction(), "Bypass");
            this.driver.bypassRequest(this.getTransaction());
            return true;
        }

        // Prevents a second send while an earlier one is still outstanding.
        if(this.getTransaction() != 0) {
            this.recordSendHistory(this.getTransaction(), "ERROR - Transaction != 0");
            return false;
        }

        if (this.requestList.size() > 0) {
            ByteBuffer buf = this.requestList.get(0);

            // updateTransaction returns the transaction assigned to this buffer; 0 means none
            // could be assigned and nothing is sent.
            setTransaction(this.transport.updateTransaction(buf, true));
            if(this.getTransaction() != 0) {
                // Rewinds so the channel writes the buffer from its start.
                buf.position(0);

                if (log.isTraceEnabled()) {
                    log.tracef("Sending read request, Transaction=%d", getTransaction());
                }

                if(this.monitorTagUuid != null) {
                    this.driver.logTagMonitorInfo("sendMessage message send for request %s. transaction: %d", this.monitorTagUuid, this.getTransaction());
                }

                this.recordSendHistory(this.getTransaction(), "Successful");

                // Stamped just before the write; it also times the write itself, and writes over
                // 100 ms are logged at debug.
                this.sentAt = System.currentTimeMillis();

                boolean result = this.driver.writeToChannel(buf);

                long duration = (System.currentTimeMillis() - this.sentAt);
                if (duration > 100) {
                    log.debugf("writeToChannel duration: %d, Transaction=%d", duration, getTransaction());
                }

                return result;
            }
            if(this.monitorTagUuid != null) {
                this.driver.logTagMonitorInfo("sendMessage failed because updateTransaction return 0. returning: false", this.monitorTagUuid);
            }

            this.recordSendHistory(this.getTransaction(), "Failed because transaction is 0");
            return false;
        }
        if(this.monitorTagUuid != null) {
            this.driver.logTagMonitorInfo("sendMessage failed because requestList contains no requests. returning: false", this.monitorTagUuid);
        }

        this.recordSendHistory(this.getTransaction(), "Failed no requests");
        return false;
    }


    /**
     * Prints only the class name, with no items or transaction.
     */
    @Override
    public String toString() {
        return String.format("[%s]", getClass().getSimpleName());
    }

    /**
     * Appends an entry and drops the oldest once the list passes ten, e.g. the eleventh add makes
     * the size 11, then index 0 is removed, leaving the last ten.
     */
    private void recordSendHistory(int transaction, String sentOutcome) {
        if(this.driver.isHistoryActive() && this.historyList != null) {
            this.historyList.add(new RequestHistory(transaction, sentOutcome));
            if (this.historyList.size() > 10) {
                this.historyList.remove(0);
            }
        }
    }

    /**
     * Updates every entry with a matching transaction, so several sends stored under the same
     * number all receive the outcome.
     */
    private void recordReceiveHistory(int transaction, String receiveOutcome) {
        if(this.driver.isHistoryActive() && this.historyList != null && this.historyList.size() > 0) {
            for(RequestHistory requestHistory : this.historyList) {
                if(requestHistory.transaction == transaction) {
                    requestHistory.updateReceive(receiveOutcome);
                }
            }
        }
    }

    /**
     * Same matching as for receive; an empty list just loops zero times.
     */
    private void recordFailedHistory(int transaction, String failedOutcome) {
        if(this.driver.isHistoryActive() && this.historyList != null) {
            for(RequestHistory requestHistory : this.historyList) {
                if(requestHistory.transaction == transaction) {
                    requestHistory.updateFailed(failedOutcome);
                }
            }
        }
    }

    /**
     * Prints the header, then the entries newest first.
     */
    private void sendHistoryToLog() {
        if(this.driver.isHistoryActive() && this.historyList != null && this.historyList.size() > 0) {
            this.driver.logHistoryInfo("Start of history %s", this.historyUuid);
            for(int ndx=this.historyList.size() - 1; ndx >= 0; ndx--) {
                this.driver.logHistoryInfo(this.historyList.get(ndx).toString());
            }
        }
    }
}
