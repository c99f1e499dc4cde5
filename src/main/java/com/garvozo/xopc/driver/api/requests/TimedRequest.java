package com.garvozo.xopc.driver.api.requests;

import com.codahale.metrics.Timer;
import com.garvozo.xopc.driver.api.DriverState;

/**
 * Wraps a {@link Request} and records in a {@link Timer} the time from sending its message until it is done or fails.
 *
 * @param <M> the type of message the driver receives.
 */
public class TimedRequest<M> implements Request<M> {

    private final Request<M> request;
    private final Timer timer;

    private volatile Timer.Context context;

    /**
     * @param request the request to time.
     * @param timer   the timer to record the durations in.
     */
    public TimedRequest(Request<M> request, Timer timer) {
        this.request = request;
        this.timer = timer;
    }

    @Override
    public boolean sendMessage() {
        // A request that is posted again keeps timing from its first message.
        boolean started = false;
        if (context == null) {
            context = timer.time();
            started = true;
        }

        boolean sent = request.sendMessage();

        if (!sent && started) {
            context = null;
        }

        return sent;
    }

    @Override
    public Object getKey() {
        return request.getKey();
    }

    @Override
    public ReceiveAction receiveMessage(M message, Object key) {
        ReceiveAction action = request.receiveMessage(message, key);

        if (action == ReceiveAction.Done) {
            stop();
        }

        return action;
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        stop();

        request.fail(type, state, ex);
    }

    @Override
    public int getTimeout() {
        return request.getTimeout();
    }

    @Override
    public boolean isRetryAllowed() {
        return request.isRetryAllowed();
    }

    @Override
    public RequestPriority getPriority() {
        return request.getPriority();
    }

    private void stop() {
        Timer.Context c = context;
        context = null;

        if (c != null) {
            c.stop();
        }
    }

    @Override
    public String toString() {
        return String.format("TimedRequest[%s]", request);
    }

}
