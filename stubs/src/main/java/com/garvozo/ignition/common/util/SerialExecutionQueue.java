/* Stand-in for the Ignition platform's SerialExecutionQueue: runs submitted items one at a time, in order, on an executor. */
package com.garvozo.ignition.common.util;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

public class SerialExecutionQueue<T> {

    /**
     * Handles a queue of {@link Runnable}s by running each.
     */
    public static final Consumer<Runnable> RUNNABLE_EXECUTOR = Runnable::run;

    private final Queue<T> queue = new ArrayDeque<>();
    private final Consumer<T> handler;
    private final Executor executor;

    private boolean running = false;

    public SerialExecutionQueue(Consumer<T> handler, Executor executor) {
        this.handler = handler;
        this.executor = executor;
    }

    public void submit(T item) {
        synchronized (queue) {
            queue.add(item);
            if (running) {
                return;
            }
            running = true;
        }
        executor.execute(this::drain);
    }

    private void drain() {
        while (true) {
            T item;
            synchronized (queue) {
                item = queue.poll();
                if (item == null) {
                    running = false;
                    return;
                }
            }
            try {
                handler.accept(item);
            } catch (Throwable t) {
                LoggerFactory.getLogger(SerialExecutionQueue.class).error("Uncaught Throwable in queued item", t);
            }
        }
    }
}
