package com.garvozo.ignition.gateway.opcua.drivers.requests;

/**
 * A {@link Request} that completes asynchronously: it holds one of the executor's concurrency permits from
 * {@link #execute(AsyncExecutionContext)} until it closes the context it was given.
 */
public interface AsyncRequest extends Request {

    /**
     * Start executing this request. The request must close {@code context} when it is done, successfully or not.
     *
     * @param context the {@link AsyncExecutionContext} of this execution.
     */
    void execute(AsyncExecutionContext context);

    interface AsyncExecutionContext extends AutoCloseable {

        /**
         * @return {@link System#nanoTime()} when the request was queued.
         */
        long getQueuedAtNanos();

        /**
         * @return {@link System#nanoTime()} when the request was taken from the queue and executed.
         */
        long getExecutedAtNanos();

        /**
         * @return the {@link RequestExecutor} executing the request.
         */
        RequestExecutor getRequestExecutor();

        /**
         * Mark the execution done and give its permit back to the executor. Only the first call has an effect.
         */
        @Override
        void close();

    }

}
