package com.garvozo.xopc.driver.api;

import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.List;

/**
 * The items subscribed on a driver's device. The driver listens to changes and samples the items.
 */
public interface DriverSubscriptionModel {

    /**
     * @param listener a listener told when items are added to or removed from the model.
     */
    void addModelChangeListener(ModelChangeListener listener);

    /**
     * @param listener a listener added before.
     */
    void removeModelChangeListener(ModelChangeListener listener);

    /**
     * @return the items subscribed now.
     */
    List<SubscriptionItem> getSubscriptionItems();

    /**
     * Told when the subscribed items change.
     */
    interface ModelChangeListener {

        /**
         * @param items the items added to the model.
         */
        void itemsAdded(List<? extends SubscriptionItem> items);

        /**
         * @param items the items removed from the model.
         */
        void itemsRemoved(List<? extends SubscriptionItem> items);

    }

}
