package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.dnp3.application.Dnp3Response;
import com.garvozo.dnp3.master.Dnp3Master;
import com.garvozo.dnp3.master.Dnp3MasterConnectionListener;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

/**
 * Keeps track of the event history buffer and caches events / pushes synchronized event writes to subscriptions.
 */
public class Dnp3EventProcessor implements Dnp3MasterConnectionListener {

    /**
     * Holds a copy of the last successful event-class read. It is replaced on each successful read
     * and cleared once decoded.
     */
    private @Nullable ByteBuf eventData;

    private final Dnp3Master master;

    private @Nullable Dnp3SubscriptionModel subscriptionModel;

    /**
     * Becomes true after the first external read and is never reset here. It decides whether a
     * connect error triggers a re-poll.
     */
    private boolean isSynchronized = false;
    private boolean subscriptionsReady = false;
    private final AtomicBoolean awaitingEvents = new AtomicBoolean(false);


    /**
     * Registers itself as a connection listener, so shutdown must be called to unregister it.
     */
    public Dnp3EventProcessor(Dnp3Master master) {
        this.master = master;
        master.addConnectionListener(this);
    }

    /**
     * Applies events to relevant subscriptions after an initial read.
     *
     * @param forceReady Force the DNP3 subscriptions to be ready.
     */
    public void applyEventsToSubscriptions(boolean forceReady) {
        // forceReady is sticky. Without it, the first call only marks subscriptions ready and
        // leaves cached events alone; the next call decodes and clears them.
        subscriptionsReady |= forceReady;
        if (!subscriptionsReady) {
            subscriptionsReady = true;
        } else {
            if (eventData != null) {
                master.getDataManager().decodeAll(eventData);
                eventData = null;
            }
        }
    }

    private CompletableFuture<Dnp3Response> readAndCacheEvents(boolean external) {
        // The flag is OR-ed in, so internal re-polls passing false never clear an earlier true.
        isSynchronized |= external;

        return master.read(Dnp3Driver.EVENT_CLASS_HEADERS, true).whenComplete((response, ex) -> {
            if (ex == null) {
                // copy() gives the cache its own bytes, separate from the response buffer. On a
                // failed read, the previous cache is kept.
                eventData = response.getResponseData().copy();

                awaitingEvents.set(false);
            }
        });
    }

    /**
     * Reads the event classes and caches the response data.
     *
     * @return A future representing the completion status of an event poll.
     */
    public CompletableFuture<Dnp3Response> readAndCacheEvents() {
        return readAndCacheEvents(true);
    }

    //
    // Connection callbacks
    //

    @Override
    public void onConnect() {

    }

    @Override
    public void onConnectError(Throwable error) {
        // Events are re-polled only once an external read has established synchronization.
        if (isSynchronized) {
            if (subscriptionModel != null) {
                subscriptionModel.onConnectError();
            }

            // Poll the events again and apply them once the read completes.
            this.readAndCacheEvents(false).whenComplete((r, ex) -> applyEventsToSubscriptions(false));
        }
    }

    @Override
    public void onClosedWhileConnected() {

    }

    /**
     * May be null; onConnectError then skips the notification but still re-polls.
     */
    public void setSubscriptionModel(@Nullable Dnp3SubscriptionModel subscriptionModel) {
        this.subscriptionModel = subscriptionModel;
    }

    public void shutdown() {
        master.removeConnectionListener(this);
    }
}
