/*
 * Drives one networked controller over EtherNet/IP and publishes its tags as OPC UA nodes, on top
 * of the AbstractNodeDriver base, which owns the connection, the request queue and the node
 * manager. Connecting builds a protocol and transport pair, loads or browses a tag manager (the
 * catalogue of controller tags and types), and starts a processor status poll that reschedules
 * itself. The processor mode and edit number passed into updateProcessorMode and updateEditNumber
 * decide when cached tag data is invalidated and a new browse is started. A browse fills
 * browseTagManager, and FinalizeBrowse swaps it into tagManager and saves it to disk; both
 * managers and the edit number are shared across threads under tagManagerLock. Writable tags under
 * [Diagnostics]/Monitor switch on per-tag monitoring logs, a request history log and one-shot
 * dumps of tag and type details, and a per-driver cfg file can turn on a plain text log.
 */
package com.garvozo.xopc.drivers.allenbradley;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;
import com.garvozo.xopc.driver.api.tags.WritableDriverTag;
import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.driver.util.ByteUtilities;
import com.garvozo.xopc.drivers.allenbradley.address.ABControlLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.EIPProtocol;
import com.garvozo.xopc.drivers.allenbradley.protocol.IABProtocol;
import com.garvozo.xopc.drivers.allenbradley.requests.ABControlLogixBrowseRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABControlLogixConnectRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABControlLogixModes;
import com.garvozo.xopc.drivers.allenbradley.requests.ABControlLogixProcessorStatusRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABControlLogixReadRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABControlLogixWriteRequest;
import com.garvozo.xopc.drivers.allenbradley.requests.ABDeviceInfo;
import com.garvozo.xopc.drivers.allenbradley.transport.ABControlLogixTransportPool;
import com.garvozo.xopc.drivers.allenbradley.transport.ITransport;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixDataType;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixTag;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixTagManager;
import com.garvozo.xopc.drivers.allenbradley.config.LogixDriverConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.nodes.Node;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.jetbrains.annotations.Nullable;

/**
 * Requests are built only while the base class reports Connected. Reads and writes go through the
 * current transport together with the current tagManager. The 4-byte marker produced by
 * bypassRequest lets a key be fed back into messageArrived without any controller reply.
 */
public class ControlLogixDriver extends AbstractNodeDriver {
    /**
     * Passed to the base constructor as the port. The settings supply the host, local address and
     * timeout but no port, so every instance of this driver uses this value.
     */
    public static final int DEFAULT_CONTROLLOGIX_PORT = 44818;

    private final LoggerEx classLog;

    /**
     * Both are replaced on every call to createConnectRequest, so any request built afterwards
     * picks up the new transport. They stay null until the first connect, and messageLength and
     * getRequestKey call into them.
     */
    protected IABProtocol protocol = null;
    protected ITransport transport = null;
    /**
     * Catalogue of controller tags and types used to build reads, writes and nodes. It is loaded
     * from the persistent file on the first successful connect or installed by FinalizeBrowse. Its
     * isTagDataValid and isSafeToReadWrite flags decide whether it can be reused.
     */
    private ABControlLogixTagManager tagManager = null;
    /**
     * Non-null while a browse is in flight. createBrowseRequest sets it and FinalizeBrowse
     * promotes it to tagManager. A failed browse or a processor fault clears it, and
     * FinalizeBrowse then treats the browse as cancelled.
     */
    private ABControlLogixTagManager browseTagManager = null;
    /**
     * Guards tagManager, browseTagManager and the processor edit number. It is also taken around
     * reads of processorMode in the status and safety checks.
     */
    private Object tagManagerLock = new Object();

    /**
     * Maps each address passed to buildNode to the node created for it, so that shutdown can
     * remove those nodes from the node manager. Created lazily by getUANodeMap.
     */
    private Map<String, UaNode> uaNodeMap = null;
    private final Object uaNodeListLock = new Object();

    private ABControlLogixModes processorMode = ABControlLogixModes.UNKNOWN; //initialize to unknown mode
    /**
     * Integer.MIN_VALUE means no edit number is tracked yet, or the processor is in a mode other
     * than unknown, run or program, so the first real value is stored without triggering a browse.
     * -1 is written to force the next real value to count as a change.
     */
    volatile int processorEditNumber = Integer.MIN_VALUE;
    private volatile ABDeviceInfo deviceInfo = null;

    /**
     * Changed through setCommActive. While it is false, isSafeToBrowse and isSafeToReadWrite both
     * return false, and getStatus shows the downloading description.
     */
    private volatile boolean commActive;
    //Enable tag monitoring
    private Variant tagNames = new Variant("");
    /**
     * Current values of the writable diagnostic tags. Each setValue stores the client's Variant
     * here before acting on it, and getValue returns it unchanged.
     */
    private Variant timeout = new Variant("60");
    private Variant enableHistory = new Variant(false);
    /**
     * Monitor timeout in milliseconds: 60 * 60 * 1000 = 3,600,000 ms, which is 60 minutes and
     * matches the initial Timeout tag value of "60".
     */
    private long monitorTimeout = 60 * 60 * 1000;

    private volatile boolean historyActive = false;

    private final Object monitorTagListLock = new Object();
    /**
     * Names from the Monitor/Items tag, compared by exact string match in isTagMonitored and
     * logClxTagInfo. Created lazily by getMonitorTagList.
     */
    private List<String> monitorTagList = null;

    private final LoggerEx tagMonitorLog;
    private final LoggerEx historyLog;

    private volatile boolean tagMonitorActive = false;
    /**
     * Wall-clock start of the current monitoring window, or 0 when monitoring is off.
     * isTagMonitored compares it against monitorTimeout.
     */
    private long tagMonitoringStartedAt = 0;

    private Variant logClxTagInfo = new Variant(false);
    private Variant logClxDataTypeInfo = new Variant(false);
    private volatile boolean logClxTagInfoActive = false;

    private final int statusPollRate;
    private final LoggerEx clxTagInfoLog;
    /**
     * Fair lock, so concurrent optimizeRead calls run one at a time, in arrival order, before they
     * also take tagManagerLock.
     */
    private final ReentrantLock optimizeReadLock = new ReentrantLock(true);
    private final LogixDriverConfig settings;
    private final ControlLogixDiagnosticsAddressSpace deviceDiagnosticsAddressSpace;

    /**
     * Copies the connection settings into the base class first, then opens the optional cfg-driven
     * text log and starts the diagnostics address space. The adapter is looked up by this driver's
     * name in LegacyDriverAdapter.INSTANCES, so an adapter must already be registered under that
     * name for construction to complete.
     */
    public ControlLogixDriver(DriverContext driverContext, LogixDriverConfig settings) {
        super(driverContext, settings.getHostname(), DEFAULT_CONTROLLOGIX_PORT, settings.getLocalAddress(), settings.getTimeout());

        this.settings = settings;
        this.statusPollRate = settings.getStatusPollRate();

        setSlotNumber(settings.getSlotNumber());
        setPath(settings.getPath());
        setConcurrentRequests(settings.getConcurrentRequests());

        classLog = new LoggerEx(Logger.getLogger(ControlLogixDriver.class.getName()));
        tagMonitorLog = new LoggerEx(Logger.getLogger("TagMonitor"));
        historyLog = new LoggerEx(Logger.getLogger("RequestHistory"));
        clxTagInfoLog = new LoggerEx(Logger.getLogger("CLXTagInfo"));

        // Runs after the loggers exist. It reads <name>.cfg from the driver home folder, and any
        // failure leaves file logging off.
        startLog();

        commActive = true;

        LegacyDriverAdapter<?> driverAdapter = LegacyDriverAdapter.INSTANCES.get(getName());
        deviceDiagnosticsAddressSpace =
            new ControlLogixDiagnosticsAddressSpace(
                driverContext.getNodeContext().getServer(),
                driverAdapter,
                this,
                driverAdapter.getDeviceContext());

        deviceDiagnosticsAddressSpace.startup();
    }

    /**
     * Lazily creates the list on first use, so callers never see null.
     */
    private List<String> getMonitorTagList() {
        if (monitorTagList == null) {
            monitorTagList = new ArrayList<>();
        }

        return monitorTagList;
    }

    /**
     * Rebuilds the monitored name list from a comma-separated string. Example: "Tank1,,Pump2"
     * splits into "Tank1", "" and "Pump2"; the blank entry is dropped, leaving two names. Entries
     * are not trimmed, so "Tank1, Pump2" stores " Pump2" with its leading space. A non-empty list
     * starts a fresh timeout window, and an empty one ends monitoring.
     */
    private void setMonitorTagList(String tagNames) {
        synchronized (monitorTagListLock) {
            List<String> tagList = getMonitorTagList();
            tagList.clear();
            String[] tagArray = tagNames.split(",");
            for (String tagName : tagArray) {
                if (StringUtils.isNotBlank(tagName)) {
                    tagList.add(tagName);
                }
            }

            // The flag is set before logging because logTagMonitorInfo only writes while
            // monitoring is active.
            if (tagList.size() > 0) {
                tagMonitorActive = true;
                tagMonitoringStartedAt = System.currentTimeMillis();
                logTagMonitorInfo("Activating tag monitoring for: %s", tagNames);
            }
            else {
                // Logged before the flag is cleared, for the same reason, so the cancellation
                // message is still written.
                logTagMonitorInfo("Tag monitoring cancelled.");
                tagMonitorActive = false;
                tagMonitoringStartedAt = 0;
            }
        }
    }

    /**
     * Parses a whole number of minutes and stores it as milliseconds; for example "30" gives 30 *
     * 60 * 1000 = 1,800,000 ms. Any parse failure, including a blank or decimal string, restores
     * the 60 minute default and returns false, so the Timeout tag reports BAD.
     */
    private boolean setMonitorTimeout(String timeout) {
        try {
            long newTimeout = Long.parseLong(timeout);
            monitorTimeout = newTimeout * 60 * 1000;
            return true;
        }
        catch (Exception e) {
            monitorTimeout = 60 * 60 * 1000; //Default timeout = 60 minutes
            return false;
        }
    }

    /**
     * The volatile flag is checked first without the lock, so traffic for unmonitored tags skips
     * synchronization. Once more than monitorTimeout has passed since monitoring began, the list
     * is cleared and monitoring turns off. Example: with monitoring started at t and a 60 minute
     * timeout, the first call after t + 3,600,000 ms ends monitoring and returns false.
     */
    public boolean isTagMonitored(String tagName) {

        if (! tagMonitorActive) {
            return false;
        }

        synchronized (monitorTagListLock) {
            //Timeout tag monitoring after time limit.
            if (tagMonitoringStartedAt < (System.currentTimeMillis() - monitorTimeout)) {
                // Blanking tagNames keeps the Monitor/Items tag in step with the cleared list.
                // setMonitorTagList re-enters monitorTagListLock, which Java allows because
                // intrinsic locks are reentrant.
                tagNames = new Variant("");    //Clear monitored tag names.
                setMonitorTagList(tagNames.toString());
                return false;
            }

            return getMonitorTagList().contains(tagName);
        }
    }

    /**
     * Writes to the TagMonitor logger only while monitoring is active. The message is a format
     * string filled from args.
     */
    public void logTagMonitorInfo(String message, Object... args) {
        if (tagMonitorActive) {
            tagMonitorLog.infof(message, args);
        }
    }

    /**
     * Enabling is logged after the flag is set, and disabling before it is cleared, so both
     * transitions appear in the RequestHistory log.
     */
    private void setEnableHistory(boolean enableHistory) {
        if (enableHistory) {
            historyActive = true;
            logHistoryInfo("Request history log enabled.");
        }
        else {
            logHistoryInfo("Request history log disabled.");
            historyActive = false;
        }
    }

    /**
     * Returns the request history flag, the same value as isHistoryActive.
     */
    public boolean isLogTagInfo() {
        return historyActive;
    }

    /**
     * After a true write the tag reads true until the scheduled dump finishes about one second
     * later, and then it reverts to false. A false write only stores the value and schedules
     * nothing.
     */
    private void setLogClxDataTypeInfo(boolean enableLogClxDataTypeInfo) {
        if (enableLogClxDataTypeInfo) {
            logClxDataTypeInfo = new Variant(true);
            // The dump runs once on the gateway execution manager after 1000 ms instead of inside
            // the client's write call. It holds tagManagerLock so that FinalizeBrowse cannot swap
            // the manager while it is being walked.
            getDriverContext().getGatewayContext().getExecutionManager().executeOnce(new Runnable() {
                @Override
                public void run() {
                    synchronized (tagManagerLock) {
                        tagManager.logClxTypeInfo();
                    }
                    logClxDataTypeInfo = new Variant(false);
                }
            }, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Same one-shot pattern as the data type dump, bracketed by begin and end lines in the
     * CLXTagInfo log. It walks the tag tree starting at the root tag.
     */
    private void setLogClxTagInfo(boolean enableLogClxTagInfo) {
        if (enableLogClxTagInfo) {
            logClxTagInfo = new Variant(true);
            clxTagInfoLog.info("Begin Log CLX Tag Information.");
            getDriverContext().getGatewayContext().getExecutionManager().executeOnce(new Runnable() {
                @Override
                public void run() {
                    synchronized (tagManagerLock) {
                        logClxTagInfo(tagManager.getRootTag());
                    }
                    logClxTagInfo = new Variant(false);
                    clxTagInfoLog.info("End Log CLX Tag Information.");
                }
            }, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Depth-first walk of the tag tree. Container kinds (root, global, map-local, routine, system
     * and task) are not printed but are still descended into. A tag is printed only when its name
     * is in the Monitor/Items list, so the dump prints no tag lines unless monitoring names are
     * set. Structured tags add their member layout through logClxTypeInfo, followed by a blank
     * line.
     */
    private void logClxTagInfo(ABControlLogixTag clxTag) {

        ABControlLogixDataType type = clxTag.getDataType();

        if (!type.isMapLocal() && !type.isRoot() && !type.isGlobal() && !type.isRoutine() && !type.isSystem() && !type.isTask()) {
            if (getMonitorTagList().contains(clxTag.getTagName())) {
                StringBuilder sb = new StringBuilder();
                sb.append("CLX Tag Name: "); sb.append(clxTag.getTagName());
                sb.append(", Path: "); sb.append(clxTag.getTagPath());
                // Format code and offset are printed in uppercase hex; the dimensions are printed
                // in decimal.
                sb.append(", Format Code: "); sb.append(String.format("%X", clxTag.getControlLogixDataType().getFormatCode()));
                sb.append(", Dimension 1: "); sb.append(clxTag.getArrayDimension1());
                sb.append(", Dimension 2: "); sb.append(clxTag.getArrayDimension2());
                sb.append(", Dimension 3: "); sb.append(clxTag.getArrayDimension3());
                sb.append(", Offset: "); sb.append(String.format("%X", clxTag.getTagOffset()));
                clxTagInfoLog.info(sb.toString());
                if (type.isStructured()) {
                    logClxTypeInfo(type, 0);
                }
                clxTagInfoLog.info("");
            }
        }

        if (clxTag.hasChildren()) {
            for (ABControlLogixTag childClxTag : clxTag.getChilren().values()) {
                logClxTagInfo(childClxTag);
            }
        }
    }

    /**
     * Prints one line per member and recurses into non-atomic types that have members. The entry
     * passed in supplies the member name, offset and array dimension. The full type, looked up by
     * its format code, supplies the byte size, element count, template size and members. The
     * indent is one '>' per nesting level, so a member two levels below the tag starts with ">>".
     */
    private void logClxTypeInfo(ABControlLogixDataType type, int indent) {
        ABControlLogixDataType clxType = tagManager.findDataType(type.getFormatCode());
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.repeat('>', indent));
        sb.append("Member Name: "); sb.append(type.getMemberName());
        sb.append(", Format Code: "); sb.append(String.format("%X", type.getFormatCode()));
        sb.append(", Member Offset: "); sb.append(type.getMemberOffset());
        sb.append(", Array Dimension: "); sb.append(type.getArrayDimension());
        sb.append(", Byte Size: "); sb.append(clxType.getByteSize());

        // Member count and template size are added only for structured types with at least one
        // element.
        if (clxType.isStructured() && clxType.getNumberElements() > 0) {
            sb.append(", Member Count: "); sb.append(clxType.getNumberElements());
            sb.append(", Size: "); sb.append(clxType.getTemplateSize());
        }
        clxTagInfoLog.info(sb.toString());

        if (!clxType.isAtomic() && clxType.hasMembers()) {
            for (ABControlLogixDataType childType : clxType.getMembers()) {
                logClxTypeInfo(childType, indent + 1);
            }
        }

    }

    public boolean getLogClxTagInfo() {
        return logClxTagInfoActive;
    }

    public boolean isHistoryActive() {
        return historyActive;
    }

    /**
     * Writes to the RequestHistory logger only while the EnableHistory tag is true.
     */
    public void logHistoryInfo(String message, Object... args) {
        if (historyActive) {
            historyLog.infof(message, args);
        }
    }

    /**
     * Lazily creates a ConcurrentHashMap. buildNode and the unregister methods use it while
     * holding uaNodeListLock.
     */
    public Map<String, UaNode> getUANodeMap() {
        if (uaNodeMap == null) {
            uaNodeMap = new ConcurrentHashMap<>();
        }

        return uaNodeMap;
    }

    /**
     * Registers five writable tags under [Diagnostics]/Monitor. Items and Timeout are strings.
     * EnableHistory, LogCLXDataTypeInfo and LogCLXTagInfo are booleans whose written value is cast
     * to Boolean, so clients must write a Boolean Variant. Each setValue stores the raw Variant
     * first, so a read returns what was last written even when the action fails.
     */
    protected void addDriverTags() {
        //Enable tag monitoring.
        addDriverTag(new WritableDriverTag() {
            @Override
            public String getAddress() {
                return "[Diagnostics]/Monitor/Items";
            }

            @Override
            public OpcUaDataType getDataType() {
                return OpcUaDataType.String;
            }

            @Override
            public DataValue getValue() {
                return new DataValue(tagNames);
            }

            @Override
            public StatusCode setValue(DataValue value) {
                tagNames = value.getValue();
                setMonitorTagList(tagNames.toString());
                return StatusCode.GOOD;
            }
        });

        //Item monitoring timeout value.
        addDriverTag(new WritableDriverTag() {
            @Override
            public String getAddress() {
                return "[Diagnostics]/Monitor/Timeout";
            }

            @Override
            public OpcUaDataType getDataType() {
                return OpcUaDataType.String;
            }

            @Override
            public DataValue getValue() {
                return new DataValue(timeout);
            }

            @Override
            public StatusCode setValue(DataValue value) {
                timeout = value.getValue();
                // BAD is returned when setMonitorTimeout cannot parse the text. The stored Variant
                // still keeps the written value, while the timeout falls back to 60 minutes.
                if (setMonitorTimeout(timeout.toString())) {
                    return StatusCode.GOOD;
                }
                else {
                    return StatusCode.BAD;
                }
            }
        });

        //Tag Monitor History Log
        addDriverTag(new WritableDriverTag() {
            @Override
            public String getAddress() {
                return "[Diagnostics]/Monitor/EnableHistory";
            }

            @Override
            public OpcUaDataType getDataType() {
                return OpcUaDataType.Boolean;
            }

            @Override
            public DataValue getValue() {
                return new DataValue(enableHistory);
            }

            @Override
            public StatusCode setValue(DataValue value) {
                enableHistory = value.getValue();
                setEnableHistory((Boolean) enableHistory.getValue());
                return StatusCode.GOOD;
            }
        });

        //LogCLXDataTypeInfo
        addDriverTag(new WritableDriverTag() {
            @Override
            public String getAddress() {
                return "[Diagnostics]/Monitor/LogCLXDataTypeInfo";
            }

            @Override
            public OpcUaDataType getDataType() {
                return OpcUaDataType.Boolean;
            }

            @Override
            public DataValue getValue() {
                return new DataValue(logClxDataTypeInfo);
            }

            @Override
            public StatusCode setValue(DataValue value) {
                logClxDataTypeInfo = value.getValue();
                setLogClxDataTypeInfo((Boolean) logClxDataTypeInfo.getValue());
                return StatusCode.GOOD;
            }
        });

        //LogCLXTagInfo
        addDriverTag(new WritableDriverTag() {
            @Override
            public String getAddress() {
                return "[Diagnostics]/Monitor/LogCLXTagInfo";
            }

            @Override
            public OpcUaDataType getDataType() {
                return OpcUaDataType.Boolean;
            }

            @Override
            public DataValue getValue() {
                return new DataValue(logClxTagInfo);
            }

            @Override
            public StatusCode setValue(DataValue value) {
                logClxTagInfo = value.getValue();
                setLogClxTagInfo((Boolean)logClxTagInfo.getValue());
                return StatusCode.GOOD;
            }
        });
    }

    public boolean isShowStringArrays() {
        return settings.isShowStringArrays();
    }

    public boolean isDisableAutomaticBrowse() {
        return settings.isDisableAutomaticBrowse();
    }

    /**
     * Builds <home>/<name>.tags, or <home>/CLX.tags when the driver has no name; the name is
     * passed through validateName first. A separator is added only when the home path lacks one,
     * so "/data" and "/data/" both give "/data/CLX.tags". The tag manager is loaded from and saved
     * to this path.
     */
    public String getPersistentFilePath() {
        String persistencePath = getDriverContext().getHomeFolder().getPath();

        if (!persistencePath.endsWith(File.separator))
            persistencePath += File.separator;

        if (getName().equals("")) {
            persistencePath += "CLX.tags";
        }
        else {
            String name = validateName(getName());
            persistencePath += String.format("%s.tags", name);
        }

        return persistencePath;
    }

    /**
     * Identifies the processor as host, slot and path joined by commas; for example host "plc1",
     * slot 2 and an empty path give "plc1,2,". The key is handed to the tag manager on load and on
     * each new browse, which ties cached tag data to that location.
     */
    private String getProcessorKey() {
        return String.format("%s,%s,%s", getHostname(), getSlotNumber(), getPath());
    }

    /**
     * Closes the text log, removes every node recorded by buildNode and stops the diagnostics
     * address space before the base class shutdown runs.
     */
    @Override
    public void shutdown() {
        stopLog();
        unRegisterUANodes();
        deviceDiagnosticsAddressSpace.shutdown();
        super.shutdown();
    }


    public void channelConnectionLost() {
        classLog.debugf("[%s] channelConnectionLost called", getName());
        super.reconnect();
    }

    @Override
    public void notifyDisconnectDone() {
        classLog.debugf("[%s] Connection disconnected - stopping read of processor status.", getName());
        super.notifyDisconnectDone();
    }

    @Override
    public void notifyConnectionLost() {
        classLog.debugf("[%s] notifyConnectionLost called.", getName());
        super.notifyConnectionLost();
    }

    /**
     * Each call replaces protocol and transport with fresh instances bound to the current channel
     * and slot, so later requests reuse nothing from an earlier connection.
     */
    @Override
    protected Request<byte[]> createConnectRequest() {
        protocol = new EIPProtocol();
        transport = new ABControlLogixTransportPool(this, protocol, getChannel(), getSlotNumber());
        classLog.debugf("[%s] Creating connection request using Ethernet/IP protocol.", getName());


        return new ABControlLogixConnectRequest(this, transport);
    }

    public void driverNotifyConnectFailed(Exception connectError) {
        classLog.debugf("[%s] notifyConnectFailed().", getName());
        log.debug("notifyConnectFailed().");
        super.notifyConnectFailed(connectError);
    }


    /**
     * The base class is notified first; maybePostProcessorStatusRequest, at the end of this
     * method, only posts while getDriverState() is Connected. The cached tag manager is loaded
     * from disk only while none is held. Its saved edit number is compared with
     * processorEditNumber, and on a mismatch the cache is marked unsafe and invalid. A browse is
     * posted when there is no manager or its data is invalid, and then processor status polling is
     * kicked off.
     */
    public void driverNotifyConnectSucceeded() {
        classLog.debugf("[%s] notifyConnectSucceeded().", getName());
        log.debug("notifyConnectSucceeded().");
        super.notifyConnectSucceeded();

        synchronized (tagManagerLock) {
            if (tagManager == null) {
                tagManager = ABControlLogixTagManager.loadTagManager(getPersistentFilePath(), getProcessorKey(), this);
            }
            if (tagManager != null && tagManager.isTagDataValid()) {
                // processorEditNumber holds whatever the status polling has stored so far, which
                // can still be Integer.MIN_VALUE on the first connect.
                if (processorEditNumber != tagManager.getControlLogixEditNumber()) {
                    tagManager.setSafeToReadWrite(false);
                    tagManager.invalidateTagData();
                    log.info(String.format("[%s] Processor edit number(%d) does not match cached edit number(%d). Browsing tag data.", getName(), processorEditNumber, tagManager.getControlLogixEditNumber()));
                }
                else {
                    tagManager.setSafeToReadWrite(true);
                    log.info(String.format("[%s] Using cached tag data, processor edit number(%d) matches cached edit number(%d).", getName(), processorEditNumber, tagManager.getControlLogixEditNumber()));
                }
            }

            // The browse callback does nothing here; the result arrives when FinalizeBrowse
            // installs the new manager. A null request means no new browse could start.
            if (tagManager == null || ! tagManager.isTagDataValid()) {
                classLog.debugf("[%s] New connection - starting browse.", getName());
                Request<byte[]> request = createBrowseRequest(new BrowseOperation() {
                    @Override
                    public void browseDone(StatusCode status, List<String> children, UUID guid) { }

                    @Override
                    public String getStartingAddress() {
                        return "";
                    }
                });
                if (request != null) {
                    postRequest(request, 100);
                }
            }

            //After a connection is established start read of processor status information.
            maybePostProcessorStatusRequest();
        }
    }

    /**
     * A buffer with exactly 4 bytes remaining that starts with 0xFF 0xFF is the marker from
     * bypassRequest and is taken whole; every other message is measured by the protocol. get(0)
     * and get(1) are absolute reads, so they look at the buffer's first bytes whatever its
     * position and do not move it.
     */
    @Override
    protected int messageLength(ByteBuffer buffer) {
        int len;

        if (buffer.remaining() == 4 && buffer.get(0) == (byte) 0xFF && buffer.get(1) == (byte) 0xFF) {
            len = 4;
        }
        else {
            len = protocol.getMessageLength(buffer);
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("messageLength() called - length returned: %d", len));
        }

        return len;
    }


    /**
     * Forces a browse at the next real edit number. Example in run mode with edit number 5 and
     * automatic browse enabled: -1 differs from 5, so tag data is invalidated, but no browse
     * starts because the new number is -1, and processorEditNumber becomes -1. When
     * updateEditNumber next receives 5, the change from -1 starts a browse. With automatic browse
     * disabled the first step leaves tag data alone, but the stored -1 still lets the later change
     * through.
     */
    public void invalidateBrowseCache() {
        updateEditNumber(-1);
    }

    /**
     * Decides between starting a browse and answering from the cache. A new browse starts only
     * when there is no valid tag data, no browse is already in flight and isSafeToBrowse holds. It
     * runs at LOW priority if reads and writes are already safe, and at HIGH otherwise. In every
     * other case an existing manager answers the caller synchronously with its browse list and
     * null is returned. With no manager the caller gets null and no callback.
     */
    @Override
    protected Request<byte[]> createBrowseRequest(BrowseOperation browseOp) {
        synchronized (tagManagerLock) {
            boolean browseNeeded = ((tagManager == null || !tagManager.isTagDataValid()) && browseTagManager == null);
            if (browseNeeded && isSafeToBrowse()) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("[%s] Creating new browse request to read tag data from processor.", getName()));
                }
                browseTagManager = new ABControlLogixTagManager(transport.getMaxBlockSize(), getProcessorKey(), !isShowStringArrays(), this);
                RequestPriority priority = isSafeToReadWrite() ? RequestPriority.LOW : RequestPriority.HIGH;
                return new ABControlLogixBrowseRequest(browseOp, this, transport, browseTagManager, priority);
            }

            // This branch is also reached when a browse is needed but not yet safe, so clients see
            // the last cached structure even though it is marked invalid.
            if (tagManager != null) {
                //Report cached browse structure to client.
                browseOp.browseDone(StatusCode.GOOD, tagManager.getBrowseList(browseOp.getStartingAddress()), currentGuid());
                return null; //No request to send.
            }

            return null;
        }
    }

    public void notifyBrowseRequestComplete(boolean successful, BrowseOperation browseOperation) {
        if (successful) {
            if (log.isDebugEnabled()) {
                synchronized (tagManagerLock) {
                    log.debug(String.format("[%s] Browse successfully completed.", getName()));
                    log.debug(String.format("[%s] %d tags added.", getName(), browseTagManager.getAddedTagCount()));
                }
            }
            // Promotion runs on the executor instead of the calling thread; FinalizeBrowse takes
            // tagManagerLock itself.
            executor.execute(new FinalizeBrowse(browseOperation));
        }
        else {
            log.warn(String.format("[%s] Browse unsuccessfully.", getName()));
            synchronized (tagManagerLock) {
                browseOperation.browseDone(new StatusCode(StatusCodes.Bad_CommunicationError), null, nextGuid());
                // Clearing the in-flight manager lets the next createBrowseRequest start over.
                browseTagManager = null;
            }
        }
    }

    /**
     * Installs a finished browse. It promotes browseTagManager to tagManager, marks it complete
     * and safe, stamps the current edit number, saves it to the persistent file and reports the
     * browse list. If browseTagManager was cleared in the meantime, by a failed browse or a fault
     * mode in updateProcessorMode, the caller gets Bad_CommunicationError and the previous manager
     * stays.
     */
    private class FinalizeBrowse implements Runnable {
        BrowseOperation browseOperation;

        public FinalizeBrowse(BrowseOperation browseOperation) {
            this.browseOperation = browseOperation;
        }

        @Override
        public void run() {
            synchronized (tagManagerLock) {
                if (browseTagManager == null) {
                    //Browse was cancelled while in progress.
                    browseOperation.browseDone(new StatusCode(StatusCodes.Bad_CommunicationError), null, nextGuid());
                    return;
                }
                tagManager = browseTagManager;
                browseTagManager = null;
                tagManager.setBrowseComplete(true);
                tagManager.setSafeToReadWrite(true);
                // Stamped here so that driverNotifyConnectSucceeded can later compare it with the
                // live edit number and decide whether the saved file is still usable.
                tagManager.setControlLogixEditNumber(processorEditNumber);
                ABControlLogixTagManager.saveTagManager(tagManager, getPersistentFilePath());
                log.info(String.format("[%s] Browse complete.", getName()));
                // browseDone runs while tagManagerLock is held. When the callback from startBrowse
                // starts another browse, createBrowseRequest re-enters that lock.
                browseOperation.browseDone(StatusCode.GOOD, tagManager.getBrowseList(browseOperation.getStartingAddress()), nextGuid());

                reschedule();

                log.info(String.format("[%s] Updating tagManager with edit version %d with %d tags", getName(), processorEditNumber, tagManager.getTagCount()));
            }
        }

    }

    /**
     * Reads need only a Connected state. Unlike writes, they do not check isSafeToReadWrite here,
     * and the current tagManager is handed over as it stands.
     */
    @Override
    protected Request<byte[]> createReadRequest(List<? extends ReadItem> items) {
        if (getDriverState() == DriverState.Connected) {
            synchronized (tagManagerLock) {
                return new ABControlLogixReadRequest(items, this, transport, tagManager);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Writes require both Connected and isSafeToReadWrite; otherwise null is returned and no
     * request is built.
     */
    @Override
    protected Request<byte[]> createWriteRequest(List<? extends WriteItem> items) {
        if (getDriverState() == DriverState.Connected && isSafeToReadWrite()) {
            synchronized (tagManagerLock) {
                return new ABControlLogixWriteRequest(items, this, transport, tagManager);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Extracts the key that matches a response to its request. For the bypass marker the key is
     * the little-endian 16-bit value in bytes 2 and 3; for example FF FF 34 12 gives 0x34 | 0x1200
     * = 0x1234. Other messages ask the transport. The debug line prints the full key in decimal
     * but only its low byte in hex.
     */
    @Override
    protected Object getRequestKey(byte[] message) {
        int transaction;

        if (message.length == 4 && message[0] == (byte) 0xFF && message[1] == (byte) 0xFF) {
            transaction = ((message[2] & 0xFF) | ((message[3] << 8) & 0xFF00));
        }
        else {
            transaction = transport.getTransaction(message);
            if (log.isTraceEnabled() && transaction == 0) {
                log.trace(String.format("[%s] Key equals 0: length=%d, %s", getName(), message.length, ByteUtilities.toString(message)));
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("getRequestKey() called - key returned: %d dec, %H hex", transaction, transaction & 0xff));
        }

        return transaction;
    }

    /**
     * Feeds a 4-byte marker into messageArrived on the executor, off the caller's thread, so
     * getRequestKey yields this key without any controller reply. Only the low 16 bits survive:
     * key 70000 (0x11170) is sent as 70 11 and read back as 0x1170, which is 4464.
     */
    public void bypassRequest(final int key) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Construct a marker packet carrying the key of the request to complete.
                byte[] message = new byte[4];
                message[0] = (byte) 0xFF;
                message[1] = (byte) 0xFF;
                message[2] = (byte) (key & 0xFF);
                message[3] = (byte) ((key >> 8) & 0xFF);
                messageArrived(message);
            }
        });
    }


    @Override
    protected boolean isBrowsingSupported() {
        return true;
    }

    @Override
    protected boolean isOfflineBrowsingSupported() {
        return false;
    }

    /**
     * Returns an empty list when not Connected. Otherwise the transport groups the items using the
     * current tag manager.
     */
    @Override
    protected List<List<? extends ReadItem>> optimizeRead(List<? extends ReadItem> items) {
        List<List<? extends ReadItem>> result = new ArrayList<>();

        if (getDriverState() == DriverState.Connected) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Optimizing %d read items.", getName(), items.size()));
            }

            optimizeReadLock.lock();
            try {
                synchronized (tagManagerLock) {
                    result = transport.optimizeReads(items, tagManager);
                }
            }
            finally {
                optimizeReadLock.unlock();
            }
        }

        return result;
    }

    /**
     * Same as optimizeRead but without the fair lock; an empty list is returned when not
     * Connected.
     */
    @Override
    protected List<List<? extends WriteItem>> optimizeWrite(List<? extends WriteItem> items) {
        if (getDriverState() == DriverState.Connected) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("[%s] Optimizing %d write items.", getName(), items.size()));
            }

            synchronized (tagManagerLock) {
                return transport.optimizeWrite(items, tagManager);
            }
        }
        else {
            return new ArrayList<>();
        }
    }


    /**
     * Creates and registers the OPC UA node for one address, choosing a folder or a variable from
     * the parsed address. Internal controller tags get no node. A tag whose member type has no OPC
     * data type and is neither structured nor an array also gets none. Only created nodes are
     * recorded in the node map. Throws AddressNotFoundException until a tag manager exists.
     */
    public void buildNode(String address, NodeId nodeId) throws AddressNotFoundException {
        synchronized (tagManagerLock) {

            if (tagManager == null) {
                throw new AddressNotFoundException(String.format("Address \"%s\" not found.", address));
            }

            if (isTagMonitored(address)) {
                logTagMonitorInfo("Buiding node for %s.", address);
            }

            UaNode node = null;
            // Parsing resolves names against the current tagManager, so the whole method holds
            // tagManagerLock.
            ABControlLogixAddress clxAddress = new ABControlLogixAddress(address, true, tagManager);

            if (!clxAddress.isInternalClxTag()) {
                String displayName = clxAddress.getDisplayName();

                if (!clxAddress.isValid()) {
                    // An address that does not resolve to a valid tag still becomes a folder node,
                    // named by its display name.
                    node = new UaFolderNode(
                        nodeContext,
                        nodeId,
                        new QualifiedName(1, displayName),
                        LocalizedText.english(displayName)
                    );
                    nodeManager.addNode(node);
                    if (isTagMonitored(address)) {
                        logTagMonitorInfo("Returned address \"%s\" as folder in buildNode().", address);
                    }
                }
                else if (clxAddress.getMemberCLDataType().getDataType() == null) {
                    // The member has no OPC data type: structured types and array tags become
                    // folders, and anything else gets no node.
                    if (clxAddress.getMemberCLDataType().isStructured()) {
                        node = new UaFolderNode(
                            nodeContext,
                            nodeId,
                            new QualifiedName(1, displayName),
                            LocalizedText.english(displayName)
                        );
                        nodeManager.addNode(node);
                        if (isTagMonitored(address)) {
                            logTagMonitorInfo("Built folder node for %s because tag is structured.", address);
                        }
                    }
                    else if (clxAddress.getControlLogixTag().isArray()) {
                        node = new UaFolderNode(
                            nodeContext,
                            nodeId,
                            new QualifiedName(1, displayName),
                            LocalizedText.english(displayName)
                        );

                        nodeManager.addNode(node);
                        if (isTagMonitored(address)) {
                            logTagMonitorInfo("Built folder node for %s because tag is an array.", address);
                        }
                    }
                }
                else if (clxAddress.getMemberCLDataType().isBoolArray() || clxAddress.getMemberCLDataType().isArray()) {
                    //If boolean element is last field then build variable node.
                    if (address.endsWith("]") || clxAddress.getMemberPath().endsWith("]")) {
                        // Inside an array or BOOL array, only an address ending in ']' (directly
                        // or through its member path) names a single element and becomes a
                        // variable. For example "Flags[3]" becomes a variable and "Flags" becomes
                        // a folder.
                        node = UaVariableNode.builder(nodeContext)
                            .setNodeId(nodeId)
                            .setBrowseName(new QualifiedName(1, displayName))
                            .setDisplayName(new LocalizedText(displayName))
                            .setDataType(clxAddress.getMemberCLDataType().getDataType().getNodeId())
                            .setTypeDefinition(Identifiers.BaseDataVariableType)
                            .setAccessLevel(getAccessLevel(clxAddress))
                            .setUserAccessLevel(getAccessLevel(clxAddress))
                            .build();
                        nodeManager.addNode(node);
                        if (isTagMonitored(address)) {
                            logTagMonitorInfo("Built variable node for %s because tag is boolean array element with data type of %s.", address, clxAddress.getMemberCLDataType().getDataType());
                        }
                    }
                    else {
                        node = new UaFolderNode(
                            nodeContext,
                            nodeId,
                            new QualifiedName(1, displayName),
                            LocalizedText.english(displayName)
                        );
                        nodeManager.addNode(node);
                        if (isTagMonitored(address)) {
                            logTagMonitorInfo("Built folder node for %s because tag contains boolean array elements.", address);
                        }
                    }
                }
                else if (!clxAddress.getControlLogixTag().isArray()) {
                    // A non-array tag with a known data type is a single value. It becomes a
                    // variable whose data type, access level and user access level come from the
                    // parsed address.
                    node = UaVariableNode.builder(nodeContext)
                        .setNodeId(nodeId)
                        .setBrowseName(new QualifiedName(1, displayName))
                        .setDisplayName(new LocalizedText(displayName))
                        .setDataType(clxAddress.getMemberCLDataType().getDataType().getNodeId())
                        .setTypeDefinition(Identifiers.BaseDataVariableType)
                        .setAccessLevel(getAccessLevel(clxAddress))
                        .setUserAccessLevel(getAccessLevel(clxAddress))
                        .build();
                    nodeManager.addNode(node);
                    if (isTagMonitored(address)) {
                        logTagMonitorInfo("Built variable node for %s because address is a tag or UDT member with data type of %s.", address, clxAddress.getMemberCLDataType().getDataType());
                    }
                }
                else if (clxAddress.hasArrayIndex()) {
                    // An array tag addressed with an index is one element and becomes a variable.
                    // Without an index, the final branch makes it a folder.
                    node = UaVariableNode.builder(nodeContext)
                        .setNodeId(nodeId)
                        .setBrowseName(new QualifiedName(1, displayName))
                        .setDisplayName(new LocalizedText(displayName))
                        .setDataType(clxAddress.getMemberCLDataType().getDataType().getNodeId())
                        .setTypeDefinition(Identifiers.BaseDataVariableType)
                        .setAccessLevel(getAccessLevel(clxAddress))
                        .setUserAccessLevel(getAccessLevel(clxAddress))
                        .build();

                    nodeManager.addNode(node);
                    if (isTagMonitored(address)) {
                        logTagMonitorInfo("Built variable node for %s because address is an array elements with data type of %s.", address, clxAddress.getMemberCLDataType().getDataType());
                    }
                }
                else {
                    node = new UaFolderNode(
                        nodeContext,
                        nodeId,
                        new QualifiedName(1, displayName),
                        LocalizedText.english(displayName)
                    );
                    nodeManager.addNode(node);
                    if (isTagMonitored(address)) {
                        logTagMonitorInfo("Built folder node for %s because tag contains boolean array elements.", address);
                    }
                }
            }

            synchronized (uaNodeListLock) {
                // Taken inside tagManagerLock; shutdown takes the same lock when it removes these
                // nodes. Building the same address again replaces the earlier map entry.
                if (node != null) {
                    ((Map) getUANodeMap()).put(address, node);
                }
            }
        }
    }

    /**
     * Read is always granted. Write is added unless the address is read-only, and the set is
     * packed into the OPC UA access level byte.
     */
    private UByte getAccessLevel(ABControlLogixAddress address) {
        EnumSet<AccessLevel> accessLevel = EnumSet.of(AccessLevel.CurrentRead);

        if (!address.isReadOnly()) {
            accessLevel.add(AccessLevel.CurrentWrite);
        }

        return AccessLevel.toValue(accessLevel);
    }


    /**
     * Localized driver state, followed by ": " and the processor status when that status is not
     * empty, for example the state text then ": Protocol: EIP - " and the mode description.
     */
    @Override
    public String getDriverStatus() {

        StringBuilder sb = new StringBuilder();
        sb.append(getDriverState().toString(Locale.getDefault()));

        if (StringUtils.isNotEmpty(getStatus())) {
            sb.append(": ").append(getStatus());
        }

        return sb.toString();
    }

    /**
     * Checked in priority order: inactive communication, then fault and flash modes, then a
     * pending browse, then the mode description, which is shown only while the protocol is active;
     * otherwise the result is empty. Inactive communication reports the downloading description
     * whatever the actual mode is.
     */
    private String getStatus() {
        ABControlLogixModes mode;
        String modeDesc = "";

        if (!isCommActive()) {
            return ABControlLogixModes.DOWNLOADING.getDescription();
        }

        synchronized (tagManagerLock) {
            mode = processorMode;
            switch (mode) {
                case BAD_FLASH:
                case FAULTED:
                case UPDATING_FLASH:
                    return mode.getDescription();

                default:
                    if (browseTagManager != null) {
                        return "Browse pending...";
                    }
                    modeDesc = mode.getDescription();
            }
        }

        if (protocol != null && protocol.isActive()) {
            return String.format("Protocol: EIP - %s", modeDesc);
        }
        else {
            return "";
        }
    }

    /**
     * Translates a raw mode and reacts to transitions. A change away from UNKNOWN, or a repeat of
     * the current mode, is only recorded. Entering a fault, flash or download mode cancels any
     * browse and invalidates tag data, and sets the edit number to -1 so the next real one counts
     * as a change. Entering run or program from any other mode invalidates tag data and posts a
     * browse: FAULTED to RUN browses, PROGRAM to RUN does not.
     */
    public void updateProcessorMode(int mode) {
        ABControlLogixModes newMode = ABControlLogixModes.lookup(mode);

        if (!processorMode.equals(ABControlLogixModes.UNKNOWN) && !newMode.equals(processorMode)) {
            ABControlLogixModes prevMode = processorMode;
            processorMode = newMode;
            switch (newMode) {
                case BAD_FLASH:
                case FAULTED:
                case UPDATING_FLASH:
                case DOWNLOADING:
                    //Cancel pending browse request.
                    synchronized (tagManagerLock) {
                        processorEditNumber = -1;
                        browseTagManager = null;
                        if (tagManager != null) {
                            tagManager.invalidateTagData();
                        }
                    }
                    break;

                case RUN:
                case PROGRAM:
                    if (!prevMode.equals(ABControlLogixModes.RUN) && !prevMode.equals(ABControlLogixModes.PROGRAM)) {
                        log.info(String.format("[%s] Starting processor browse because processor mode changed.", getName()));
                        synchronized (tagManagerLock) {
                            if (tagManager != null) {
                                tagManager.setSafeToReadWrite(false);
                                tagManager.invalidateTagData();
                            }
                        }
                        Request<byte[]> request = createBrowseRequest(new BrowseOperation() {
                            @Override
                            public void browseDone(StatusCode status, List<String> children, UUID guid) { }

                            @Override
                            public String getStartingAddress() {
                                return "";
                            }
                        });
                        if (request != null) {
                            postRequest(request, 100);
                        }
                    }
                    break;

                default:
                    log.trace("Unknown processor mode" + newMode);
            }

            // %h prints the raw mode value in hex.
            log.info(String.format("[%s] Processor mode changed from %s to %s, isSafeToBrowse = %s, isSafeToReadWrite = %s, rawMode = %h",
                getName(), prevMode.getDescription(), processorMode.getDescription(), isSafeToBrowse(), isSafeToReadWrite(), mode));
        }
        else {
            processorMode = newMode;
        }
    }

    /**
     * Counts edit-number changes seen since startBrowse began a browse. Only the first change
     * starts a browse; later ones are picked up by the browse callback.
     */
    private volatile int editChangeCount = 0;
    private final Object editChangeCountLock  = new Object();

    /**
     * Tracks the edit number while the mode is unknown, run or program. In any other mode the
     * number is reset to Integer.MIN_VALUE, so the first value afterwards is stored without
     * triggering anything. A change from a tracked number invalidates tag data unless automatic
     * browse is disabled; a previous value of -1 overrides that. A browse then starts if the new
     * value is real and browsing is safe.
     */
    public void updateEditNumber(int editNumber) {
        synchronized (tagManagerLock) {
            if (processorMode.equals(ABControlLogixModes.UNKNOWN) || processorMode.equals(ABControlLogixModes.RUN) || processorMode.equals(ABControlLogixModes.PROGRAM)) {
                // A previous value of Integer.MIN_VALUE means nothing was tracked yet, so the
                // first reported number is simply stored.
                if (processorEditNumber != Integer.MIN_VALUE && editNumber != processorEditNumber) {
                    log.info(String.format("[%s] Processor edit number changed from %d to %d.", getName(), processorEditNumber, editNumber));
                    //If automatic browse is disabled then do not update tag manager based on edit number changing.
                    if (!isDisableAutomaticBrowse() || processorEditNumber == -1) {
                        if (tagManager != null) tagManager.invalidateTagData();
                        // A new value of -1 or Integer.MIN_VALUE only invalidates tag data; the
                        // browse waits for the next real number.
                        if (editNumber != -1 && editNumber != Integer.MIN_VALUE && isSafeToBrowse()) {
                            // Example: a change from 5 to 6 makes the count 1 and starts a browse.
                            // A change from 6 to 7 during that browse makes it 2 without a second
                            // browse. When the first browse reports done, the count above 1
                            // triggers one more browse and resets the count to 1, and when that
                            // browse finishes the count drops to 0.
                            synchronized (editChangeCountLock) {
                                editChangeCount++;
                                if (editChangeCount == 1) {
                                    startBrowse();
                                }
                            }
                        }
                    }
                }
                // Stored even when automatic browse is disabled, so the next comparison is against
                // the latest value.
                processorEditNumber = editNumber;
            }
            else {
                processorEditNumber = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Posts a browse whose callback checks editChangeCount to decide whether the result is already
     * stale. When createBrowseRequest answers from an existing manager, it calls browseDone
     * immediately, which handles the count. Only the no-manager case needs the reset below.
     */
    private void startBrowse() {
        Request<byte[]> request = createBrowseRequest(new BrowseOperation() {
            @Override
            public void browseDone(StatusCode status, List<String> children, UUID guid) {
                synchronized (editChangeCountLock) {
                    if (editChangeCount > 1) {  //More than one edit number change was detected during browse.
                        log.info(String.format("[%s] Starting browse again because edit number change was detected during last browse.", getName()));
                        synchronized (tagManagerLock) {
                            if (tagManager != null) tagManager.invalidateTagData();
                        }
                        editChangeCount = 1;  // Reset to 1 so that we can completely browse if another change occurs.
                        startBrowse();
                    }
                    else {
                        editChangeCount = 0;  // Reset edit change counter.
                    }
                }
            }

            @Override
            public String getStartingAddress() {
                return "";
            }
        });
        if (request != null) {
            classLog.debugf("[%s] Edit number changed - Starting browse.", getName());
            postRequest(request, 100);
        }
        else if (tagManager == null) {
            editChangeCount = 0;  // No browse started and no callback will follow.
        }
    }

    /**
     * Acts only on a real change. Turning on marks tag data unsafe and invalid and posts a browse.
     * Turning off also invalidates tag data and marks it unsafe, so writes are refused until a
     * later browse completes.
     */
    public void setCommActive(boolean commActive) {
        if (this.commActive != commActive) {
            this.commActive = commActive;
            log.info(String.format("Comm state changed to %s", commActive ? "ACTIVE" : "INACTIVE"));
            if (commActive) {
                synchronized (tagManagerLock) {
                    if (tagManager != null) {
                        tagManager.setSafeToReadWrite(false);
                        tagManager.invalidateTagData();
                    }
                }
                Request<byte[]> request = createBrowseRequest(new BrowseOperation() {
                    @Override
                    public void browseDone(StatusCode status, List<String> children, UUID guid) { }

                    @Override
                    public String getStartingAddress() {
                        return "";
                    }
                });
                if (request != null) {
                    postRequest(request, 100);
                }
            }
            else if (tagManager != null) {
                tagManager.setSafeToReadWrite(false);
                tagManager.invalidateTagData();
            }
        }
    }

    public boolean isCommActive() {
        return commActive;
    }

    public boolean isSafeToBrowse() {
        synchronized (tagManagerLock) {
            //Safe to browse factors...
            //1. Communication is active.
            //2. Processor is not faulted, has no bad flash and is not updating flash.
            switch (processorMode) {
                case BAD_FLASH:
                case FAULTED:
                case UPDATING_FLASH:
                    return false;
                default:
                    return isCommActive();
            }
        }
    }

    public boolean isSafeToReadWrite() {
        synchronized (tagManagerLock) {
            //Safe to read/write factors...
            //1. A tag manager exists and it indicates a successful browse has occurred.
            //2. Processor is not faulted, has no bad flash and is not updating flash.
            //3. Communication is active.
            switch (processorMode) {
                case BAD_FLASH:
                case FAULTED:
                case UPDATING_FLASH:
                    return false;
                default:
                    return tagManager != null && tagManager.isSafeToReadWrite() && isCommActive();
            }
        }
    }

    /**
     * Set while a status request is posted and not yet completed, so
     * maybePostProcessorStatusRequest keeps at most one outstanding.
     */
    private boolean statusPending = false;
    private final Object statusPendingLock = new Object();
    /**
     * Clears the pending flag before scheduling, so the next attempt is not skipped.
     */
    public void processorStatusRequestComplete() {

        synchronized (statusPendingLock) {
            statusPending = false;
        }

        scheduleNextProcessorStatusRequest();
    }

    /**
     * Uses the configured poll rate once a request has been posted and the processor is in run or
     * program, and 1000 ms otherwise. For example, with a 5000 ms rate and a FAULTED processor the
     * status is retried every second. Nothing is scheduled once the driver is Terminated, which
     * ends the loop.
     */
    private void scheduleNextProcessorStatusRequest() {
        boolean runOrProgramMode =
            processorMode == ABControlLogixModes.RUN ||
            processorMode == ABControlLogixModes.PROGRAM;
        long rateMs = initialPollDone && runOrProgramMode ? statusPollRate : 1000;
        if (getDriverState() != DriverState.Terminated) {
            // The scheduled task only hands the work to the shared executor, so posting the
            // request does not run on the scheduler thread.
            OpcUa.SHARED_SCHEDULED_EXECUTOR.schedule(
                () -> {
                    OpcUa.SHARED_EXECUTOR.execute(this::maybePostProcessorStatusRequest);
                },
                rateMs,
                TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Set after the first status request is posted; until then polling uses the 1000 ms rate.
     */
    private volatile boolean initialPollDone = false;

    /**
     * Posts one status request when none is pending and the driver is Connected. When not
     * connected it schedules another attempt, so polling keeps retrying across disconnects. A
     * pending request suppresses both, and processorStatusRequestComplete then schedules the next
     * cycle.
     */
    public void maybePostProcessorStatusRequest() {
        synchronized (statusPendingLock) {
            if (!statusPending) {
                if (getDriverState() == DriverState.Connected) {
                    statusPending = true;
                    classLog.trace(String.format("[%s] Scheduling processor status request.", getName()));
                    postRequest(new ABControlLogixProcessorStatusRequest(this, transport), 0);
                    initialPollDone = true;
                }
                else {
                    scheduleNextProcessorStatusRequest();
                }
            }
        }
    }

    @Nullable
    public ABDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Stores the identity reported for the processor and logs its vendor, product and revision
     * fields, with the revision printed as major.minor.
     */
    public void setDeviceInfo(ABDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        log.info(
            String.format("Processor info: Vendor=%d, Product Type=%d, Product Code=%d, Revision=%d.%d, Product Name=%s",
                deviceInfo.getVendorID(),
                deviceInfo.getProductType(),
                deviceInfo.getProductCode(),
                deviceInfo.getMajorRevision(),
                deviceInfo.getMinorRevision(),
                deviceInfo.getProductName()
            )
        );
    }

    /**
     * Removes every node recorded by buildNode from the node manager; the map entries themselves
     * are left in place.
     */
    private void unRegisterUANodes() {
        synchronized (uaNodeListLock) {
            for (UaNode uaNode : getUANodeMap().values()) {
                nodeManager.removeNode(uaNode.getNodeId());
            }
        }
    }

    /**
     * Removes the nodes for the given addresses only. Addresses with no recorded node are skipped,
     * and map entries are kept.
     */
    private void unRegisterUANodes(List<String> differenceList) {
        synchronized (uaNodeListLock) {
            for (String tagPath : differenceList) {
                UaNode uaNode = getUANodeMap().get(tagPath);
                if (uaNode != null) {
                    log.info(String.format("[%s] Unregistered uaNode for %s", getName(), uaNode.getBrowseName().getName()));
                    nodeManager.removeNode(uaNode.getNodeId());
                }
            }
        }
    }


    /**
     * Plain text log, opened only when <name>.cfg lists at least one tag. logTagList holds those
     * names for the two-argument writeToLog.
     */
    private PrintWriter logWriter = null;
    private List<String> logTagList = null;

    /**
     * Reads <home>/<name>.cfg line by line and keeps non-blank lines as tag names. With at least
     * one name it opens <name>.log, which PrintWriter creates or truncates, and writes a start
     * line. A missing or unreadable cfg file is swallowed, leaving logWriter null so every
     * writeToLog call does nothing.
     */
    private void startLog() {
        FileReader fr;
        BufferedReader br;

        try {
            fr = new FileReader(getLogFilePath("cfg"));
            br = new BufferedReader(fr);
            String line;
            logTagList = new ArrayList<>();

            while ((line = br.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    logTagList.add(line);
                }
            }

            if (logTagList.size() > 0) {
                logWriter = new PrintWriter(getLogFilePath("log"));
                writeToLog("Driver started");
            }
        }
        catch (Exception e) { }
    }

    /**
     * Writes the stop line before clearing the writer, since writeToLog does nothing once
     * logWriter is null.
     */
    private void stopLog() {
        if (logWriter != null) {
            writeToLog("Driver stopped");
            logTagList = null;
            logWriter.flush();
            logWriter.close();
            logWriter = null;
        }
    }

    /**
     * Like getPersistentFilePath, but uses the absolute home path and the raw driver name without
     * validateName, with the given extension such as "cfg" or "log".
     */
    public String getLogFilePath(String ext) {

        String persistencePath = getDriverContext().getHomeFolder().getAbsolutePath();

        if (!persistencePath.endsWith(File.separator))
            persistencePath += File.separator;

        if (getName().equals("")) {
            persistencePath += String.format("CLX.%s", ext);
        }
        else {
            persistencePath += String.format("%s.%s", getName(), ext);
        }

        return persistencePath;
    }

    /**
     * True while the cfg-driven text log is open.
     */
    public boolean isWriteToLogActive() {
            return logWriter != null ? true : false;

    }

    /**
     * Appends a line made of a two-digit year/month/day, 24-hour time, the driver name in brackets
     * and the message, then flushes so each line reaches the file immediately.
     */
    public void writeToLog(String message)  {
        if (logWriter != null) {
            Calendar now = Calendar.getInstance();

            String text = String.format(
                "%1$ty/%1$tm/%1$td %1$tH:%1$tM:%1$tS [%2$s] %3$s",
                now.getTime(),
                getName(),
                message);

            logWriter.println(text);
            logWriter.flush();
        }
    }

    /**
     * Same format, but only for tags listed in the cfg file; the tag name decides whether to write
     * and is not itself written.
     */
    public void writeToLog(String tag, String message)  {
        if (logWriter != null && logTagList != null) {
            if (logTagList.contains(tag)) {
                Calendar now = Calendar.getInstance();

                String text = String.format(
                    "%1$ty/%1$tm/%1$td %1$tH:%1$tM:%1$tS [%2$s] %3$s",
                    now.getTime(),
                    getName(),
                    message);

                logWriter.println(text);
                logWriter.flush();
            }
        }
    }
}
