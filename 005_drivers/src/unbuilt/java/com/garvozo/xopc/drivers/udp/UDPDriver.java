/*
 * Listens for UDP datagrams on each comma-separated port, using a multicast or a plain datagram
 * listener depending on the settings. The constructor builds a PortGroup for each valid port. Each
 * group holds a port node and its child nodes: optional field nodes, the message, the message
 * bytes and the last-receive time. All these nodes are published into the node map under its write
 * lock, and an asynchronous connect is then scheduled. connect builds a payload handler and buffer
 * evaluator for each port and starts every listener, reporting either success or failure.
 * disconnect stops and drops them.
 */
package com.garvozo.xopc.drivers.udp;

import com.google.common.collect.Lists;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.common.nodemap.NodeMapDriver;
import com.garvozo.xopc.drivers.common.BufferEvaluator;
import com.garvozo.xopc.drivers.common.BufferEvaluatorImpl;
import com.garvozo.xopc.drivers.common.PayloadHandler;
import com.garvozo.xopc.drivers.common.PortGroup;
import com.garvozo.xopc.drivers.common.SocketListener;
import com.garvozo.xopc.drivers.common.UDPPayloadHandler;
import com.garvozo.xopc.drivers.common.configuration.settings.UDPDriverSettings;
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
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;

public class UDPDriver extends NodeMapDriver {

    private final boolean multicast;
    private final String messageDelimiter;
    private final int messageBufferSize;
    private final String fieldDelimiter;
    private final int fieldCount;
    private final String address;
    /**
     * Holds only the ports that parsed; connect iterates this list to build the listeners.
     */
    private final List<Integer> portList = new ArrayList<>();
    private final MDT type;

    /**
     * Maps each port to the nodes its payload handler writes into.
     */
    private final Map<Integer, PortGroup> groupMap = new HashMap<>();

    /**
     * Copy-on-write, so iterating in the start and stop loops cannot throw
     * ConcurrentModificationException if the list is cleared at the same time.
     */
    protected final List<SocketListener> listeners = Lists.newCopyOnWriteArrayList();

    public UDPDriver(DriverContext driverContext, UDPDriverSettings settings) {
        super(driverContext);

        this.address = settings.getAddress();
        this.fieldCount = settings.getFieldCount();
        this.fieldDelimiter = settings.getFieldDelimiter();
        this.messageDelimiter = settings.getMessageDelimiter();
        this.type = settings.getMessageDelimiterType();
        this.messageBufferSize = settings.getMessageBufferSize();

        this.multicast = settings.isMulticast();

        String[] portArray = settings.getPorts().split(",");

        // Each token is trimmed and parsed; "5000,abc" logs a warning for "abc" and keeps only
        // 5000.
        for (String port : portArray) {
            try {
                Integer i = Integer.parseInt(port.trim());
                portList.add(i);
            } catch (Exception e) {
                log.warn(String.format("Invalid port setting: '%s'", port), e);
            }
        }

        for (Integer port : portList) {
            PortGroup group = new PortGroup(port);

            PortNode portNode = group.getPortNode();

            List<FieldNode> fieldNodes = new ArrayList<>();

            // Field nodes exist only with a positive count and a non-empty delimiter; otherwise
            // the port has only the message, bytes and time nodes.
            if (fieldCount > 0 && fieldDelimiter != null && fieldDelimiter.length() > 0) {
                for (int i = 0; i < fieldCount; i++) {
                    FieldNode fn = new FieldNode(
                        String.format("%s/Field%s", port, i),
                        String.format("Field%s", i));

                    fieldNodes.add(fn);
                }

                for (FieldNode fn : fieldNodes) {
                    portNode.addChild(fn);
                    group.addFieldNode(fn);
                }
            }

            MessageNode messageNode = new MessageNode(port);
            MessageBytesNode messageBytesNode = new MessageBytesNode(port);
            // The last-change node address is "LastChange_" plus the port, for example
            // "LastChange_5000".
            LastChangeNode lastChangeNode = new LastChangeNode("LastChange_" + port, "Last Receive Time");

            portNode.addChild(messageNode);
            portNode.addChild(messageBytesNode);
            portNode.addChild(lastChangeNode);

            group.setMessageNode(messageNode);
            group.setMessageBytesNode(messageBytesNode);
            group.setLastChangeNode(lastChangeNode);

            // A repeated port replaces the earlier group under the same key.
            groupMap.put(port, group);
        }

        ReadWriteLock rwLock = getNodeMapLock();

        // The write lock keeps readers of the node map from seeing a port node whose children are
        // not yet registered.
        rwLock.writeLock().lock();
        try {
            // Each port node hangs under the root, and each node is also indexed by its own
            // address for lookups.
            for (PortGroup g : groupMap.values()) {
                PortNode portNode = g.getPortNode();

                getNodeMap().put(portNode.getAddress(), portNode);
                getRootNode().addChild(portNode);

                getNodeMap().put(g.getMessageNode().getAddress(), g.getMessageNode());
                getNodeMap().put(g.getMessageBytesNode().getAddress(), g.getMessageBytesNode());
                getNodeMap().put(g.getLastChangeNode().getAddress(), g.getLastChangeNode());

                for (FieldNode fn : g.getFieldNodes()) {
                    getNodeMap().put(fn.getAddress(), fn);
                }
            }
        } finally {
            rwLock.writeLock().unlock();
        }

        // Starts async connect
        driverContext.getGatewayContext().getExecutionManager().executeOnce(this::connect);
    }

    protected void initialize() {
    }

    protected void connect() {
        // Cleared first so a repeated connect does not add listeners on top of those from an
        // earlier run.
        listeners.clear();

        for (int port : portList) {
            PortGroup group = groupMap.get(port);

            // A fresh handler is bound to the port's group, so parsed values land in that group's
            // nodes.
            PayloadHandler handler = new UDPPayloadHandler(group, fieldDelimiter, fieldCount, log);

            // The evaluator applies the configured delimiter type and message delimiter before
            // passing messages to the handler.
            SocketListener listener = getSocketListener(new BufferEvaluatorImpl(type, messageDelimiter, handler, log), address, port);

            listeners.add(listener);
        }

        startListeners();
    }

    protected void disconnect() {
        // Listeners are stopped before the list is cleared, so none is dropped while still
        // listening.
        stopListeners();
        listeners.clear();

        notifyDisconnectDone();
    }

    private void startListeners() {
        for (SocketListener listener : listeners) {
            try {
                listener.startListening();
            } catch (Exception e) {
                log.error(String.format("Error starting listener: %s", listener), e);
                stopListeners();
                notifyConnectFailed(e);

                return;
            }
        }

        // Reached only when every listener started without an exception.
        notifyConnectSucceeded();
    }

    private void stopListeners() {
        for (SocketListener listener : listeners) {
            try {
                listener.stopListening();
            } catch (Exception e) {
                // Stop errors are only logged, so the remaining listeners are still stopped.
                log.warn(String.format("Error stopping listener: %s", listener), e);
            }
        }
    }

    private SocketListener getSocketListener(final BufferEvaluator bufferEvaluator, String address, int port) {
        // The multicast setting chooses the listener type; both take the same evaluator, address,
        // port and buffer size.
        return (multicast) ?
            new MulticastListener(this, bufferEvaluator, address, port, messageBufferSize) :
            new DatagramListener(this, bufferEvaluator, address, port, messageBufferSize);
    }

    @Override
    public Optional<String> getDriverStatusJSUrl() {
        return Optional.empty();
    }


    @Override
    public Optional<String> getDriverStatusJSLibName() {
        return Optional.empty();
    }

}
