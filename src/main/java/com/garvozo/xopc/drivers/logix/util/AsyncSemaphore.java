package com.garvozo.xopc.drivers.logix.util;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A semaphore whose {@link #acquire()} never blocks: it returns a future completed with a {@link Permit} once one is
 * free. Waiters are served in order.
 */
public class AsyncSemaphore {

    private final Queue<CompletableFuture<Permit>> waiters = new ArrayDeque<>();

    private int available;

    public AsyncSemaphore(int permits) {
        this.available = permits;
    }

    public CompletableFuture<Permit> acquire() {
        CompletableFuture<Permit> future = new CompletableFuture<>();

        synchronized (this) {
            if (available > 0) {
                available--;
            } else {
                waiters.add(future);
                return future;
            }
        }

        future.complete(new Permit());

        return future;
    }

    private void release() {
        CompletableFuture<Permit> next;

        synchronized (this) {
            next = waiters.poll();

            if (next == null) {
                available++;
                return;
            }
        }

        next.complete(new Permit());
    }

    public class Permit {

        private final AtomicBoolean released = new AtomicBoolean(false);

        /**
         * Give this permit back; only the first call has an effect.
         */
        public void release() {
            if (released.compareAndSet(false, true)) {
                AsyncSemaphore.this.release();
            }
        }

    }

}
