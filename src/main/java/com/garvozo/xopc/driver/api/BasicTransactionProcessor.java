package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the subscribed items of a driver as {@link AggregateSubscriptionItem}s (one per address and sampling rate)
 * and applies subscribe/unsubscribe transactions to them. After each change the callback gets the full list of
 * aggregates, from which the driver builds its request schedule.
 * <p>
 * {@link #reset()} forgets every item: after a reconnect the driver subscribes the model's items again.
 */
public class BasicTransactionProcessor implements TransactionProcessor {

    private final Map<AggregateKey, AggregateSubscriptionItem> aggregates = new LinkedHashMap<>();
    private final Object lock = new Object();
    private final Object fireLock = new Object();

    private final DriverContext driverContext;
    private final SubscriptionChangeCallback callback;
    private final LoggerEx log;

    /**
     * @param driverContext the driver's context.
     * @param callback      told the full list of aggregates after every change.
     * @param log           the logger.
     */
    public BasicTransactionProcessor(DriverContext driverContext, SubscriptionChangeCallback callback, LoggerEx log) {
        this.driverContext = driverContext;
        this.callback = callback;
        this.log = log;
    }

    @Override
    public void processTransactions(List<SubscriptionTransaction> transactions) {
        if (transactions.isEmpty()) {
            return;
        }

        List<SubscriptionTransaction> ordered = new ArrayList<>(transactions);
        ordered.sort(Comparator.comparingLong(SubscriptionTransaction::getSequence));

        boolean changed = false;

        synchronized (lock) {
            for (SubscriptionTransaction transaction : ordered) {
                for (SubscriptionItem item : transaction.getSubscribe()) {
                    changed |= subscribe(item);
                }
                for (SubscriptionItem item : transaction.getUnsubscribe()) {
                    changed |= unsubscribe(item);
                }
            }
        }

        if (changed) {
            fireSubscriptionChanged();
        }
    }

    private boolean subscribe(SubscriptionItem item) {
        AggregateKey key = new AggregateKey(item.getAddress(), item.getSamplingRate());

        AggregateSubscriptionItem aggregate =
            aggregates.computeIfAbsent(key, k -> new AggregateSubscriptionItem(k.address, k.samplingRate));

        return aggregate.addItem(item);
    }

    private boolean unsubscribe(SubscriptionItem item) {
        AggregateKey key = new AggregateKey(item.getAddress(), item.getSamplingRate());

        AggregateSubscriptionItem aggregate = aggregates.get(key);

        if (aggregate == null || !aggregate.removeItem(item)) {
            // The rate may have changed since the item was subscribed; look in every aggregate of the address.
            aggregate = null;
            for (AggregateSubscriptionItem a : aggregates.values()) {
                if (Objects.equals(a.getAddress(), item.getAddress()) && a.removeItem(item)) {
                    aggregate = a;
                    break;
                }
            }
            if (aggregate == null) {
                return false;
            }
        }

        if (aggregate.isEmpty()) {
            aggregates.values().remove(aggregate);
        }

        return true;
    }

    @Override
    public void fireSubscriptionChanged() {
        // Fires are serialized so the callback never sees an older list after a newer one.
        synchronized (fireLock) {
            List<AggregateSubscriptionItem> items;

            synchronized (lock) {
                items = new ArrayList<>(aggregates.values());
            }

            if (log.isTraceEnabled()) {
                log.trace(String.format("[%s] subscription changed: %s aggregate items.",
                    driverContext.getDeviceName(), items.size()));
            }

            try {
                callback.subscriptionChanged(items);
            } catch (Throwable t) {
                log.error("Error handling subscription change.", t);
            }
        }
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            int count = 0;
            for (AggregateSubscriptionItem aggregate : aggregates.values()) {
                count += aggregate.getItems().size();
            }
            return count;
        }
    }

    @Override
    public void reset() {
        synchronized (lock) {
            aggregates.clear();
        }
    }

    /**
     * Told the full list of aggregate items after each change. The list is the callee's to keep or change.
     */
    public interface SubscriptionChangeCallback {

        /**
         * @param items the aggregate items now subscribed.
         */
        void subscriptionChanged(List<AggregateSubscriptionItem> items);

    }

    /**
     * Items to subscribe and unsubscribe in one step; the sequence number orders the transactions.
     */
    public static class SubscriptionTransaction {

        private final List<? extends SubscriptionItem> subscribe;
        private final List<? extends SubscriptionItem> unsubscribe;
        private final long sequence;

        /**
         * @param subscribe   the items to subscribe.
         * @param unsubscribe the items to unsubscribe.
         * @param sequence    the sequence number of the transaction.
         */
        public SubscriptionTransaction(List<? extends SubscriptionItem> subscribe,
                                       List<? extends SubscriptionItem> unsubscribe,
                                       long sequence) {
            this.subscribe = new ArrayList<>(subscribe);
            this.unsubscribe = new ArrayList<>(unsubscribe);
            this.sequence = sequence;
        }

        public List<? extends SubscriptionItem> getSubscribe() {
            return subscribe;
        }

        public List<? extends SubscriptionItem> getUnsubscribe() {
            return unsubscribe;
        }

        public long getSequence() {
            return sequence;
        }

        @Override
        public String toString() {
            return String.format("SubscriptionTransaction[%s, +%s, -%s]", sequence, subscribe.size(), unsubscribe.size());
        }

    }

    private record AggregateKey(String address, int samplingRate) {}

}
