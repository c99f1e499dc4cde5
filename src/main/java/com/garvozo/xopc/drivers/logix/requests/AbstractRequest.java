/*
 * Runs driver requests asynchronously and can repeat them at a fixed rate. execute either hands
 * the context to the subclass's executeRequest or, once canceled, only closes it. Subclasses call
 * requestExecuted when their work completes, which reports queue and execution timing to the
 * diagnostics bus. For scheduled requests it then offers this request back to the context's
 * executor after the rest of the rate interval. The canceled flag and the pending future are
 * shared between setCanceled and rescheduling.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRequest implements AsyncRequest {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ScheduledFuture<?> cancellationFuture;
    /**
     * Volatile so that execute and the scheduled task can read it without taking the lock.
     */
    private volatile boolean canceled = false;

    public final void execute(@NonNull AsyncExecutionContext context) {
        if (canceled) {
            context.close();
        } else {
            executeRequest(context);
        }
    }

    /**
     * Synchronized with maybeReschedule, so a cancel cannot fall between its canceled check and
     * the storing of cancellationFuture; cancel(false) does not interrupt an offer that is already
     * running.
     */
    public final synchronized void setCanceled(boolean canceled) {
        this.canceled = canceled;
        if (cancellationFuture != null) {
            cancellationFuture.cancel(false);
        }
    }

    /**
     * Rescheduling happens only here, so a scheduled request repeats only if the subclass calls
     * this after its work.
     */
    protected final void requestExecuted(AsyncExecutionContext context) {
        // The try-with-resources closes the context even if sending diagnostics throws; the
        // Throwable is logged and not rethrown.
        try (AsyncExecutionContext executionContext = context) {
            long executionDurationNanos = System.nanoTime() - context.getExecutedAtNanos();
            long queueDurationNanos = context.getExecutedAtNanos() - context.getQueuedAtNanos();

            if (isScheduled()) {
                getSamplingDiagnosticsBus().send(
                    new SamplingDiagnosticsEvent.ScheduledTimingData(
                        TimeUnit.MILLISECONDS.convert(getRateNanos(), TimeUnit.NANOSECONDS),
                        queueDurationNanos,
                        executionDurationNanos
                    )
                );
                maybeReschedule(context);
            } else {
                getSamplingDiagnosticsBus().send(
                    new SamplingDiagnosticsEvent.AdhocTimingData(
                        queueDurationNanos,
                        executionDurationNanos
                    )
                );

                logger.trace("{} not posted again. isScheduled()={}, canceled={}...", this, isScheduled(), canceled);
            }
        } catch (Throwable t) {
            logger.error(
                "Uncaught Throwable in requestExecuted {}@{}",
                getClass().getSimpleName(),
                Integer.toHexString(hashCode())
            );
        }
    }

    private synchronized void maybeReschedule(AsyncExecutionContext context) {
        if (!canceled) {
            long timeSinceLastExecution = System.nanoTime() - context.getExecutedAtNanos();
            // The rate is measured from start to start: rate 1,000,000 ns with 300,000 ns elapsed
            // gives a 700,000 ns delay, and an overrun clamps to 0.
            long delayNanos = Math.max(0, getRateNanos() - timeSinceLastExecution);

            cancellationFuture = OpcUa.SHARED_SCHEDULED_EXECUTOR.schedule(() -> {
                // Checked again because a cancel may arrive while the delay is pending.
                if (!canceled) {
                    context.getRequestExecutor().offer(this);
                }
            }, delayNanos, TimeUnit.NANOSECONDS);
        }
    }

    protected abstract void executeRequest(AsyncExecutionContext context);

    protected abstract long getRateNanos();

    protected abstract boolean isScheduled();

    protected abstract SamplingDiagnosticsBus getSamplingDiagnosticsBus();

    @Override
    public Request.@NonNull Priority getPriority() {
        return Request.Priority.REGULAR;
    }

}
