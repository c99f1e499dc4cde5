package com.garvozo.xopc.driver.api.browsing;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;

/**
 * A {@link BrowseNode} holding its address, names and children.
 */
public abstract class AbstractBrowseNode implements BrowseNode {

    private final String address;
    private final String browseName;
    private final String displayName;
    private final String description;
    private final List<BrowseNode> children = new CopyOnWriteArrayList<>();

    private volatile UaNode uaNode;

    /**
     * @param address     the driver address of the node.
     * @param browseName  the browse name of the node.
     * @param displayName the display name of the node.
     */
    protected AbstractBrowseNode(String address, String browseName, String displayName) {
        this(address, browseName, displayName, "");
    }

    /**
     * @param address     the driver address of the node.
     * @param browseName  the browse name of the node.
     * @param displayName the display name of the node.
     * @param description the description of the node; may be empty.
     */
    protected AbstractBrowseNode(String address, String browseName, String displayName, String description) {
        this.address = address;
        this.browseName = browseName;
        this.displayName = displayName;
        this.description = description;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getBrowseName() {
        return browseName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the description of the node; may be empty.
     */
    public String getDescription() {
        return description;
    }

    @Override
    public Iterator<BrowseNode> getChildren() {
        return children.iterator();
    }

    /**
     * Add a child node.
     *
     * @param child the child to add.
     */
    public void addChild(BrowseNode child) {
        children.add(child);
    }

    @Override
    public UaNode getUANode() {
        return uaNode;
    }

    @Override
    public void setUANode(UaNode node) {
        this.uaNode = node;
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), address);
    }

}
