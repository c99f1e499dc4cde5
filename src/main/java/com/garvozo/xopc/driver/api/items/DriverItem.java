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

    /**
     * @return the driver's parsed form of the address, as set with {@link #setAddressObject}; {@code null} if none.
     */
    Object getAddressObject();

    /**
     * Keep the driver's parsed form of the address with the item.
     *
     * @param addressObject the parsed address.
     */
    void setAddressObject(Object addressObject);

}
