/*
 * Wraps a driver request so that it repeats every rate milliseconds through a RequestCycle. After
 * a Done response, a failure, or a failed send, reschedule computes a delay and posts this object
 * back. The delay subtracts the time the request spent queued and on the wire, using the
 * currentTimeMillis timestamps lastPost, lastSend and lastReceive, so sends stay about one rate
 * apart. A timer context runs from send until the first received message or a failure. Equality
 * and hashing use only items and rate.
 */
package com.garvozo.xopc.driver.api;

import static com.garvozo.ignition.common.util.LoggerEx.newBuilder;

import com.codahale.metrics.Timer;
import com.codahale.metrics.Timer.Context;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;

import java.util.List;

import org.apache.log4j.Level;

public class ScheduledRequest<M> implements Request<M> {
    /**
     * Math.min(rate, minimumDelay) is 0 for any non-negative rate, so the request is reposted
     * immediately until all three timestamps have been set.
     */
    private static final int minimumDelay = 0;

    private volatile boolean canceled = false;
    private volatile long lastSend = -1L;
    private volatile long lastPost = -1L;
    private volatile long lastReceive = -1L;
    private volatile long idealSendTime = -1L;

    private volatile Context context;

    private final Request<M> request;
    private final RequestCycle<M> requestCycle;
    private final int rate;
    private final List<AggregateSubscriptionItem> items;
    private final Timer timer;

    public ScheduledRequest(final Request<M> request,
                            final RequestCycle<M> requestCycle,
                            final int rate,
                            final List<AggregateSubscriptionItem> items,
                            final long idealSendTime,
                            final Timer timer) {
        this.request = request;
        this.requestCycle = requestCycle;
        this.rate = rate;
        this.items = items;
        this.idealSendTime = idealSendTime;
        this.timer = timer;
    }

    @Override
    public boolean sendMessage() {
        if (canceled) {
            return false;
        }
        // The timer starts before the delegate sends. A failed send drops the context without
        // stopping it, so that attempt is not recorded.
        context = timer.time();
        lastSend = System.currentTimeMillis();

        if (request.sendMessage()) {
            return true;
        }

        // A failed send goes straight to reschedule; lastReceive keeps its older value, so it is
        // below lastSend, and reschedule then counts the timeout as wire time.
        context = null;
        reschedule();
        return false;
    }

    @Override
    public Object getKey() {
        return request.getKey();
    }

    @Override
    public ReceiveAction receiveMessage(M message, Object key) {
        if (canceled) {
            return ReceiveAction.Done;
        }

        try {
            // The timer stops on the first message received, even when the delegate then asks for
            // more messages.
            if (context != null) {
                context.stop();
                context = null;
            }

            ReceiveAction action = request.receiveMessage(message, key);
            lastReceive = System.currentTimeMillis();

            // Only Done triggers the next cycle; any other action leaves the request waiting for
            // further messages.
            if (action == ReceiveAction.Done) {
                reschedule();
            }

            return action;
        } catch (Throwable t) {
            LoggerEx logger = newBuilder().build(getClass());
            String errorMessage = String.format("Uncaught Throwable invoking %s#receiveMessage: %s", request.getClass(), t);
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG, errorMessage);

            // After a throwing delegate, the request is reposted with the full rate as its delay,
            // without updating lastPost or idealSendTime.
            requestCycle.postRequest(this, rate);

            return ReceiveAction.Done;
        }
    }

    @Override
    public void fail(FailureType type, DriverState state, Exception ex) {
        // The delegate is always told about the failure, even when canceled; only an active
        // request stops its timer and reschedules.
        request.fail(type, state, ex);

        if (!canceled) {
            if (context != null) {
                context.stop();
                context = null;
            }
            // The failure time stands in for a receive, so wire time counts up to the failure.
            lastReceive = System.currentTimeMillis();
            reschedule();
        }
    }

    @Override
    public int getTimeout() {
        return request.getTimeout();
    }

    @Override
    public final boolean isRetryAllowed() {
        // Failures are not retried; they reach fail instead, which reposts the request on its
        // normal schedule.
        return false;
    }

    @Override
    public RequestPriority getPriority() {
        return request.getPriority();
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public List<AggregateSubscriptionItem> getItems() {
        return items;
    }

    public int getRate() {
        return rate;
    }

    public long getIdealSendTime() {
        return idealSendTime;
    }

    public long getLastSend() {
        return lastSend;
    }

    public long getLastPost() {
        return lastPost;
    }

    public long getLastReceive() {
        return lastReceive;
    }

    private void reschedule() {
        long delay;

        delay = Math.min(rate, minimumDelay);

        long now = System.currentTimeMillis();
        // All three timestamps are positive only after one full post, send and receive cycle.
        // Example: rate 1000, planned send at 0, actual send at 50, receive at 250. Queue time is
        // 50 and wire time is 200, so the delay is 750.
        if (lastSend > 0 && lastPost > 0 && lastReceive > 0) {
            delay = rate;

            long timeOnWire = lastReceive >= lastSend ? lastReceive - lastSend : getTimeout();
            long timeInQueue = lastSend - lastPost;

            delay -= timeOnWire;
            delay -= timeInQueue;

            // Caps the delay at the rate, because a send made earlier than planned gives a
            // negative queue time that would otherwise push the delay above the rate.
            delay = Math.min(delay, rate);

            delay = Math.max(delay, 0);

            idealSendTime = now + delay;
        }

        // lastPost holds the planned send time (now plus delay) rather than the moment of posting,
        // so the next cycle's queue time measures how late the send was.
        lastPost = now + delay;

        requestCycle.postRequest(this, delay);
    }

    /**
     * Built from items and rate, the same fields equals compares, so equal requests hash alike.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        result = prime * result + rate;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScheduledRequest<?> other = (ScheduledRequest<?>) obj;
        if (items == null) {
            if (other.items != null) {
                return false;
            }
        } else if (!items.equals(other.items)) {
            return false;
        }
        if (rate != other.rate) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return request != null ? String.format("ScheduledRequest[%s]", request.toString()) : "ScheduledRequest[null]";
    }
}
