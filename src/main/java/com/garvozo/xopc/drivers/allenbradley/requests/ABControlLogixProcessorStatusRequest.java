/*
 * Polls a connected ControlLogix processor for its status with one combined frame holding three
 * get-status requests: mode, edit number and product info. receiveMessage expects exactly three
 * results in that order. It passes the mode and edit number to the driver, sets comm-active from
 * the edit-number status, and stores the device info or updates its status. A reply, a failure, or
 * a send that has no frame or gets no transaction number each ends in
 * driver.processorStatusRequestComplete.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseOperation;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseStatus;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;

import io.netty.buffer.ByteBufUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ABControlLogixProcessorStatusRequest implements Request<byte[]> {
    private final LoggerEx log;

    private ControlLogixDriver driver;
    private ITransport transport;

    private List<ByteBuffer> requestList;
    private volatile int transaction;

    public ABControlLogixProcessorStatusRequest(ControlLogixDriver driver, ITransport transport) {
        this.driver = driver;
        this.transport = transport;
        this.log = driver.getLogger().createSubLogger(this.getClass());
        // mode, edit number, product info
        List<ByteBuffer> requests = new ArrayList<ByteBuffer>();
        requests.add(this.transport.createGetProcessorStatusRequest(0));
        requests.add(this.transport.createGetProcessorStatusRequest(1));
        requests.add(this.transport.createGetProcessorStatusRequest(2));

        // Passes true to combineRequests, where the connect handshake passes false; only the first
        // combined frame is sent, and the reply parser expects all three answers in it.
        requestList = this.transport.combineRequests(requests, true);
    }


    private int getTransaction() {
        return transaction;
    }

    private void setTransaction(int transaction) {
        this.transaction = transaction;
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        int trans = getTransaction();
        // this request failed, so reset the transaction number
        transport.resetTransaction(trans);
        setTransaction(0);

        // A timeout confirmed by notifyTimeout drops the channel connection; for every failure
        // type, comm-active is then cleared and completion is reported.
        if ((type.equals(FailureType.TIMEOUT)) &&
                (transport.notifyTimeout(trans))) {
            driver.channelConnectionLost();
        }
        driver.setCommActive(false);
        driver.processorStatusRequestComplete();
    }

    @Override
    public boolean isRetryAllowed() {
        return false;
    }

    @Override
    public Object getKey() {
        return transaction;
    }

    @Override
    public int getTimeout() {
        return driver.getTimeout();
    }


    @Override
    public ReceiveAction receiveMessage(byte message[], Object key) {
        ByteBuffer buf = ByteBuffer.allocate(message.length);
        buf.put(message);
        // Little-endian order is set on the copy before the transport parses it.
        buf.order(ByteOrder.LITTLE_ENDIAN);

        List<ABResponseData> results = transport.handleReply(buf);
        // expect exactly three results
        if ((results != null) && (results.size() == 3)) {
            // grab the first return, mode information
            ABResponseData modeResult = results.get(0);
            // With any count other than three, all parsing is skipped, but completion is still
            // reported and Done returned.
            ABResponseOperation operation = modeResult.getOperation();

            // check the operation is correct
            if (operation == ABResponseOperation.GET_ATTRIBUTES) {
                // if not GENERAL_SUCCESS
                if (modeResult.getStatus() != ABResponseStatus.GENERAL_SUCCESS) {
                    // A failed mode read is only logged; the edit-number and product-info results
                    // are still processed.
                    log.debugf("Read ControlLogix Mode Request request failed. Status: %d ", modeResult.getStatus().getCode());
                } else {
                    ByteBuffer modeData = modeResult.getBuf();
                    // if there are enough data bytes
                    if (modeData.limit() >= 4) {
                        modeData.position(0);
                        modeData.getInt();
                        // The first int is skipped and the second is the mode; the raw value goes
                        // to the driver unmasked.
                        int mode = modeData.getInt();
                        driver.updateProcessorMode(mode);
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Read ControlLogix Status Request request succeeded. mode: %x", mode));
                        }
                    }
                }
            }

            // grab the second return, edit number
            ABResponseData editNoResult = results.get(1);
            operation = editNoResult.getOperation();
            // check the operation is correct
            if (operation == ABResponseOperation.GET_ATTRIBUTES) {
                // if GENERAL_SUCCESS
                if (editNoResult.getStatus() == ABResponseStatus.GENERAL_SUCCESS) {
                    // The hex dump is built only when trace is on and it moves the payload's
                    // position; the parse below resets the position to 0 first.
                    if (log.isTraceEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("[");
                        sb.append(driver.getName());
                        sb.append("]");
                        sb.append("Incoming bytes [");

                        ByteBuffer editNoData = editNoResult.getBuf();
                        editNoData.position(0);
                        byte[] data = new byte[editNoData.remaining()];
                        editNoResult.getBuf().get(data, 0, editNoData.remaining());

                        sb.append(ByteBufUtil.hexDump(data));
                        sb.append("]");
                        log.trace(sb.toString());
                    }
                    // Comm-active is set true on any successful edit-number read, even when the
                    // payload is too short to parse.
                    driver.setCommActive(true);
                    ByteBuffer editNoData = editNoResult.getBuf();
                    // if there are enough data bytes
                    if (editNoData.limit() >= 4) {
                        editNoData.position(0);
                        editNoData.getInt();
                        int editNumber = editNoData.getInt();
                        driver.updateEditNumber(editNumber);
                    }
                } else if (editNoResult.getStatus().getCode() == ABResponseStatus.COMM_INACTIVE.getCode()) {
                    // comms are inactive, inform the driver
                    if (log.isTraceEnabled()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("[");
                        sb.append(driver.getName());
                        sb.append("]");
                        sb.append(String.format(" Error code returned for read processor status (%x)", editNoResult.getStatus().getCode()));
                        log.trace(sb.toString());
                    }
                    // Comm-active is cleared only when the status code equals COMM_INACTIVE's
                    // code; other error statuses leave it as it was.
                    driver.setCommActive(false);
                }
            }
            // grab the third return, getProcessorInfo
            ABResponseData infoResult = results.get(2);
            // Product info must come back as a GET_TEMPLATEATTRIBUTES result, while the first two
            // use GET_ATTRIBUTES; any other operation skips it.
            operation = infoResult.getOperation();
            // check the operation is correct
            if (operation == ABResponseOperation.GET_TEMPLATEATTRIBUTES) {
                // if not GENERAL_SUCCESS
                if (infoResult.getStatus() != ABResponseStatus.GENERAL_SUCCESS) {
                    log.debugf("Read ControlLogix Product Name request failed. Status: %d ", infoResult.getStatus().getCode());
                } else {
                    ByteBuffer infoData = infoResult.getBuf();
                    ABDeviceInfo deviceInfo = new ABDeviceInfo(infoData);
                    // if this device is not set, set it. Otherwise update the status
                    if (driver.getDeviceInfo() == null) {
                        driver.setDeviceInfo(deviceInfo);
                    } else {
                        // A device info already stored only has its status replaced, so the other
                        // fields set at connect time stay as they were.
                        driver.getDeviceInfo().setStatus(deviceInfo.getStatus());

                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Read ControlLogix Status Request request succeeded.");
                    }
                }
            }
        }
        // Reached on every reply, including a wrong result count, so each reply reports the poll
        // as finished.
        driver.processorStatusRequestComplete();
        return ReceiveAction.Done;
    }

    @Override
    public boolean sendMessage() {
        if (!requestList.isEmpty()) {

            ByteBuffer buf = requestList.get(0);

            // Passes true here, where the connect request passes false; a result of 0 means no
            // number was given.
            transaction = transport.updateTransaction(buf, true);

            if (transaction != 0) {
                buf.position(0);
                if (log.isTraceEnabled()) {
                    log.tracef("Sending processor status request, Transaction=%d", getTransaction());
                }
                return driver.writeToChannel(new ByteBuffer[]{buf});
            } else {
                // this processor request was unsuccessful for some reason
                driver.processorStatusRequestComplete();
            }
        } else {
            log.debugf("Request list size was 0, did not write to channel.");
            // this processor request was unsuccessful for some reason
            driver.processorStatusRequestComplete();
        }
        return false;
    }

    @Override
    public RequestPriority getPriority() {
        // CRITICAL priority, as for the connect and forward-open requests.
        return RequestPriority.CRITICAL;
    }

    @Override
    public String toString() {
        return String.format("[%s]", this.getClass().getSimpleName());
    }


}
