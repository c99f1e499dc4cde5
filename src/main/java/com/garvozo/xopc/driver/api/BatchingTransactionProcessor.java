package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.BasicTransactionProcessor.SubscriptionTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Collects the transactions that arrive within a short time and hands them to another {@link TransactionProcessor}
 * in one batch, so a burst of subscription changes gives one schedule instead of many.
 */
public class BatchingTransactionProcessor implements TransactionProcessor {

    /**
     * How long transactions are collected before a batch is handed on.
     */
    static final long BATCH_DELAY_MILLIS = 100L;

    private final List<SubscriptionTransaction> pending = new ArrayList<>();
    private boolean flushScheduled = false;

    private final LoggerEx log;
    private final TransactionProcessor delegate;
    private final ScheduledExecutorService executor;

    /**
     * @param log      the logger.
     * @param delegate the processor the batches go to.
     * @param executor runs the hand-over.
     */
    public BatchingTransactionProcessor(LoggerEx log, TransactionProcessor delegate, ScheduledExecutorService executor) {
        this.log = log;
        this.delegate = delegate;
        this.executor = executor;
    }

    @Override
    public void processTransactions(List<SubscriptionTransaction> transactions) {
        synchronized (pending) {
            pending.addAll(transactions);

            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }

        try {
            executor.schedule(this::flush, BATCH_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // The driver is shutting down; nothing will use the transactions any more.
            log.debug("Executor rejected the transaction batch: " + e.getMessage());
            synchronized (pending) {
                pending.clear();
                flushScheduled = false;
            }
        }
    }

    private void flush() {
        List<SubscriptionTransaction> batch;

        synchronized (pending) {
            batch = new ArrayList<>(pending);
            pending.clear();
            flushScheduled = false;
        }

        if (!batch.isEmpty()) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Processing a batch of %s transactions.", batch.size()));
            }

            try {
                delegate.processTransactions(batch);
            } catch (Throwable t) {
                log.error("Error processing subscription transactions.", t);
            }
        }
    }

    @Override
    public void fireSubscriptionChanged() {
        delegate.fireSubscriptionChanged();
    }

    @Override
    public int getItemCount() {
        return delegate.getItemCount();
    }

    @Override
    public void reset() {
        synchronized (pending) {
            pending.clear();
        }

        delegate.reset();
    }

}
