/* Stand-in for the Ignition platform's ExecutionManager: runs one-off and periodic tasks for the gateway. */
package com.garvozo.ignition.common.execution;

import java.util.concurrent.TimeUnit;

public interface ExecutionManager {

    /**
     * Runs {@code command} once, as soon as possible, on another thread.
     */
    void executeOnce(Runnable command);

    /**
     * Runs {@code command} once, after {@code delay} {@code unit}s.
     */
    default void executeOnce(Runnable command, long delay, TimeUnit unit) {
        java.util.concurrent.CompletableFuture.delayedExecutor(delay, unit).execute(() -> executeOnce(command));
    }

    /**
     * Runs {@code command} every {@code rate} {@code unit}s, under the name {@code owner}/{@code name}; registering
     * the same name again replaces the earlier task.
     */
    void register(String owner, String name, Runnable command, int rate, TimeUnit unit);

    void unRegister(String owner, String name);
}
