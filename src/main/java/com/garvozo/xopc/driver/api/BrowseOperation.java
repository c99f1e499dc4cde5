package com.garvozo.xopc.driver.api;

import java.util.List;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * A request to browse the children of an address, answered once through {@link #browseDone}.
 */
public interface BrowseOperation {

    /**
     * @return the address to browse; {@code null} or empty browses from the root.
     */
    String getStartingAddress();

    /**
     * Answer the browse.
     *
     * @param status        the status of the browse.
     * @param nodeAddresses the addresses of the children.
     * @param requestXid    identifies the state of the browse tree the answer comes from; it changes when the tree
     *                      changes.
     */
    void browseDone(StatusCode status, List<String> nodeAddresses, UUID requestXid);

}
