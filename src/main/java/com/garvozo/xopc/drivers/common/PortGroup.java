/*
 * Groups the nodes for one port number. The port node is created in the constructor; the message,
 * message-bytes, writable and last-change nodes are set later by their setters, and field nodes
 * are added one by one. The getters for the set-later nodes return null until their setter has
 * run.
 */
package com.garvozo.xopc.drivers.common;

import com.garvozo.xopc.drivers.common.nodes.FieldNode;
import com.garvozo.xopc.drivers.common.nodes.LastChangeNode;
import com.garvozo.xopc.drivers.common.nodes.MessageBytesNode;
import com.garvozo.xopc.drivers.common.nodes.MessageNode;
import com.garvozo.xopc.drivers.common.nodes.PortNode;
import com.garvozo.xopc.drivers.common.nodes.WritableNode;

import java.util.ArrayList;
import java.util.List;

public class PortGroup {
    private final int port;

    private final PortNode portNode;
    private MessageNode messageNode;
    private MessageBytesNode messageBytesNode;
    /**
     * Kept in the order added; getFieldNodes returns this same list, so changes made by a caller
     * affect this group.
     */
    private final List<FieldNode> fieldNodes;
    private WritableNode writableNode;
    private LastChangeNode lastChangeNode;

    public PortGroup(int port) {
        this.port = port;
        // The only node built eagerly, so getPortNode is never null.
        this.portNode = new PortNode(port);
        this.fieldNodes = new ArrayList<>();
    }

    public void setMessageNode(MessageNode messageNode) {
        this.messageNode = messageNode;
    }

    public void setWritableNode(WritableNode writableNode) {
        this.writableNode = writableNode;
    }

    public void setLastChangeNode(LastChangeNode lastChangeNode) {
        this.lastChangeNode = lastChangeNode;
    }

    public void addFieldNode(FieldNode fieldNode) {
        fieldNodes.add(fieldNode);
    }

    public int getPort() {
        return port;
    }

    public PortNode getPortNode() {
        return portNode;
    }

    public MessageNode getMessageNode() {
        return messageNode;
    }

    public WritableNode getWritableNode() {
        return writableNode;
    }

    public LastChangeNode getLastChangeNode() {
        return lastChangeNode;
    }

    public List<FieldNode> getFieldNodes() {
        return fieldNodes;
    }

    public MessageBytesNode getMessageBytesNode() {
        return messageBytesNode;
    }

    public void setMessageBytesNode(MessageBytesNode messageBytesNode) {
        this.messageBytesNode = messageBytesNode;
    }
}
