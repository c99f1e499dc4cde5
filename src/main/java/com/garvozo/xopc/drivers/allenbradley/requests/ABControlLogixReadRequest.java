/*
 * Reads a batch of ControlLogix tag items over a shared transport and writes each item's value, or
 * a bad status, back onto its ReadItem. The four-argument constructor groups items by address
 * group number into per-group transport read requests and merges them into outgoing buffers.
 * sendMessage stamps a transaction number into the first buffer and writes it to the driver
 * channel. receiveMessage parses the reply with the transport, matches each READ result to one
 * group, and decodes values through the tag manager. A non-zero transaction field marks an
 * outstanding send, and both receiveMessage and fail set it back to zero; tag-monitor logging,
 * per-item diagnostic logging and a short send/receive history are each gated by driver flags.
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
 * The message type is byte[], the raw reply bytes handed to receiveMessage; the key used to match
 * replies is the current transaction number.
 */
public class ABControlLogixReadRequest extends AbstractReadRequest<byte[]> {

    /**
     * Shared by every instance and by RequestHistory.toString to print times of day with
     * millisecond precision.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    private final LoggerEx log;

    // The items that this request is reading.
    private List<ControlLogixReadItem> readItems;

    // The list of outgoing messages that will make up the read.
    private List<ByteBuffer> requestList;

    /**
     * The driver supplies the timeout, loggers, tag-monitor checks, the safe-to-read/write check
     * and channel writes; the transport builds, combines and parses messages and hands out and
     * releases transaction numbers.
     */
    private ControlLogixDriver driver;
    private ITransport transport;

    /**
     * Transaction number of the outstanding send, or 0 when none is outstanding; sendMessage
     * refuses to send while it is non-zero, and receiveMessage answers PostAgain while it is zero.
     * Volatile, so a value set in one thread is seen by others.
     */
    private volatile int transaction;
    /**
     * Decodes values from reply data in receiveMessage; stays null when the request is built with
     * the three-argument constructor.
     */
    private ABControlLogixTagManager tagManager;

    /**
     * Epoch milliseconds of the last channel write, -1 before any send; used only to time the
     * round trip in trace logging and the write itself at debug level.
     */
    private long sentAt = -1;

    /**
     * Random id set only when at least one item's address is tag-monitored; while non-null it
     * gates the per-request monitor lines in fail, receiveMessage and sendMessage.
     */
    private String monitorTagUuid;

    /**
     * Holds at most 10 entries, oldest first; null when built with the three-argument constructor,
     * which turns every history method into a no-op.
     */
    private List<RequestHistory> historyList;
    /**
     * Random id printed at the head of a history dump and in every entry, so lines from one
     * request can be picked out of the log.
     */
    private String historyUuid;

    /**
     * Builds a request with no tag manager and without calling buildReadRequest, so requestList
     * stays empty: sendMessage then takes its no-requests path unless it bypasses, and
     * isRetryAllowed returns false. Each item's address object is cast to ABControlLogixAddress,
     * which throws ClassCastException for any other type.
     */
    public ABControlLogixReadRequest(List<? extends ReadItem> items,
                                     ControlLogixDriver driver,
                                     ITransport transport) {
        // The raw List cast lets the wildcard item list reach the superclass's typed constructor;
        // the timeout is read once here, while getTimeout reads it from the driver on every call.
        super((List) items, driver.getTimeout());
        this.driver = driver;
        this.transport = transport;
        this.log = driver.getLogger().createSubLogger(getClass());
        this.tagManager = null;
        this.readItems = new ArrayList<>(items.size());
        for (ReadItem item : items) {
            readItems.add(new ControlLogixReadItem(item, (ABControlLogixAddress)item.getAddressObject()));
        }
        this.requestList = new ArrayList<>();

        this.historyList = null;
        this.historyUuid = null;

    }

    /**
     * Wraps the items and then builds the outgoing messages at once, so transport and tag manager
     * must already be usable when the request is created. Items should arrive ordered by group
     * number, because buildReadRequest only starts a new group when the number changes.
     */
    public ABControlLogixReadRequest(List<? extends ReadItem> items,
                                     ControlLogixDriver driver,
                                     ITransport transport,
                                     ABControlLogixTagManager tagManager) {
        super((List) items, driver.getTimeout());

        this.readItems = new ArrayList<>(items.size());
        for(ReadItem item : items) {
            readItems.add(new ControlLogixReadItem(item, (ABControlLogixAddress)item.getAddressObject()));
        }

        this.driver = driver;
        this.transport = transport;
        this.tagManager = tagManager;
        this.log = driver.getLogger().createSubLogger(getClass());

        // Called last because it uses driver, transport and log, all assigned just above.
        buildReadRequest();
    }

    /**
     * buildReadRequest is where individual requests are batched up based on
     * segments.  If the group ID is different we stick everything that came
     * before into the request list and begin batching up items again.
     **/
    private void buildReadRequest() {
        // Starts at group 1 and walks the items in list order. For items with groups 1, 1, 2, the
        // first two collect in groupList, are flushed as one request when the third arrives, and
        // the third is flushed after the loop, giving two requests. A group number that reappears
        // after a different one gets a request of its own.
        List<ByteBuffer> requests = new ArrayList<>();
        List<ReadItem> groupList = new ArrayList<>();
        int groupNumber = 1;
        boolean monitorTagActive = false;
        for (ControlLogixReadItem item : readItems) {
            // Monitoring is checked per item; a single monitored item is enough to give the whole
            // request a monitor id.
            if (driver.isTagMonitored(item.getReadItem().getAddress())) {
                driver.logTagMonitorInfo("Read request being built for %s.", item.getAddress());
                monitorTagActive = true;
            }
            ABControlLogixAddress address = item.getAddress();
            // A change of group number closes the current group; groupList is reused, so it is
            // cleared only after createReadRequest has been given it.
            if (address.getGroupNumber() != groupNumber) {
                requests.add(transport.createReadRequest(groupList));
                groupList.clear();
                groupNumber = address.getGroupNumber();
            }
            log.debugf("Adding tag %s to group %d, memberOffset=%d", address.getAddress(), groupNumber,
                    address.getMemberOffset());
            groupList.add(item.getReadItem());
        }

        if (monitorTagActive) {
            this.monitorTagUuid = UUID.randomUUID().toString();
        }
        else {
            this.monitorTagUuid = null;
        }

        // History starts fresh, with a new id, each time the messages are built.
        this.historyList = new ArrayList<>();
        this.historyUuid = UUID.randomUUID().toString();

        // Flushes the last group; skipped when there were no items, so an empty item list yields
        // no per-group requests.
        if (!groupList.isEmpty()) {
            requests.add(transport.createReadRequest(groupList));
        }
        // requestList holds the merged buffers; sendMessage only ever sends its first element, and
        // the diagnostic logs in receiveMessage dump that same element.
        requestList = this.transport.combineRequests(requests, true);
    }

    /**
     *
     * @return transaction id
     */
    @Override
    public Object getKey() {
        // The key is the current transaction number, boxed to Integer, so it is 0 while nothing is
        // outstanding and takes a new value with each send.
        return getTransaction();
    }

    private int getTransaction() {
        return transaction;
    }

    private void setTransaction(int transaction) {
        this.transaction = transaction;
    }

    /**
     * Read live from the driver, unlike the value passed to the superclass at construction.
     */
    public int getTimeout() {
        return driver.getTimeout();
    }

    /**
     * Handles a failed or timed-out request. History is recorded and dumped first, while trans
     * still holds the failed number, so the matching entry can be found. Releasing the transaction
     * on the transport and the timeout log run only when a transaction is outstanding; in every
     * case each item is then set to the failure type's status code.
     */
    public void fail(FailureType failureType, DriverState driverState, Exception ex) {
        int trans = getTransaction();

        if (this.monitorTagUuid != null) {
            this.driver.logTagMonitorInfo("fail called for request %s. type: %s, state: %s, transaction: %d",
                                            this.monitorTagUuid, failureType, driverState, trans);
        }

        recordFailedHistory(trans, String.format("trans = %d, type = %s",
                                                 trans,
                                                 failureType));

        sendHistoryToLog();

        if (trans != 0) {
            // Released on the transport and cleared locally before logging, so a later sendMessage
            // is not blocked by the "Transaction != 0" check.
            this.transport.resetTransaction(trans);
            setTransaction(0);

            if (failureType.equals(FailureType.TIMEOUT)) {
                // Timeout details are logged only when the transport's notifyTimeout returns true
                // for this number. The full item list goes to the driver log and, at debug level,
                // to the logger; otherwise a one-line warning names only the first item.
                if (this.transport.notifyTimeout(trans)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Read Request failed due to ");
                    sb.append(failureType);
                    sb.append(", Transaction: ");
                    sb.append(trans);
                    sb.append(", Item list: ");

                    if ((readItems == null) || readItems.isEmpty()) {
                        sb.append("(no items)");
                    }
                    else {
                        boolean first = true;
                        for (ControlLogixReadItem item: readItems) {
                            if (first) {
                                first = false;
                            }
                            else {
                                sb.append(", ");
                            }
                            sb.append(item.getReadItem().getAddress());
                        }
                    }

                    this.driver.writeToLog(sb.toString());

                    if (log.isDebugEnabled()) {
                        log.debug(sb.toString());
                    }
                    else {
                        log.warnf("Read Request failed due to %s. First item: %s, Transaction: %d",
                                        failureType,
                                        (((readItems == null) || readItems.isEmpty())
                                            ? "Unknown"
                                            : readItems.get(0).getReadItem().getAddress()),
                                        trans);
                    }
                }
            }
        }

        // One DataValue carrying only the failure status is built once and set on every item,
        // monitored or not.
        DataValue value = new DataValue(failureType.getStatusCode());
        for (ControlLogixReadItem item : readItems) {
            if (driver.isTagMonitored(item.getReadItem().getAddress())) {
                driver.logTagMonitorInfo("%s being set to read status code of %s.",
                                        item.getReadItem().getAddress(), failureType.getStatusCode());
            }

            item.getReadItem().setValue(value);
        }
    }

    /**
     * False for requests built with the three-argument constructor, whose requestList is never
     * filled.
     */
    public boolean isRetryAllowed() {
        // Attempt to retry the read if we have a RequestList.
        return (requestList != null) && !requestList.isEmpty();
    }

    /**
     * Handles one reply. A bypass reply releases the transaction it carries; a reply while no send
     * is outstanding goes back with PostAgain. Otherwise the transport parses the reply into
     * results, and the nth READ result is matched to the items whose group number is n, as
     * numbered in buildReadRequest. A successful result is decoded per item through the tag
     * manager, and a failed one sets a bad status on each item of that group. The transaction is
     * cleared at the end so the request can be sent again.
     */
    @Override
    public ReceiveAction receiveMessage(final byte[] message, final Object key) {
        if (this.monitorTagUuid != null) {
            this.driver.logTagMonitorInfo("receiveMessage called for request %s. transaction: %d",
                                          this.monitorTagUuid, getTransaction());
        }

        // A bypassed request comes back as a 4-byte message starting with 0xFFFF,
        // followed by the transaction number to release.
        if (message.length == 4 && message[0] == -1 && message[1] == -1) {
            // this is bypass 

            ByteBuffer buf = ByteBuffer.allocate(message.length);
            // Bytes 2 and 3 are read at an absolute index as a little-endian short, so bytes FF FF
            // 05 00 give transaction 5.
            buf.put(message);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            Short transaction = buf.getShort(2);
            // The transport releases the number carried in the message, and the request is
            // finished with Done.
            transport.resetTransaction((short) transaction);
            recordReceiveHistory(getTransaction(), String.format("Bypass, key: %s", key));

            return ReceiveAction.Done;
        }

        // A reply arriving while no transaction is outstanding, before a send or after fail, is
        // not consumed here; PostAgain hands it back.
        if (getTransaction() == 0) {
            return ReceiveAction.PostAgain;
        }

        if (log.isTraceEnabled()) {
            long duration = System.currentTimeMillis() - this.sentAt;
            log.tracef("Received read request response, Transaction=%d, Duration=%d ms", getTransaction(), duration);
        }

        // The reply is copied into a little-endian buffer, the byte order in which handleReply
        // receives it.
        ByteBuffer buf = ByteBuffer.allocate(message.length);
        buf.put(message);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Check for errors and increment the group number.
        List<ABResponseData> results = this.transport.handleReply(buf);
        // Counts READ results only, so after the increment it equals the group number that the
        // current result answers, groups being numbered from 1 in request order.
        int groupNumber = 0;

        if ((results != null) && !results.isEmpty()) {
            // Checked once per reply. When unlicensed, each item is set to a fixed bad status in
            // every successful READ result, whatever its group, and no decoding takes place.
            boolean invalidLicense = !XOPCDriversModuleHook.isLicensed();

            for (ABResponseData data : results) {
                ABResponseOperation operation = data.getOperation();

                if (operation == ABResponseOperation.READ) {
                    groupNumber++;
                    if (data.getStatus() == ABResponseStatus.GENERAL_SUCCESS) {
                        // The whole result data, from 0 to its limit, is copied so the tag manager
                        // can index it directly; the position is reset first because it may have
                        // been moved.
                        byte[] byteArray = new byte[data.getBuf().limit()];
                        data.getBuf().position(0);
                        data.getBuf().get(byteArray);

                        // MIN_VALUE means not yet set; the base is taken from the first item of
                        // this group that is decoded and reused for the rest of the group.
                        int firstAddressOffset = Integer.MIN_VALUE;

                        for (ControlLogixReadItem item : readItems) {
                            ABControlLogixAddress address = item.getAddress();

                            if (invalidLicense) {
                                String addr = item.getReadItem().getAddress();
                                if (log.isDebugEnabled()) {
                                    log.debugf("Invalid license found, error setting tag value for %s", addr);
                                }
                                item.getReadItem().setValue(new DataValue(new StatusCode(0x810E0000L)));
                                if (driver.isTagMonitored(addr)) {
                                    driver.logTagMonitorInfo("Read request item %s being set to read status code of BAD because license is invalid.",
                                                 item.getAddress());
                                }
                                if (driver.isWriteToLogActive()) {
                                    driver.writeToLog(
                                            addr,
                                            String.format("Setting value for %s to BAD. License invalid.",
                                                    addr));
                                }
                                continue;
                            }

                            if (address.getGroupNumber() == groupNumber) {

                                if (firstAddressOffset == Integer.MIN_VALUE) {
                                    // The address offset must correspond to the integer
                                    // boundary that precedes this one.  All UDT and string
                                    // calculations must be based on that offset.
                                    firstAddressOffset = address.getMemberOffset();
                                    // Rounds down to a multiple of 4: a member offset of 6 gives
                                    // 4, 10 gives 8, and 8 stays 8.
                                    while (firstAddressOffset % 4 > 0) {
                                        firstAddressOffset--;
                                    }
                                }

                                // A null result means the bytes gave no value for this address;
                                // the else branch then sets a bad status instead.
                                Variant value = this.tagManager.getDataValue(byteArray, address, firstAddressOffset);

                                if (value != null) {
                                    if (driver.isTagMonitored(item.getReadItem().getAddress())) {
                                        driver.logTagMonitorInfo("Setting read request value for %s. Value = %s, StatusCode = GOOD.",
                                                 item.getAddress().getAddress(), value);
                                    }

                                    recordReceiveHistory(getTransaction(), "Set value");
                                    // Status GOOD with the current time as source timestamp; the
                                    // server timestamp is left null.
                                    item.getReadItem()
                                            .setValue(new DataValue(value, StatusCode.GOOD, DateTime.now(), null));

                                    if (driver.isWriteToLogActive()) {
                                        driver.writeToLog(
                                                item.getReadItem().getAddress(),
                                                String.format("Setting value for %s to %s. First address offset = %d",
                                                        item.getReadItem().getAddress(),
                                                        value,
                                                        firstAddressOffset));
                                        // Only the first merged buffer is dumped, the one
                                        // sendMessage writes; array() dumps its whole backing
                                        // array.
                                        if (!requestList.isEmpty()) {
                                            driver.writeToLog(
                                                    item.getReadItem().getAddress(),
                                                    String.format("Send message bytes [%s]",
                                                            ByteBufUtil.hexDump(requestList.get(0).array())));
                                        }
                                        driver.writeToLog(
                                                item.getReadItem().getAddress(),
                                                String.format("Received message bytes [%s]",
                                                        ByteBufUtil.hexDump(message)));
                                        driver.writeToLog(
                                                item.getReadItem().getAddress(),
                                                String.format("Data bytes [%s]",
                                                        ByteBufUtil.hexDump(byteArray)));
                                        // Lists every item of the request, not only this group,
                                        // with member offset and group; a bit mask from the member
                                        // data type is shown in preference to one on the address.
                                        StringBuilder sb = new StringBuilder();
                                        for (ControlLogixReadItem i : readItems) {
                                            if (!sb.isEmpty()) {
                                                sb.append(", ");
                                            }
                                            ABControlLogixAddress a = i.getAddress();
                                            sb.append(i.getReadItem().getAddress());
                                            sb.append("(");
                                            sb.append(a.getMemberOffset());
                                            sb.append("), group: ");
                                            sb.append(a.getGroupNumber());
                                            if (a.getMemberCLDataType().hasBitMask()) {
                                                sb.append(
                                                        String.format(", mask: %08x",a.getMemberCLDataType().getBitMask()));
                                            }
                                            else if (a.hasBitMask()) {
                                                sb.append(String.format(", mask: %08x", a.getBitMask()));
                                            }
                                        }
                                        driver.writeToLog(
                                                item.getReadItem().getAddress(),
                                                String.format("Address Items [%s]",
                                                        sb));
                                    }
                                } else {
                                    if (driver.isTagMonitored(item.getReadItem().getAddress())) {
                                        driver.logTagMonitorInfo(
                                            "Read request item %s being set to read status code of BAD_NOT_READABLE because value is null. Raw data: %s",
                                                item.getAddress(), ByteBufUtil.hexDump(byteArray));
                                    }
                                    recordReceiveHistory(getTransaction(), "No value");
                                    // The log message below names this status BAD_NOT_READABLE.
                                    item.getReadItem().setValue(new DataValue(0x803A0000L));
                                    if (driver.isWriteToLogActive()) {
                                        driver.writeToLog(
                                                item.getReadItem().getAddress(),
                                                String.format("Setting quality for %s to BAD_NOT_READABLE. First address offset = %d",
                                                        item.getAddress(),
                                                        firstAddressOffset));
                                        if (!requestList.isEmpty()) {
                                            driver.writeToLog(
                                                    item.getReadItem().getAddress(),
                                                    String.format("Send message bytes [%s]",
                                                            ByteBufUtil.hexDump(requestList.get(0).array())));
                                        }
                                        driver.writeToLog(
                                                item.getReadItem().getAddress(),
                                                String.format("Received message bytes [%s]",
                                                        ByteBufUtil.hexDump(message)));
                                        driver.writeToLog(
                                                item.getReadItem().getAddress(),
                                                String.format("Data bytes [%s]",
                                                        ByteBufUtil.hexDump(byteArray)));
                                        // Same item listing as in the success branch, so both
                                        // outcomes can be compared in the driver log.
                                        StringBuilder sb = new StringBuilder();
                                        for (ControlLogixReadItem i : readItems) {
                                            if (!sb.isEmpty()) {
                                                sb.append(", ");
                                            }
                                            ABControlLogixAddress a = i.getAddress();
                                            sb.append(i.getAddress());
                                            sb.append("(");
                                            sb.append(a.getMemberOffset());
                                            sb.append("), group: ");
                                            sb.append(a.getGroupNumber());
                                            if (a.getMemberCLDataType().hasBitMask()) {
                                                sb.append(
                                                        String.format(" mask: %08x",a.getMemberCLDataType().getBitMask()));
                                            }
                                            else if (a.hasBitMask()) {
                                                sb.append(String.format(" mask: %08x", a.getBitMask()));
                                            }
                                        }
                                        driver.writeToLog(
                                                item.getReadItem().getAddress(),
                                                String.format("Address Items [%s]",
                                                        sb));
                                    }
                                    if (log.isDebugEnabled()) {
                                        log.debugf("Error setting tag value for %s, raw data: %s",
                                                address.getAddress(), ByteBufUtil.hexDump(byteArray));
                                    }
                                    if (log.isTraceEnabled()) {
                                        // Builds one trace line holding the driver name, the raw
                                        // reply in hex, and every item with its member offset.
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("[");
                                        sb.append(driver.getName());
                                        sb.append("]");
                                        sb.append("Error - incoming bytes [");
                                        sb.append(ByteBufUtil.hexDump(message));
                                        sb.append("]");
                                        for (ControlLogixReadItem i : readItems) {
                                            if (!sb.isEmpty()) {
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
                    }
                    else {
                        // Non-success status for this group: one summary is logged for the whole
                        // request, then only the items whose group number matches get a bad
                        // status.
                        StringBuilder sb = new StringBuilder();
                        sb.append("Read Request failed with status code ");
                        sb.append(data.getStatus());
                        sb.append(", Transaction: ");
                        sb.append(getTransaction());
                        sb.append(", Item list: ");

                        if ((readItems == null) || readItems.isEmpty()) {
                            sb.append("(no items)");
                        }
                        else {
                            boolean first = true;
                            for (ControlLogixReadItem item: readItems) {
                                if (first) {
                                    first = false;
                                }
                                else {
                                    sb.append(", ");
                                }
                                sb.append(item.getReadItem().getAddress());
                            }
                        }

                        this.driver.writeToLog(sb.toString());

                        if (log.isDebugEnabled()) {
                            log.debug(sb.toString());
                        }
                        else {
                            log.warnf("Read Request error. Status code: %s, First item: %s, Transaction: %d",
                                    data.getStatus(),
                                    (((readItems == null) || readItems.isEmpty())
                                     ? "Unknown"
                                     : readItems.get(0).getReadItem().getAddress()),
                                    getTransaction());
                        }

                        for (ControlLogixReadItem item : readItems) {
                            ABControlLogixAddress address = item.getAddress();

                            if (address.getGroupNumber() == groupNumber) {
                                // The status chosen depends on whether the address is marked
                                // valid, so valid and invalid addresses report different codes.
                                StatusCode statusCode = new StatusCode((address.getIsValid() ? 0x80050000L : 0x80AB0000L));

                                if (driver.isTagMonitored(item.getReadItem().getAddress())) {
                                    driver.logTagMonitorInfo("%s being set to read status code of %s because CIP service response status is %d",
                                                        item.getAddress(),statusCode, data.getStatus().getCode());
                                }
                                recordReceiveHistory(getTransaction(), "Bad status");

                                item.getReadItem().setValue(new DataValue(statusCode));
                                if (log.isDebugEnabled()) {
                                    log.debugf("Read Request error. Status code: %d, Item: %s, Transaction: %d",
                                            data.getStatus().getCode(), item.getAddress(), getTransaction());
                                }
                            }
                        }
                    }
                }
            }

            // Recorded once per reply, after all results, rather than once per item.
            if (invalidLicense) {
                recordReceiveHistory(getTransaction(), "License Invalid");
            }
        }
        else {
            // Null results also dump the history; for both null and empty results no item is given
            // a new value, and only the warnings below are logged.
            if (results == null) {
                sendHistoryToLog();
            }

            if ((readItems == null) || readItems.isEmpty() || (readItems.get(0) == null)) {
                log.warn("Read Request items, items.size() is 0 or items.get(0) is null.");
            }
            else if (readItems.get(0).getReadItem().getAddress() == null) {
                log.warn("Read Request item.getAddress() is null.");
            }
        }

        // Clearing here lets the next sendMessage proceed; otherwise it would stop at its
        // "Transaction != 0" check.
        setTransaction(0);
        return ReceiveAction.Done;
    }

    /**
     * Sends the first merged buffer. When the driver reports it is not safe to read or write, a
     * transaction number is still taken and passed to driver.bypassRequest, and true is returned
     * without any channel write. A non-zero transaction means a send is already outstanding, so
     * false is returned. Otherwise updateTransaction supplies the number, and 0 from it counts as
     * failure.
     */
    public boolean sendMessage() {
        boolean result;

        if (!this.driver.isSafeToReadWrite()) {
            setTransaction(this.transport.getTransaction());

            if (this.monitorTagUuid != null) {
                this.driver.logTagMonitorInfo("sendMessage bypassing request %s due to not being safe to read and write. tansaction: %d",
                                               this.monitorTagUuid, getTransaction());
            }

            recordSendHistory(getTransaction(), "Bypass");
            this.driver.bypassRequest(getTransaction());

            return true;
        }

        if (getTransaction() != 0) {
            recordSendHistory(getTransaction(), "ERROR - Transaction != 0");

            return false;
        }

        if (!requestList.isEmpty()) {
            // Send the first one.
            ByteBuffer buf = requestList.get(0);
            // The returned number becomes this request's key and is matched against history
            // entries.
            setTransaction(this.transport.updateTransaction(buf, true));

            if (getTransaction() == 0) {
                if (this.monitorTagUuid != null) {
                    this.driver.logTagMonitorInfo("sendMessage failed because updateTransaction return 0. returning: false",
                                                  this.monitorTagUuid);
                }

                recordSendHistory(getTransaction(), "Failed because transaction is 0");

                result = false;
            } else {
                // Rewinds so the whole buffer is written from its start, whatever position
                // updateTransaction left behind.
                buf.position(0);

                if (log.isTraceEnabled()) {
                    log.tracef("Sending read request, Transaction=%d", getTransaction());
                }

                if (this.monitorTagUuid != null) {
                    this.driver.logTagMonitorInfo("sendMessage message send for request %s. transaction: %d",
                                                  this.monitorTagUuid, getTransaction());
                }

                recordSendHistory(getTransaction(), "Successful");

                // sentAt is taken just before the write; writes taking over 100 ms are logged at
                // debug level.
                this.sentAt = System.currentTimeMillis();
                result = this.driver.writeToChannel(new ByteBuffer[]{buf});
                long duration = System.currentTimeMillis() - this.sentAt;
                if (duration > 100) {
                    log.debugf("writeToChannel duration: %d, Transaction=%d", duration, getTransaction());
                }
            }
        } else {
            if (this.monitorTagUuid != null) {
                this.driver.logTagMonitorInfo("sendMessage failed because requestList contains no requests. returning: false",
                                              this.monitorTagUuid);
            }

            recordSendHistory(getTransaction(), "Failed no requests");

            result = false;
        }

        return result;
    }

    /**
     * Pairs a ReadItem with its address, cast once at construction so the loops need no casting.
     */
    private class ControlLogixReadItem {
        private ReadItem     readItem;
        private ABControlLogixAddress address;

        public ControlLogixReadItem(final ReadItem readItem, final ABControlLogixAddress address) {
            this.readItem = readItem;
            this.address = address;
        }

        public ReadItem getReadItem() {
            return this.readItem;
        }

        public ABControlLogixAddress getAddress() {
            return this.address;
        }
    }

    @Override
    public String toString() {
        // Gives only the class name in brackets, with no items or transaction.
        return String.format("[%s]", this.getClass().getSimpleName());
    }

    /**
     * Appends an entry when history is active; once the list exceeds 10 the oldest is dropped, so
     * the 11th send removes entry 0 and 10 remain.
     */
    private void recordSendHistory(int transaction, String sentOutcome) {
        if (driver.isHistoryActive() && (this.historyList != null)) {
            this.historyList.add(new RequestHistory(transaction, sentOutcome));

            if (this.historyList.size() > 10) {
                this.historyList.remove(0);
            }
        }
    }

    /**
     * Updates every entry whose transaction matches, not only the newest; a second call on the
     * same entry overwrites its earlier outcome and time.
     */
    private void recordReceiveHistory(int transaction, String receiveOutcome) {
        if (driver.isHistoryActive() && (this.historyList != null) && !this.historyList.isEmpty()) {
            for (RequestHistory requestHistory : this.historyList) {
                if (requestHistory.transaction == transaction) {
                    requestHistory.updateReceive(receiveOutcome);
                }
            }
        }
    }

    /**
     * Matches entries the same way as recordReceiveHistory; fail calls it with the number still
     * outstanding, before clearing it.
     */
    private void recordFailedHistory(int transaction, String failedOutcome) {
        if (driver.isHistoryActive() && (this.historyList != null)) {
            for (RequestHistory requestHistory : this.historyList) {
                if (requestHistory.transaction == transaction) {
                    requestHistory.updateFailed(failedOutcome);
                }
            }
        }
    }

    /**
     * Logs a header with historyUuid, then the entries newest first.
     */
    private void sendHistoryToLog() {
        if (this.driver.isHistoryActive() && (this.historyList != null) && !this.historyList.isEmpty()) {
            this.driver.logHistoryInfo("Start of history %s", this.historyUuid);
            for (int ndx = this.historyList.size() - 1; ndx >= 0; ndx--) {
                this.driver.logHistoryInfo(this.historyList.get(ndx).toString());
            }
        }
    }

    /**
     * One send attempt with its optional receive and failure outcomes, each time taken from
     * Calendar.getInstance when the outcome is recorded.
     */
    protected class RequestHistory {

        private int transaction;

        private Calendar sentAt;
        private String   sentOutcome;
        private Calendar receivedAt;
        private String   receiveOutcome;
        private Calendar failedAt;
        private String   failedOutcome;

        public RequestHistory(int transaction, String sentOutcome) {
            this.transaction = transaction;
            this.sentOutcome = sentOutcome;
            this.sentAt = Calendar.getInstance();
            this.receivedAt = null;
            this.receiveOutcome = null;
            this.failedAt = null;
            this.failedOutcome = null;
        }

        public void updateReceive(String receiveOutcome) {
            this.receiveOutcome = receiveOutcome;
            this.receivedAt = Calendar.getInstance();
        }

        public void updateFailed(String failedOutcome) {
            this.failedOutcome = failedOutcome;
            this.failedAt = Calendar.getInstance();
        }

        /**
         * Unset times and blank outcomes print as empty text, so an entry that was only sent shows
         * empty received and failed fields.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("RequestHistory: ");
            sb.append("request UUID: ");
            sb.append(ABControlLogixReadRequest.this.historyUuid);
            sb.append(", transaction: ");
            sb.append(this.transaction);
            sb.append(", sentAt: ");
            sb.append(ABControlLogixReadRequest.dateFormat.format(this.sentAt.getTime()));
            sb.append(", Sent outcome: ");
            sb.append((StringUtils.isNotBlank(this.sentOutcome)) ? this.sentOutcome : "");
            sb.append(", receivedAt: ");
            sb.append((this.receivedAt != null) ? ABControlLogixReadRequest.dateFormat.format(this.receivedAt.getTime()) : "");
            sb.append(", Received outcome: ");
            sb.append((StringUtils.isNotBlank(this.receiveOutcome)) ? this.receiveOutcome : "");
            sb.append(", failedAt: ");
            sb.append((this.failedAt != null) ? ABControlLogixReadRequest.dateFormat.format(this.failedAt.getTime()) : "");
            sb.append(", Failed outcome: ");
            sb.append((StringUtils.isNotBlank(this.failedOutcome)) ? this.failedOutcome : "");


            return sb.toString();
        }
    }

}
