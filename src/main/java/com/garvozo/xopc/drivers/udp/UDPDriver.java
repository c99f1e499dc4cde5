/*
 * Turns UDP settings into a tree of per-port nodes and runs one socket listener per configured
 * port. The constructor parses the comma-separated port list and builds a PortGroup of field,
 * message, message-bytes and last-change nodes for each port. It registers those nodes in the node
 * map under the map's write lock and then schedules connect to run once. connect wraps each port's
 * group in a UDPPayloadHandler and a BufferEvaluatorImpl, creates a datagram or multicast
 * listener, and starts them all. disconnect stops and discards them.
 */
package com.garvozo.xopc.drivers.udp;

import com.google.common.collect.Lists;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.drivers.common.configuration.settings.UDPDriverSettings;
import com.garvozo.xopc.driver.common.nodemap.NodeMapDriver;
import com.garvozo.xopc.drivers.common.BufferEvaluator;
import com.garvozo.xopc.drivers.common.BufferEvaluatorImpl;
import com.garvozo.xopc.drivers.common.PayloadHandler;
import com.garvozo.xopc.drivers.common.PortGroup;
import com.garvozo.xopc.drivers.common.SocketListener;
import com.garvozo.xopc.drivers.common.UDPPayloadHandler;
import com.garvozo.xopc.drivers.common.meta.properties.MDT;
import com.garvozo.xopc.drivers.common.nodes.FieldNode;
import com.garvozo.xopc.drivers.common.nodes.LastChangeNode;
import com.garvozo.xopc.drivers.common.nodes.MessageBytesNode;
import com.garvozo.xopc.drivers.common.nodes.MessageNode;
import com.garvozo.xopc.drivers.common.nodes.PortNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

public class UDPDriver extends NodeMapDriver {

    private final boolean multicast;
    private final String messageDelimiter;
    private final int messageBufferSize;
    private final String fieldDelimiter;
    private final int fieldCount;

    private final String address;
    /**
     * Holds the ports in configuration order, minus any entries that fail to parse; connect
     * iterates this list, not groupMap.
     */
    private final List<Integer> portList = new ArrayList<>();
    private final MDT type;

    /**
     * Holds one PortGroup per distinct port, so a port listed twice maps to the group built last.
     */
    private final Map<Integer, PortGroup> groupMap = new HashMap<>();

    /**
     * A copy-on-write list, so each loop over the listeners works on a snapshot and is not
     * disturbed by a concurrent clear or add.
     */
    protected final List<SocketListener> listeners = Lists.newCopyOnWriteArrayList();

    /**
     * Copies each UDPDriverSettings value into the matching UdpDeviceConfig section and delegates
     * to the record-based constructor.
     */
    public UDPDriver(DriverContext driverContext, UDPDriverSettings settings) {
        this(driverContext, new UdpDeviceConfig(
            new UdpDeviceConfig.Connectivity(settings.getAddress(), settings.getPorts()),
            new UdpDeviceConfig.Message(settings.getMessageDelimiterType(), settings.getMessageDelimiter(),
                settings.getFieldCount(), settings.getFieldDelimiter()),
            new UdpDeviceConfig.Udp(settings.getMessageBufferSize(), settings.isMulticast())));
    }

    public UDPDriver(DriverContext driverContext, UdpDeviceConfig config) {
        super(driverContext);

        address = config.connectivity().address();

        fieldCount = config.message().fieldCount();
        fieldDelimiter = config.message().fieldDelimiter();
        messageDelimiter = config.message().messageDelimiter();
        type = config.message().messageDelimiterType();

        messageBufferSize = config.udp().bufferSize();
        multicast = config.udp().multicast();

        // Parse ports
        var portArray = config.connectivity().ports().split(",");

        // Each entry is trimmed and parsed on its own. For example, "5000, abc ,5001" yields ports
        // 5000 and 5001 and logs one warning for " abc ".
        for (var port : portArray) {
            try {
                var i = Integer.parseInt(port.trim());
                portList.add(i);
            } catch (Exception e) {
                log.warn(String.format("Invalid port setting: '%s'", port), e);
            }
        }

        for (var port : portList) {
            var group = new PortGroup(port);

            PortNode portNode = group.getPortNode();

            // Create field nodes if defined in config

            List<FieldNode> fieldNodes = new ArrayList<>();

            // Field nodes are created only when fieldCount is positive and a non-empty field
            // delimiter is set. For example, port 5000 with fieldCount 3 gets the addresses
            // 5000/Field0 through 5000/Field2.
            if (fieldCount > 0) {
                if (fieldDelimiter != null && !fieldDelimiter.isEmpty()) {
                    for (int i = 0; i < fieldCount; i++) {
                        var fn = new FieldNode(String.format("%s/Field%s", port, i), String.format("Field%s", i));
                        fieldNodes.add(fn);
                    }
                    for (var fn : fieldNodes) {
                        portNode.addChild(fn);
                        group.addFieldNode(fn);
                    }
                }
            }

            // Create node for raw message string

            var messageNode = new MessageNode(port);

            // Create node for raw message bytes

            var messageBytesNode = new MessageBytesNode(port);

            // Create node for last socket update timestamp

            var lastChangeNode = new LastChangeNode("LastChange_" + port, "Last Receive Time");

            // Add nodes to port node and group

            portNode.addChild(messageNode);
            portNode.addChild(messageBytesNode);
            portNode.addChild(lastChangeNode);

            group.setMessageNode(messageNode);
            group.setMessageBytesNode(messageBytesNode);
            group.setLastChangeNode(lastChangeNode);

            groupMap.put(port, group);
        }

        // Write nodes to node map

        ReadWriteLock rwLock = getNodeMapLock();
        // The write lock guards the shared node map and root node while every group's nodes are
        // added, and the finally block releases it even if a put fails.
        rwLock.writeLock().lock();

        try {
            for (var g : groupMap.values()) {
                var portNode = g.getPortNode();

                getNodeMap().put(portNode.getAddress(), portNode);
                getRootNode().addChild(portNode);

                getNodeMap().put(g.getMessageNode().getAddress(), g.getMessageNode());
                getNodeMap().put(g.getMessageBytesNode().getAddress(), g.getMessageBytesNode());
                getNodeMap().put(g.getLastChangeNode().getAddress(), g.getLastChangeNode());

                for (var fn : g.getFieldNodes()) {
                    getNodeMap().put(fn.getAddress(), fn);
                }
            }
        } finally {
            rwLock.writeLock().unlock();
        }
        // connect runs once on the execution manager, after registration is complete, so the nodes
        // exist before any listener starts.
        driverContext.getGatewayContext().getExecutionManager().executeOnce(this::connect);
    }

    @Override
    protected void initialize() {
        // Doing everything in this constructor
    }

    @Override
    protected void connect() {
        // The list is cleared first so that a repeated connect does not pile up listeners from an
        // earlier run.
        listeners.clear();

        for (var portObject : portList) {
            int port = portObject;

            var group = groupMap.get(port);
            // Each port gets its own handler, evaluator and listener, so ports share no buffer or
            // parsing state.
            PayloadHandler handler = new UDPPayloadHandler(group, fieldDelimiter, fieldCount, log);

            BufferEvaluator evaluator = new BufferEvaluatorImpl(type, messageDelimiter, handler, log);
            SocketListener listener = getSocketListener(evaluator, address, port);

            listeners.add(listener);
        }

        startListeners();
    }

    @Override
    protected void disconnect() {
        stopListeners();
        listeners.clear();
        notifyDisconnectDone();
    }

    /**
     * Starts the listeners in list order. On the first failure it logs the error, calls stop on
     * every listener in the list, reports a connect failure and returns without the success
     * notification. Success is reported only after all listeners have started.
     */
    private void startListeners() {
        for (var listener : listeners) {
            try {
                listener.startListening();
            } catch (Exception e) {
                log.error(String.format("Error starting listener: %s", listener), e);
                stopListeners();
                notifyConnectFailed(e);
                return;
            }
        }

        notifyConnectSucceeded();
    }

    /**
     * A failure to stop is logged and the loop continues, so one failing listener does not leave
     * the others open.
     */
    private void stopListeners() {
        for (var listener : listeners) {
            try {
                listener.stopListening();
            } catch (Exception e) {
                log.warn(String.format("Error stopping listener: %s", listener), e);
            }
        }
    }

    /**
     * In multicast mode the configured address is passed as the group to join; otherwise it is the
     * local bind address.
     */
    private SocketListener getSocketListener(BufferEvaluator bufferEvaluator, String address, int port) {
        if (multicast) {
            return new MulticastListener(this, bufferEvaluator, address, port, messageBufferSize);
        }

        return new DatagramListener(this, bufferEvaluator, address, port, messageBufferSize);
    }
}
