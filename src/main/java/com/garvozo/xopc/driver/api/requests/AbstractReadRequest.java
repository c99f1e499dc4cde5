package com.garvozo.xopc.driver.api.requests;

import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.items.ReadItem;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;

/**
 * Base of a request that reads a list of {@link ReadItem}s.
 * <p>
 * When it fails every item gets the failure's status; it is not retried after a timeout and has
 * {@link RequestPriority#LOW} priority unless a subclass says otherwise.
 *
 * @param <M> the type of message the driver receives.
 */
public abstract class AbstractReadRequest<M> implements Request<M> {

    protected final List<? extends ReadItem> items;

    private final int timeout;

    /**
     * @param items   the items to read.
     * @param timeout the time, in milliseconds, to wait for an answer.
     */
    public AbstractReadRequest(List<? extends ReadItem> items, int timeout) {
        this.items = items;
        this.timeout = timeout;
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        DataValue value = new DataValue(type.getStatusCode());

        for (ReadItem item : items) {
            item.setValue(value);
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
        return RequestPriority.LOW;
    }

}
