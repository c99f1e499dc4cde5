/*
 * Runs the connection handshake with a ControlLogix processor as one request object that is posted
 * again after each reply. Each reply handled in receiveMessage moves connectStep through Connect,
 * ForwardClose, ReadMode, ReadEditNumber and ReadProductInfo. It also stores the next frame in buf
 * and returns PostAgain, so the next sendMessage stamps a new transaction number on that frame and
 * writes it. The processor mode and edit number are passed to the driver as they arrive, and the
 * product-info step ends the sequence by reporting success or failure to the driver. An empty
 * reply or a bad status at any step stops the chain with a connect-failure notice.
 */
package com.garvozo.xopc.drivers.allenbradley.requests;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseStatus;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Retries are off and priority is CRITICAL, so a failed step reaches the driver through fail() and
 * is not resent by this object.
 */
public class ABControlLogixConnectRequest implements Request<byte[]> {
    private final LoggerEx log;
    private final LoggerEx classLog;

    private enum ConnectStepTypes {
        Connect, ForwardClose, ReadMode, ReadEditNumber, ReadProductInfo
    }

    /**
     * Frame that the next sendMessage writes; receiveMessage replaces it before each PostAgain,
     * starting from the connect frame built in the constructor.
     */
    private ByteBuffer buf;
    private ControlLogixDriver driver;
    private ITransport transport;
    /**
     * Transaction number the transport stamped on the current frame; getKey returns it for
     * matching replies, and 0 means none is held.
     */
    private volatile int transaction;
    private ConnectStepTypes connectStep;

    public ABControlLogixConnectRequest(ControlLogixDriver driver, ITransport transport) {
        this.driver = driver;
        this.transport = transport;

        log = driver.getLogger().createSubLogger(this.getClass());
        log.debugf("[%s] Creating connection request.", driver.getName());

        // a second logger, named after the class
        classLog = LoggerEx.newBuilder().build(ABControlLogixConnectRequest.class.getName());
        classLog.debugf("[%s] ControlLogix connect request created.", driver.getName());


        // The handshake always starts from the transport's connect frame with connectStep at
        // Connect, and no path moves connectStep backwards, so a restart needs a new instance.
        buf = this.transport.createConnectRequest();
        connectStep = ConnectStepTypes.Connect;
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        // this request failed, so reset the transaction number
        transport.resetTransaction(transaction);
        // Cleared after the transport releases the number, so getKey no longer reports it.
        transaction = 0;

        log.debugf("[%s] Connect Request failed due to %s.", driver.getName(), type);
        classLog.debugf("[%s] Connect Request failed due to %s.", driver.getName(), type);
        // Every failure type passed in here, timeout or otherwise, is reported to the driver as a
        // failed connect, with the exception passed through unchanged.
        driver.driverNotifyConnectFailed(ex);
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
        ReceiveAction action = ReceiveAction.Done;
        // The reply is copied into a heap buffer of exact length for the transport to parse;
        // unlike the other two requests, no little-endian order is set on it here.
        ByteBuffer readBuf = ByteBuffer.allocate(message.length);
        readBuf.put(message);
        List<ABResponseData> result = transport.handleReply(readBuf);
        // A null or empty result list at any step is a failed connect, and Done is returned.
        if ((result != null) && (!result.isEmpty())) {
            switch (connectStep) {
                // connect done , prepare the forward close
                case Connect: {
                    log.debugf("[%s] Connected (sending forward close).", driver.getName());
                    classLog.debugf("[%s] Connected (sending forward close).", driver.getName());
                    // connectStep moves before the next frame is built, so the next reply is read
                    // as the forward-close answer.
                    connectStep = ConnectStepTypes.ForwardClose;
                    buf = transport.createForwardCloseRequest();
                    action = ReceiveAction.PostAgain;
                    break;
                }
                // forward close done, prepare mode readind
                case ForwardClose: {
                    log.debugf("[%s] Connected (sending read mode request).", driver.getName());
                    classLog.debugf("[%s] Connected (sending read mode request).", driver.getName());
                    connectStep = ConnectStepTypes.ReadMode;
                    List<ByteBuffer> requests = new ArrayList<ByteBuffer>();
                    // Status selector 0 is the mode request; it goes through combineRequests with
                    // false, and only the first combined frame is sent.
                    requests.add(transport.createGetProcessorStatusRequest(0));
                    List<ByteBuffer> requestList = transport.combineRequests(requests, false);
                    buf = requestList.get(0);
                    action = ReceiveAction.PostAgain;
                    break;
                }
                // read mode done, prepare edit number reading
                case ReadMode: {
                    ABResponseData modeResponse = result.get(0);
                    ByteBuffer modeData = modeResponse.getBuf();
                    // A non-success status, a null payload, or a limit under 4 bytes stops the
                    // chain; break leaves action at Done, so no further frame is posted.
                    if ((modeResponse.getStatus() != ABResponseStatus.GENERAL_SUCCESS) || (modeData == null) || (modeData.limit() < 4)) {
                        log.debugf("[%s] Error reading processor mode.", driver.getName());
                        classLog.debugf("[%s] Error reading processor mode.", driver.getName());
                        driver.driverNotifyConnectFailed(new Exception("Error reading processor mode."));
                        break;
                    } else {
                        log.debugf("[%s] Read processor mode successfully (reading edit number from processor).", driver.getName());
                        classLog.debugf("[%s] Read processor mode successfully (reading edit number from processor).", driver.getName());
                    }
                    // Reads from position 0 in the buffer's own order: the first int is skipped
                    // and the second is taken as the mode.
                    modeData.position(0);
                    modeData.getInt();
                    int mode = modeData.getInt();
                    // The raw int is passed on unmasked; any decoding into a named mode is left to
                    // the driver.
                    driver.updateProcessorMode(mode);

                    connectStep = ConnectStepTypes.ReadEditNumber;
                    List<ByteBuffer> editNumRequests = new ArrayList<ByteBuffer>();
                    editNumRequests.add(transport.createGetProcessorStatusRequest(1));
                    List<ByteBuffer> editNumRequestList = transport.combineRequests(editNumRequests, false);
                    buf = editNumRequestList.get(0);
                    action = ReceiveAction.PostAgain;
                    break;
                }
                // edit number done, prepare product info reading
                case ReadEditNumber: {
                    ABResponseData response = result.get(0);
                    ByteBuffer editNoData = response.getBuf();
                    // Same layout as the mode reply: skip one int and take the next as the edit
                    // number.
                    if ((response.getStatus() == ABResponseStatus.GENERAL_SUCCESS) && (editNoData != null) && (editNoData.limit() >= 4)) {
                        editNoData.position(0);
                        editNoData.getInt();
                        int editNumber = editNoData.getInt();
                        driver.updateEditNumber(editNumber);
                        log.debugf("[%s] Read processor edit number successfully (edit number %d).", driver.getName(), editNumber);
                        classLog.debugf("[%s] Read processor edit number successfully (edit number %d).", driver.getName(), editNumber);
                    } else {
                        log.debugf("[%s] Error reading edit number from processor.", driver.getName());
                        classLog.debugf("[%s] Error reading edit number from processor.", driver.getName());
                        // On failure the edit number is set to Integer.MIN_VALUE before the failed
                        // connect is reported, and break then returns Done.
                        driver.updateEditNumber(Integer.MIN_VALUE);
                        driver.driverNotifyConnectFailed(new Exception("Error reading processor edit number."));
                        break;
                    }

                    connectStep = ConnectStepTypes.ReadProductInfo;
                    List<ByteBuffer> processorInfoRequests = new ArrayList<ByteBuffer>();
                    // Selector 2 asks for product info, the last frame of the handshake.
                    processorInfoRequests.add(transport.createGetProcessorStatusRequest(2));
                    List<ByteBuffer> productInfoRequestList = transport.combineRequests(processorInfoRequests, false);
                    buf = productInfoRequestList.get(0);
                    action = ReceiveAction.PostAgain;
                    break;
                }

                // Product info done, notify connection, last step
                case ReadProductInfo: {
                    ABResponseData productResponse = result.get(0);
                    ByteBuffer productData = productResponse.getBuf();
                    if (productResponse.getStatus() == ABResponseStatus.GENERAL_SUCCESS) {
                        // ABDeviceInfo parses the product-info payload; its major and minor
                        // revision decide whether this driver accepts the device.
                        ABDeviceInfo deviceInfo = new ABDeviceInfo(productData);

                        // Major revision 20 or lower is accepted, so the device info is stored and
                        // success is reported; for example revision 21.3 goes to the else branch.
                        if (deviceInfo.getMajorRevision() <= 20) {
                            driver.setDeviceInfo(deviceInfo);
                            driver.driverNotifyConnectSucceeded();
                            if (log.isDebugEnabled()) {
                                log.debug("Read ControlLogix Status Request request succeeded.");
                            }
                        } else {
                            String errorMessage = String.format("Firmware version %s.%s not supported by legacy driver.",
                                    deviceInfo.getMajorRevision(), deviceInfo.getMinorRevision());
                            // The rejection is logged at ERROR through LogUtil.logOncePerMinute,
                            // then reported through notifyConnectFailed, not the
                            // driverNotifyConnectFailed used on the other paths.
                            LogUtil.logOncePerMinute(log, Level.ERROR, String.format("[%s] %s", driver.getName(), errorMessage));
                            driver.notifyConnectFailed(new Exception(errorMessage));
                        }
                    } else {
                        log.debugf("Read ControlLogix Product Name request failed. Status: %d ", productResponse.getStatus().getCode());
                        driver.driverNotifyConnectFailed(new Exception("Error reading processor model number."));
                    }
                    // Done whether the device was accepted or rejected, since product info is the
                    // final step.
                    action = ReceiveAction.Done;
                    break;
                }

                default:
                    // An unexpected step is only logged at trace level, and action stays at Done.
                    log.trace("Unknown ConnectStepType:" + connectStep);
            }
        } else {
            log.debugf("[%s] Connection attempt failed (no result found in response).", driver.getName());
            classLog.debugf("[%s] Connection attempt failed (no result found in response).", driver.getName());
            driver.driverNotifyConnectFailed(new Exception("Connection attempt failed (no result found in response)."));
        }
        return action;
    }

    @Override
    public boolean sendMessage() {
        if (buf != null) {
            // Rewound to 0 before the transport stamps a transaction number into the frame and
            // before it is written.
            buf.position(0);
            transaction = transport.updateTransaction(buf, false);
            log.debugf("[%s] Connected request being send with transaction is %d", driver.getName(), transaction);
            classLog.debugf("[%s] Connected request being send with transaction is %d", driver.getName(), transaction);

            // A transaction of 0 means the transport gave no number, so nothing is written and
            // false is returned.
            if (transaction != 0) {
                return driver.writeToChannel(new ByteBuffer[]{buf});
            } else {
                log.debugf("[%s] Unable to send connection request because transaction number is invalid.", driver.getName());
                classLog.debugf("[%s] Unable to send connection request because transaction number is invalid.", driver.getName());
            }
        } else {
            log.debugf("[%s] Unable to send connection request because send buffer is empty.", driver.getName());
            classLog.debugf("[%s] Unable to send connection request because send buffer is empty.", driver.getName());
        }
        return false;
    }

    @Override
    public RequestPriority getPriority() {
        return RequestPriority.CRITICAL;
    }

    @Override
    public String toString() {
        return String.format("[%s]", this.getClass().getSimpleName());
    }

}
