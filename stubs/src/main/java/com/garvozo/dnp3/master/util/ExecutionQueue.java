/* Stand-in for the DNP3 master library: runs submitted tasks one at a time, in order, on an executor. */
package com.garvozo.dnp3.master.util;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the submitted tasks on the executor one after another, in the order submitted.
 */
public class ExecutionQueue {

    private final Logger logger = LoggerFactory.getLogger(ExecutionQueue.class);
    private final Executor executor;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean running = false;

    public ExecutionQueue(Executor executor) {
        this.executor = executor;
    }

    public void submit(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
            if (running) {
                return;
            }
            running = true;
        }
        executor.execute(this::drain);
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
                if (task == null) {
                    running = false;
                    return;
                }
            }
            try {
                task.run();
            } catch (Throwable t) {
                logger.warn("Uncaught throwable in queued task: {}", t.getMessage(), t);
            }
        }
    }
}
