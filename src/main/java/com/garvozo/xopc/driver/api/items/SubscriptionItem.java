package com.garvozo.xopc.driver.api.items;

/**
 * An item the driver samples periodically; each sample is handed over with {@link #setValue}.
 */
public interface SubscriptionItem extends ReadItem {

    /**
     * @return the rate, in milliseconds, at which the item wants to be sampled.
     */
    int getSamplingRate();

}
