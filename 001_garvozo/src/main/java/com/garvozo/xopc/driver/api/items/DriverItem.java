package com.garvozo.xopc.driver.api.items;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * An item handed to a driver: a node of the driver's address space identified by its driver address.
 */
public interface DriverItem {

    /**
     * @return the driver-specific address of the item.
     */
    String getAddress();

    /**
     * @return the {@link NodeId} of the node this item belongs to.
     */
    NodeId getNodeId();

}
