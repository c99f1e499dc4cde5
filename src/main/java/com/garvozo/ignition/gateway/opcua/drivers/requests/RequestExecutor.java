package com.garvozo.ignition.gateway.opcua.drivers.requests;

import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes {@link AsyncRequest}s with at most {@code concurrency} of them running at once.
 * <p>
 * Requests wait in one queue per {@link Request.Priority}. When both queues hold requests, up to
 * {@code elevatedBias} {@link Request.Priority#ELEVATED} requests are taken before a
 * {@link Request.Priority#REGULAR} one, so neither can starve the other.
 */
public class RequestExecutor {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final Deque<Queued> regular = new ArrayDeque<>();
    private final Deque<Queued> elevated = new ArrayDeque<>();

    private final int concurrency;
    private final int elevatedBias;
    private final ExecutorService executor;

    private int running = 0;
    private int elevatedInARow = 0;
    private boolean started = false;
    private boolean shutdown = false;

    private RequestExecutor(int concurrency, int elevatedBias, ExecutorService executor) {
        this.concurrency = Math.max(1, concurrency);
        this.elevatedBias = Math.max(1, elevatedBias);
        this.executor = executor;
    }

    /**
     * @param concurrency  the most requests executing at once.
     * @param elevatedBias how many elevated requests may be taken in a row while regular ones wait.
     * @return a new {@link RequestExecutor}; call {@link #startupBlocking()} before it executes anything.
     */
    public static RequestExecutor create(int concurrency, int elevatedBias) {
        return new RequestExecutor(concurrency, elevatedBias, OpcUa.SHARED_EXECUTOR);
    }

    /**
     * Queue {@code request} for execution. Requests offered before startup wait for it; after shutdown they are
     * dropped.
     *
     * @param request the {@link AsyncRequest} to execute.
     */
    public void offer(AsyncRequest request) {
        synchronized (this) {
            if (shutdown) {
                return;
            }

            Queued queued = new Queued(request, System.nanoTime());

            if (request.getPriority() == Request.Priority.ELEVATED) {
                elevated.addLast(queued);
            } else {
                regular.addLast(queued);
            }
        }

        dispatch();
    }

    public void startupBlocking() {
        synchronized (this) {
            started = true;
            shutdown = false;
        }

        dispatch();
    }

    public void shutdownBlocking() {
        synchronized (this) {
            started = false;
            shutdown = true;
            regular.clear();
            elevated.clear();
        }
    }

    private void dispatch() {
        while (true) {
            Queued next;

            synchronized (this) {
                if (!started || running >= concurrency) {
                    return;
                }

                next = poll();

                if (next == null) {
                    return;
                }

                running++;
            }

            Context context = new Context(next.queuedAtNanos);

            try {
                executor.execute(() -> {
                    context.executedAtNanos = System.nanoTime();

                    try {
                        next.request.execute(context);
                    } catch (Throwable t) {
                        logger.error("Uncaught Throwable executing {}", next.request, t);
                        context.close();
                    }
                });
            } catch (Throwable t) {
                logger.error("Could not execute {}", next.request, t);
                context.close();
            }
        }
    }

    private Queued poll() {
        if (!elevated.isEmpty() && (regular.isEmpty() || elevatedInARow < elevatedBias)) {
            elevatedInARow++;
            return elevated.pollFirst();
        } else {
            elevatedInARow = 0;
            return regular.pollFirst();
        }
    }

    private void permitReleased() {
        synchronized (this) {
            running--;
        }

        dispatch();
    }

    private static class Queued {

        private final AsyncRequest request;
        private final long queuedAtNanos;

        private Queued(AsyncRequest request, long queuedAtNanos) {
            this.request = request;
            this.queuedAtNanos = queuedAtNanos;
        }

    }

    private class Context implements AsyncRequest.AsyncExecutionContext {

        private final AtomicBoolean closed = new AtomicBoolean(false);
        private final long queuedAtNanos;
        private volatile long executedAtNanos;

        private Context(long queuedAtNanos) {
            this.queuedAtNanos = queuedAtNanos;
            this.executedAtNanos = System.nanoTime();
        }

        @Override
        public long getQueuedAtNanos() {
            return queuedAtNanos;
        }

        @Override
        public long getExecutedAtNanos() {
            return executedAtNanos;
        }

        @Override
        public RequestExecutor getRequestExecutor() {
            return RequestExecutor.this;
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                permitReleased();
            }
        }

    }

}
