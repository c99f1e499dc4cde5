package com.garvozo.xopc.driver.api.browsing;

/**
 * An object of the browse tree; it becomes an object node in the address space.
 */
public class ObjectNode extends AbstractBrowseNode {

    /**
     * @param address the driver address of the object.
     * @param name    the browse and display name of the object.
     */
    public ObjectNode(String address, String name) {
        super(address, name, name);
    }

    @Override
    public BrowseNodeType getBrowseNodeType() {
        return BrowseNodeType.Object;
    }

}
