/*
 * Presents an ordered list of requests as one Request and forwards each call to the current
 * request. When the current request reports Done, the sequence moves on to the next one and
 * returns PostAgain so that it gets sent. Done is returned only after the last request finishes. A
 * failure goes to the current request and then to every request not yet reached.
 */
package com.garvozo.xopc.drivers.siemens.util;

import com.garvozo.xopc.driver.api.DriverState;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;

import java.util.Iterator;
import java.util.List;

public class RequestSequence<M> implements Request<M> {

    private Iterator<Request<M>> iterator;
    private Request<M> currentRequest;

    public RequestSequence(List<Request<M>> requests) {
        if (requests == null || requests.isEmpty()) {
            throw new IllegalArgumentException("Request list must contain requests.");
        }

        iterator = requests.iterator();
        // The first request is current from construction, so every delegating method can rely on
        // currentRequest being set.
        currentRequest = iterator.next();
    }

    @Override
    public boolean sendMessage() {
        return currentRequest.sendMessage();
    }

    @Override
    public Object getKey() {
        return currentRequest.getKey();
    }

    @Override
    public ReceiveAction receiveMessage(M message, Object key) {
        ReceiveAction action = currentRequest.receiveMessage(message, key);

        // Only Done advances the sequence; any other action is returned unchanged. For example,
        // three requests that each finish yield PostAgain, PostAgain, then Done.
        if (action == ReceiveAction.Done) {
            if (iterator.hasNext()) {
                currentRequest = iterator.next();
                return ReceiveAction.PostAgain;
            } else {
                return ReceiveAction.Done;
            }
        } else {
            return action;
        }
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        currentRequest.fail(type, state, ex);

        while (iterator.hasNext()) {
            currentRequest = iterator.next();
            currentRequest.fail(type, state, ex);
        }
    }

    @Override
    public int getTimeout() {
        return currentRequest.getTimeout();
    }

    @Override
    public boolean isRetryAllowed() {
        return currentRequest.isRetryAllowed();
    }

    @Override
    public RequestPriority getPriority() {
        return currentRequest.getPriority();
    }
}
