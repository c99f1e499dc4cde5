package com.garvozo.xopc.driver.api.browsing;

import java.util.Iterator;

import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;

/**
 * A node of a driver's browse tree, addressed by its driver address.
 */
public interface BrowseNode {

    /**
     * @return the driver address of the node.
     */
    String getAddress();

    /**
     * @return the browse name of the node.
     */
    String getBrowseName();

    /**
     * @return the display name of the node.
     */
    String getDisplayName();

    /**
     * @return the node's children.
     */
    Iterator<BrowseNode> getChildren();

    /**
     * @return the node built for this node in the address space, or {@code null} if none has been built.
     */
    UaNode getUANode();

    /**
     * @param node the node built for this node in the address space.
     */
    void setUANode(UaNode node);

    /**
     * @return the kind of node this is.
     */
    BrowseNodeType getBrowseNodeType();

}
