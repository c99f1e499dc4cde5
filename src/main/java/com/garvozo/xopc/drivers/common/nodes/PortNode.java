package com.garvozo.xopc.drivers.common.nodes;

import com.garvozo.xopc.driver.api.browsing.FolderNode;

/**
 * Folder node named after its port number.
 */
public class PortNode extends FolderNode {

    public PortNode(int port) {
        // The name is the decimal port number, e.g. 502 gives "502".
        super(String.valueOf(port));
    }
}
