/*
 * Contract for applying batches of subscription transactions, signaling subscription changes,
 * reporting item count and resetting state.
 */
package com.garvozo.xopc.driver.api;

import com.garvozo.xopc.driver.api.BasicTransactionProcessor.SubscriptionTransaction;

import java.util.List;

public interface TransactionProcessor {

    void processTransactions(List<SubscriptionTransaction> transactions);
    void fireSubscriptionChanged();
    int getItemCount();
    void reset();
}
