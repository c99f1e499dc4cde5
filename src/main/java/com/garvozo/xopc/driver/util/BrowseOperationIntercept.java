/*
 * Wraps another BrowseOperation and routes getStartingAddress and browseDone to abstract intercept
 * methods, so a subclass decides what to return and whether to pass results on to the wrapped
 * operation.
 */
package com.garvozo.xopc.driver.util;

import com.garvozo.xopc.driver.api.BrowseOperation;

import java.util.List;
import java.util.UUID;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public abstract class BrowseOperationIntercept implements BrowseOperation {

    /**
     * The wrapped operation, open to subclasses; nothing in this class calls it.
     */
    protected final BrowseOperation browseOperation;

    public BrowseOperationIntercept(BrowseOperation browseOperation) {
        this.browseOperation = browseOperation;
    }

    public String getStartingAddress() {
        return interceptGetStartingAddress();
    }

    protected abstract String interceptGetStartingAddress();

    public void browseDone(StatusCode status, List<String> nodeAddresses, UUID requestXid) {
        interceptBrowseDone(status, nodeAddresses, requestXid);
    }

    protected abstract void interceptBrowseDone(StatusCode status, List<String> nodeAddresses, UUID requestXid);

}
