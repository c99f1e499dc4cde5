package com.garvozo.xopc.driver.api;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;

/**
 * Sends the {@link Request}s of a driver and matches the messages that come back to them.
 * <p>
 * Posted requests wait in a queue ordered by {@link RequestPriority} (then by posting order); at most
 * {@link #setConcurrency(int) concurrency} requests are outstanding at once. After a request's message is sent the
 * request waits for a message with its {@link Request#getKey() key} ({@link #messageArrived(Object, Object)}); the
 * request then says whether it is {@link ReceiveAction#Done done} or wants to be
 * {@link ReceiveAction#PostAgain posted again}. A request that gets no answer within {@link Request#getTimeout()}
 * fails with {@link FailureType#TIMEOUT} and is posted again if {@link Request#isRetryAllowed()}.
 * <p>
 * A request's key is asked for right after its message was sent; an answer that arrives on another thread in the
 * meantime waits until the request is registered, and one delivered from inside {@code sendMessage()} is held back
 * and handled right after.
 * <p>
 * Requests do not run before {@link #startup()}; after {@link #shutdown(boolean)} waiting and outstanding requests
 * fail with {@link FailureType#DISCONNECTED}, and requests posted later fail the same way (a {@link ScheduledRequest}
 * is dropped instead, it reschedules itself when it fails).
 *
 * @param <M> the type of message the driver receives.
 */
public class BasicRequestCycle<M> implements RequestCycle<M> {

    private final ReentrantLock lock = new ReentrantLock();

    private final PriorityQueue<Entry<M>> ready = new PriorityQueue<>(
        Comparator.<Entry<M>>comparingInt(e -> -e.priority.ordinal()).thenComparingLong(e -> e.sequence));

    private final Map<Object, Entry<M>> awaiting = new HashMap<>();
    private final List<Arrival<M>> heldBack = new ArrayList<>();

    private final Timer aggregateTimer = new Timer();

    private final String deviceName;
    private final LoggerEx log;
    private final ScheduledExecutorService executor;
    private final SamplingDiagnosticsBus diagnosticsBus;

    private volatile RequestHealth requestHealth;

    private int concurrency = 1;
    private int outstanding = 0;
    private long sequence = 0L;
    private boolean sending = false;
    private boolean started = false;
    private boolean shutdown = false;

    /**
     * @param deviceName     the name of the driver's device.
     * @param log            the driver's logger.
     * @param executor       sends the requests and runs their timeouts.
     * @param diagnosticsBus receives the timing of scheduled requests; may be {@code null}.
     */
    public BasicRequestCycle(String deviceName,
                             LoggerEx log,
                             ScheduledExecutorService executor,
                             @Nullable SamplingDiagnosticsBus diagnosticsBus) {
        this.deviceName = deviceName;
        this.log = log.createSubLogger(BasicRequestCycle.class);
        this.executor = executor;
        this.diagnosticsBus = diagnosticsBus;
    }

    /**
     * @param requestHealth receives queue, wire and total times of the requests; may be {@code null}.
     */
    public void setRequestHealth(@Nullable RequestHealth requestHealth) {
        this.requestHealth = requestHealth;
    }

    /**
     * @param concurrency the number of requests that may be outstanding at once (at least 1).
     */
    public void setConcurrency(int concurrency) {
        lock.lock();
        try {
            this.concurrency = Math.max(1, concurrency);
        } finally {
            lock.unlock();
        }

        dispatch();
    }

    /**
     * Start sending requests.
     */
    public void startup() {
        lock.lock();
        try {
            started = true;
        } finally {
            lock.unlock();
        }

        dispatch();
    }

    /**
     * Stop sending requests. Waiting and outstanding requests fail with {@link FailureType#DISCONNECTED}.
     *
     * @param terminated {@code true} when the driver shuts down ({@link DriverState#Terminated}), {@code false} when
     *                   the cycle is replaced after a lost connection ({@link DriverState#Disconnected}).
     */
    public void shutdown(boolean terminated) {
        List<Entry<M>> toFail = new ArrayList<>();

        lock.lock();
        try {
            if (shutdown) {
                return;
            }
            shutdown = true;

            toFail.addAll(ready);
            ready.clear();

            for (Entry<M> entry : awaiting.values()) {
                entry.cancelTimeout();
                if (!toFail.contains(entry)) {
                    toFail.add(entry);
                }
            }
            awaiting.clear();
            heldBack.clear();
        } finally {
            lock.unlock();
        }

        log.debug(String.format("Shutting down; failing %s requests.", toFail.size()));

        DriverState state = terminated ? DriverState.Terminated : DriverState.Disconnected;
        Exception cause = new Exception(String.format("Request cycle of %s shut down.", deviceName));

        for (Entry<M> entry : toFail) {
            fail(entry.request, FailureType.DISCONNECTED, state, cause);
        }
    }

    /**
     * @return the timer of all requests, from sending their first message until they are done.
     */
    public Timer getAggregateTimer() {
        return aggregateTimer;
    }

    @Override
    public void postRequest(Request<M> request, long delay) {
        Entry<M> entry = new Entry<>(request);

        if (delay <= 0) {
            enqueue(entry);
        } else {
            try {
                executor.schedule(() -> enqueue(entry), delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                rejected(entry);
            }
        }
    }

    /**
     * A message arrived; hand it to the outstanding request waiting for {@code key}.
     *
     * @param message the message.
     * @param key     the key of the request it answers.
     */
    public void messageArrived(M message, Object key) {
        Entry<M> entry;

        lock.lock();
        try {
            if (sending && lock.getHoldCount() > 1) {
                // Delivered from inside sendMessage(), before the request could be registered under its key.
                heldBack.add(new Arrival<>(message, key));
                return;
            }

            entry = awaiting.remove(key);

            if (entry != null) {
                entry.cancelTimeout();
            }
        } finally {
            lock.unlock();
        }

        if (entry == null) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("No request is waiting for key %s; message dropped.", key));
            }
            return;
        }

        ReceiveAction action;
        try {
            action = entry.request.receiveMessage(message, key);
        } catch (Throwable t) {
            log.error(String.format("Uncaught Throwable in %s#receiveMessage.", entry.request.getClass().getName()), t);
            action = ReceiveAction.Done;
        }

        if (action == ReceiveAction.PostAgain) {
            release();
            enqueue(entry);
        } else {
            completed(entry);
        }
    }

    private void enqueue(Entry<M> entry) {
        boolean rejected = false;

        lock.lock();
        try {
            if (shutdown) {
                rejected = true;
            } else {
                entry.sequence = sequence++;
                entry.priority = Objects.requireNonNullElse(priorityOf(entry.request), RequestPriority.LOW);
                if (entry.postedAtNanos == 0L) {
                    entry.postedAtNanos = System.nanoTime();
                    entry.postedAtMillis = System.currentTimeMillis();
                }
                ready.add(entry);
            }
        } finally {
            lock.unlock();
        }

        if (rejected) {
            rejected(entry);
        } else {
            dispatch();
        }
    }

    private RequestPriority priorityOf(Request<M> request) {
        try {
            return request.getPriority();
        } catch (Throwable t) {
            return RequestPriority.LOW;
        }
    }

    private void dispatch() {
        List<Entry<M>> toSend = new ArrayList<>();

        lock.lock();
        try {
            if (!started || shutdown) {
                return;
            }

            while (outstanding < concurrency && !ready.isEmpty()) {
                outstanding++;
                toSend.add(ready.poll());
            }
        } finally {
            lock.unlock();
        }

        for (Iterator<Entry<M>> iterator = toSend.iterator(); iterator.hasNext(); ) {
            Entry<M> entry = iterator.next();

            try {
                executor.execute(() -> send(entry));
            } catch (RejectedExecutionException e) {
                release();
                rejected(entry);
            }
        }
    }

    private void send(Entry<M> entry) {
        boolean sent = false;
        boolean wasShutdown = false;
        Throwable error = null;
        Entry<M> replaced = null;
        List<Arrival<M>> arrivals = List.of();

        lock.lock();
        try {
            if (shutdown) {
                wasShutdown = true;
            } else {
                if (entry.firstSentAtNanos == 0L) {
                    entry.firstSentAtNanos = System.nanoTime();
                    entry.firstSentAtMillis = System.currentTimeMillis();

                    RequestHealth health = requestHealth;
                    if (health != null) {
                        health.updateQueueMetric(rateOf(entry.request), entry.postedAtMillis);
                    }
                }

                sending = true;
                try {
                    sent = entry.request.sendMessage();
                } catch (Throwable t) {
                    error = t;
                } finally {
                    sending = false;
                }

                if (sent) {
                    replaced = register(entry);

                    if (!heldBack.isEmpty()) {
                        arrivals = new ArrayList<>(heldBack);
                        heldBack.clear();
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        if (wasShutdown) {
            rejected(entry);
        } else if (!sent) {
            if (error != null) {
                log.error(String.format("Uncaught Throwable in %s#sendMessage.", entry.request.getClass().getName()), error);

                Exception cause = error instanceof Exception ? (Exception) error : new Exception(error);
                fail(entry.request, FailureType.DISCONNECTED, DriverState.Disconnected, cause);
            }

            // A request that was not sent is finished; it reposts itself if it wants to.
            release();
            dispatch();
        } else {
            if (replaced != null) {
                // The replaced request gets no answer any more: it is finished and its slot is free.
                fail(replaced.request, FailureType.TIMEOUT, DriverState.Connected,
                    new Exception(String.format("Another request is waiting for the same key %s.", replaced.key)));
                release();
                dispatch();
            }

            for (Arrival<M> arrival : arrivals) {
                messageArrived(arrival.message, arrival.key);
            }
        }
    }

    /**
     * Register a sent request under its key and start its timeout. Called holding the lock.
     *
     * @return the request that was waiting for the same key and is replaced, to be failed and released after the
     * lock is let go; {@code null} if there was none.
     */
    @Nullable
    private Entry<M> register(Entry<M> entry) {
        Object key = entry.request.getKey();
        entry.key = key;

        Entry<M> replaced = null;
        Entry<M> previous = awaiting.put(key, entry);
        if (previous != null && previous != entry) {
            previous.cancelTimeout();
            log.warn(String.format("Request %s replaced %s waiting for the same key %s.", entry.request, previous.request, key));
            replaced = previous;
        }

        int timeout = entry.request.getTimeout();
        if (timeout > 0) {
            int attempt = ++entry.attempt;
            try {
                entry.timeoutFuture = executor.schedule(() -> timedOut(entry, attempt), timeout, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                entry.timeoutFuture = null;
            }
        }

        return replaced;
    }

    private void timedOut(Entry<M> entry, int attempt) {
        lock.lock();
        try {
            if (entry.attempt != attempt || awaiting.get(entry.key) != entry) {
                return;
            }
            awaiting.remove(entry.key);
        } finally {
            lock.unlock();
        }

        log.debug(String.format("%s timed out after %sms.", entry.request, entry.request.getTimeout()));

        fail(entry.request, FailureType.TIMEOUT, DriverState.Connected,
            new TimeoutException(String.format("No answer within %sms.", entry.request.getTimeout())));

        boolean retry;
        try {
            retry = entry.request.isRetryAllowed();
        } catch (Throwable t) {
            retry = false;
        }

        release();

        if (retry) {
            enqueue(entry);
        } else {
            dispatch();
        }
    }

    private void completed(Entry<M> entry) {
        long nowNanos = System.nanoTime();
        long executionNanos = nowNanos - entry.firstSentAtNanos;
        long queueNanos = entry.firstSentAtNanos - entry.postedAtNanos;

        aggregateTimer.update(executionNanos, TimeUnit.NANOSECONDS);

        int rate = rateOf(entry.request);

        RequestHealth health = requestHealth;
        if (health != null) {
            health.updateWireMetric(rate, entry.firstSentAtMillis);
            health.updateTotalMetric(rate, entry.postedAtMillis);
            health.updateRawRpsMetrics(entry.firstSentAtMillis);
        }

        if (diagnosticsBus != null && rate >= 0) {
            diagnosticsBus.send(new SamplingDiagnosticsEvent.ScheduledTimingData(rate, queueNanos, executionNanos));
        }

        release();
        dispatch();
    }

    private void release() {
        lock.lock();
        try {
            outstanding = Math.max(0, outstanding - 1);
        } finally {
            lock.unlock();
        }
    }

    private void rejected(Entry<M> entry) {
        if (entry.request instanceof ScheduledRequest) {
            // Its schedule was canceled with the old cycle; the new cycle gets a new schedule.
            return;
        }

        fail(entry.request, FailureType.DISCONNECTED, DriverState.Disconnected,
            new Exception(String.format("Request cycle of %s is shut down.", deviceName)));
    }

    private void fail(Request<M> request, FailureType type, DriverState state, Exception cause) {
        try {
            request.fail(type, state, cause);
        } catch (Throwable t) {
            log.error(String.format("Uncaught Throwable in %s#fail.", request.getClass().getName()), t);
        }
    }

    private static int rateOf(Request<?> request) {
        return request instanceof ScheduledRequest<?> scheduled ? scheduled.getRate() : -1;
    }

    private static final class Entry<M> {

        final Request<M> request;

        RequestPriority priority = RequestPriority.LOW;
        long sequence;
        long postedAtNanos;
        long postedAtMillis;
        long firstSentAtNanos;
        long firstSentAtMillis;

        Object key;
        int attempt;
        ScheduledFuture<?> timeoutFuture;

        Entry(Request<M> request) {
            this.request = request;
        }

        void cancelTimeout() {
            ScheduledFuture<?> future = timeoutFuture;
            timeoutFuture = null;

            if (future != null) {
                future.cancel(false);
            }
        }

    }

    private record Arrival<M>(M message, Object key) {}

}
