/*
 * Runs requests on a scheduled executor, each gated by a prioritizing semaphore. A scheduled task
 * asks the semaphore for a priority or normal permit, and once the permit future completes it
 * calls the request's execute with a RequestPermit. That permit stops an aggregate throughput
 * timer and returns the semaphore permit when released. The semaphore permit goes back only
 * through that release, or when execute throws. TimedRequest adds a per-request timer around a
 * request. ScheduledRequest reposts itself through the permit's executor at a fixed rate after
 * each release until canceled.
 */
package com.garvozo.xopc.driver.api;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.Timer.Context;
import com.garvozo.xopc.driver.util.PrioritizingSemaphore;
import com.garvozo.xopc.driver.util.PrioritizingSemaphore.Permit;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestExecutor {

    private static final Random RANDOM = new Random();
    /**
     * Upper bound of the random backdating that ScheduledRequest applies to its last execution
     * time, so each computed repeat delay is 0 to 5 ms shorter.
     */
    private static final long SKEW_NANOS = TimeUnit.MILLISECONDS.toNanos(5);

    private final ScheduledExecutorService executor;
    private final PrioritizingSemaphore semaphore;
    private final Timer aggregateTimer;

    public RequestExecutor(ScheduledExecutorService executor, String metricContext, MetricRegistry metricRegistry) {
        // Defaults the concurrency passed to the semaphore to 1.
        this(1, executor, metricContext, metricRegistry);
    }

    public RequestExecutor(int concurrency, ScheduledExecutorService executor, String metricContext, MetricRegistry metricRegistry) {
        this.executor = executor;

        semaphore = new PrioritizingSemaphore(concurrency, 10);

        // MetricRegistry.name joins the parts with dots, as in "driver.aggregate-throughput".
        // registry.timer returns the existing timer under that name, so executors built with the
        // same context and registry share one timer.
        String timerName = MetricRegistry.name(metricContext, "aggregate-throughput");
        aggregateTimer = metricRegistry.timer(timerName);
    }

    public void execute(Request request) {
        schedule(request, 0L);
    }

    public void schedule(Request request, long delayNanos) {
        // The permit is requested inside the delayed task, so a request waiting out its delay does
        // not hold a semaphore slot.
        Runnable runnable = () -> {
            CompletableFuture<Permit> permitFuture;

            if (request.isPriority())
                permitFuture = semaphore.priorityAcquire();
            else
                permitFuture = semaphore.acquire();

            // By CompletableFuture rules this callback runs on the scheduler thread if the permit
            // is already granted. Otherwise it runs on the thread that completes the future.
            permitFuture.thenAccept(semaphorePermit -> {
                // Timing starts only after the permit is granted, so the aggregate timer excludes
                // time spent waiting in the semaphore.
                Context timerContext = aggregateTimer.time();
                RequestPermit permit = new RequestPermitImpl(this, semaphorePermit, timerContext);
                try {
                    request.execute(permit);
                } catch (Throwable t) {
                    LoggerFactory.getLogger(RequestExecutor.class).warn("Uncaught Throwable executing {}: {}", request.getClass(), t.getMessage(), t);
                    // A throwing request still returns its permit here. Because release ignores
                    // repeat calls, this is harmless when the request had already released before
                    // throwing.
                    permit.release();
                }
            });
        };

        executor.schedule(runnable, delayNanos, TimeUnit.NANOSECONDS);
    }

    public Timer getAggregateTimer() {
        return aggregateTimer;
    }


    public interface RequestPermit {

        void release();

        RequestExecutor getRequestExecutor();

    }

    private static final class RequestPermitImpl implements RequestPermit {

        private final RequestExecutor requestExecutor;
        private final Permit semaphorePermit;
        private final Timer.Context timerContext;
        /**
         * Set on the first release so that later calls neither stop the timer again nor return the
         * semaphore permit a second time.
         */
        private volatile boolean released = false;

        public RequestPermitImpl(RequestExecutor requestExecutor, Permit semaphorePermit, Context timerContext) {
            this.requestExecutor = requestExecutor;
            this.semaphorePermit = semaphorePermit;
            this.timerContext = timerContext;
        }

        @Override
        public void release() {
            if (!released) {
                released = true;
                timerContext.stop();
                semaphorePermit.release();
            }
        }

        @Override
        public RequestExecutor getRequestExecutor() {
            return requestExecutor;
        }
    }


    public static final class TimedRequest implements Request {

        private final Request request;
        private final Timer timer;

        public TimedRequest(Request request, Timer timer) {
            this.request = request;
            this.timer = timer;
        }

        @Override
        public void execute(RequestPermit permit) {
            // The per-request timer starts when the permit has been granted and stops in
            // TimedRequestPermit.release, before the underlying permit is released.
            Context context = timer.time();
            request.execute(new TimedRequestPermit(context, permit));
        }

        private static final class TimedRequestPermit implements RequestPermit {

            private final Context context;
            private final RequestPermit permit;

            public TimedRequestPermit(Context context, RequestPermit permit) {
                this.context = context;
                this.permit = permit;
            }

            @Override
            public void release() {
                context.stop();
                permit.release();
            }

            @Override
            public RequestExecutor getRequestExecutor() {
                return permit.getRequestExecutor();
            }
        }
    }


    public static final class ScheduledRequest implements Request {

        private final Logger log = LoggerFactory.getLogger(getClass());

        private final Request request;
        private final Timer timer;
        private final long rateNanos;

        private volatile Context timerContext;
        private volatile boolean canceled = false;
        /**
         * System.nanoTime value of the most recent run, or -1 before the first one; reschedule
         * measures elapsed time from it.
         */
        private volatile long lastExecution = -1L;

        public ScheduledRequest(Request request, Duration rate, Timer timer) {
            this(request, rate.toNanos(), timer);
        }

        public ScheduledRequest(Request request, long rateNanos, Timer timer) {
            this.request = request;
            this.rateNanos = rateNanos;
            this.timer = timer;
        }

        @Override
        public final void execute(RequestPermit permit) {
            // Once canceled, a run only releases its permit without calling the wrapped request,
            // and requestExecuted skips rescheduling, so the repetition ends here.
            if (canceled) {
                requestExecuted(permit);
            } else {
                // Example: rate 100 ms, the request takes 30 ms, skew 2 ms. The elapsed time reads
                // as 32 ms, so the next delay is 68 ms instead of 70.
                long skewNanos = (long) (RANDOM.nextDouble() * SKEW_NANOS);
                lastExecution = System.nanoTime() - skewNanos;

                try {
                    timerContext = timer.time();

                    // The wrapper routes the wrapped request's release back into requestExecuted,
                    // so finishing a run is what triggers the next one.
                    request.execute(new ScheduledRequestPermit(permit));
                } catch (Throwable t) {
                    log.warn("Uncaught Throwable executing {}: {}", getClass(), t.getMessage(), t);

                    requestExecuted(permit);
                }
            }
        }

        /**
         * The timer is stopped and the permit released before rescheduling, which frees the slot
         * that the next run will acquire. A rate of 0 or less means the request runs only once.
         */
        private void requestExecuted(RequestPermit permit) {
            if (timerContext != null) {
                timerContext.stop();
                timerContext = null;
            }

            permit.release();

            if (!canceled && getRateNanos() > 0L) {
                reschedule(permit.getRequestExecutor());
            }
        }

        private void reschedule(RequestExecutor requestExecutor) {
            long now = System.nanoTime();
            long timeSinceLastExecution = now - lastExecution;
            // Example: rate 1000 ms, 1200 ms since the last run, so the delay clamps to 0 and the
            // next run is queued at once.
            long delayNanos = Math.max(0L, getRateNanos() - timeSinceLastExecution);

            // Uses the executor taken from the permit, so the request repeats on whichever
            // executor ran it.
            requestExecutor.schedule(this, delayNanos);
        }

        public final void cancel() {
            canceled = true;
        }

        public final long getRateNanos() {
            return rateNanos;
        }


        private final class ScheduledRequestPermit implements RequestPermit {

            private final RequestPermit permit;

            public ScheduledRequestPermit(RequestPermit permit) {
                this.permit = permit;
            }

            @Override
            public void release() {
                requestExecuted(permit);
            }

            @Override
            public RequestExecutor getRequestExecutor() {
                return permit.getRequestExecutor();
            }
        }

    }


    public interface Request {

        void execute(RequestPermit permit);

        default boolean isPriority() {
            return false;
        }

    }

}
