package com.garvozo.xopc.driver.api.requests;

import com.garvozo.xopc.driver.api.BrowseOperation;
import com.garvozo.xopc.driver.api.DriverState;

import java.util.Collections;
import java.util.UUID;

/**
 * Base of a request that answers a {@link BrowseOperation}.
 * <p>
 * When it fails the browse operation is completed with the failure's status and no children; it is not retried after
 * a timeout and has {@link RequestPriority#LOW} priority unless a subclass says otherwise.
 *
 * @param <M> the type of message the driver receives.
 */
public abstract class AbstractBrowseRequest<M> implements Request<M> {

    protected BrowseOperation browseOperation;

    private final int timeout;

    /**
     * @param browseOperation the browse operation to answer.
     * @param timeout         the time, in milliseconds, to wait for an answer.
     */
    public AbstractBrowseRequest(BrowseOperation browseOperation, int timeout) {
        this.browseOperation = browseOperation;
        this.timeout = timeout;
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        browseOperation.browseDone(type.getStatusCode(), Collections.emptyList(), UUID.randomUUID());
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public boolean isRetryAllowed() {
        return false;
    }

    @Override
    public RequestPriority getPriority() {
        return RequestPriority.LOW;
    }

}
