package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.dnp3.application.Dnp3Response;
import com.garvozo.dnp3.master.Dnp3Master;
import com.garvozo.dnp3.master.Dnp3MasterConnectionListener;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * Reads event data from the outstation, caches it, and decodes it into the master's data manager once the
 * subscriptions are ready.
 */
public class Dnp3EventProcessor implements Dnp3MasterConnectionListener {
    /**
     * Listens for connection events on this master from construction until shutdown() removes it.
     */
    private final Dnp3Master master;
    @Nullable
    private Dnp3SubscriptionModel subscriptionModel;
    private boolean isSynchronized = false;
    private boolean subscriptionsReady = false;
    private final AtomicBoolean awaitingEvents = new AtomicBoolean(false);
    @Nullable
    private ByteBuf eventData;

    public Dnp3EventProcessor(Dnp3Master master) {
        this.master = master;
        master.addConnectionListener(this);
    }

    /**
     * Apply any cached events to the subscriptions.
     * @param isNewModel If true, the subscriptions are marked ready and cached events are applied right away.
     *                   Otherwise the first call only marks them ready without applying events.
     */
    public void applyEventsToSubscriptions(boolean isNewModel) {
        // A new model latches readiness on. Once true it is never reset by this class.
        this.subscriptionsReady |= isNewModel;

        // With no new model, the first call only marks readiness, so events cached before it are
        // held until the next call.
        if (!subscriptionsReady) {
            // Don't notify anybody on the first event subscription poll
            subscriptionsReady = true;
        }
        else if (eventData != null) {
            // Apply the event data to the subscription model(s)
            this.master.getDataManager().decodeAll(eventData);
            // Cleared after decoding so the same events are never decoded twice.
            eventData = null;
        }
    }

    private CompletableFuture<Dnp3Response> readAndCacheEvents(boolean isModelChange) {
        // Latches on after any model-change read. A later read with false never clears it.
        this.isSynchronized |= isModelChange;
        return this.master.read(Dnp3Driver.EVENT_CLASS_HEADERS, true)
            .whenComplete((response, exception) -> {
                if (exception == null) {
                    // Netty's copy() gives an independent buffer, so the cache does not depend on
                    // the response's buffer. A failed read leaves the earlier cache and
                    // awaitingEvents unchanged.
                    this.eventData = response.getResponseData().copy();
                    this.awaitingEvents.set(false);
                }
            });
    }

    public CompletableFuture<Dnp3Response> readAndCacheEvents() {
        return this.readAndCacheEvents(true);
    }

    public void onConnect() {
    }

    @Override
    public void onConnectError(Throwable cause) {
        // Once synchronized, notify the subscription model of the error, then re-read and apply events
        if (this.isSynchronized) {
            if (this.subscriptionModel != null) {
                this.subscriptionModel.onConnectError();
            }
            // Events are applied whether the re-read succeeds or fails. On failure, any previously
            // cached data is applied instead.
            readAndCacheEvents(false).whenComplete((r, ex) -> applyEventsToSubscriptions(false));
        }
    }

    public void onClosedWhileConnected() {
    }

    public void setSubscriptionModel(@Nullable Dnp3SubscriptionModel subscriptionModel) {
        this.subscriptionModel = subscriptionModel;
    }

    public void shutdown() {
        this.master.removeConnectionListener(this);
    }
}
