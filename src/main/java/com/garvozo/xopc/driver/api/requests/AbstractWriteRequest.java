package com.garvozo.xopc.driver.api.requests;

import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.items.WriteItem;

import java.util.List;

/**
 * Base of a request that writes a list of {@link WriteItem}s.
 * <p>
 * When it fails every item gets the failure's status as its write status; it is never retried (a write is not
 * repeated blindly) and has {@link RequestPriority#HIGH} priority, ahead of reads, unless a subclass says otherwise.
 *
 * @param <M> the type of message the driver receives.
 */
public abstract class AbstractWriteRequest<M> implements Request<M> {

    protected final List<? extends WriteItem> items;

    private final int timeout;

    /**
     * @param items   the items to write.
     * @param timeout the time, in milliseconds, to wait for an answer.
     */
    public AbstractWriteRequest(List<? extends WriteItem> items, int timeout) {
        this.items = items;
        this.timeout = timeout;
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        for (WriteItem item : items) {
            item.setWriteStatus(type.getStatusCode());
        }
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
        return RequestPriority.HIGH;
    }

}
