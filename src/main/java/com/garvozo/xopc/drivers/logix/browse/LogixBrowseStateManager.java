package com.garvozo.xopc.drivers.logix.browse;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.services.GetAttributeListService;
import com.digitalpetri.enip.cip.structs.AttributeResponse;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.drivers.logix.LogixDriver;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-safe state manager for {@link LogixBrowse} operations.
 * <p>
 * Tracks a single 'current' browse state and allows adding/removing {@link BrowseStateListener}s that are notified
 * when a browse completes or fails.
 * <p>
 * Calling {@link #getBrowseState()} when the current state is {@link Idle} causes the state to transition to
 * {@link Browsing} and initiates a browse.
 * <p>
 * Once a call to {@link #getBrowseState()} completes successfully the state transitions to {@link Browsed}; getting
 * another browse state in this situation results in the same {@link LogixBrowseState} instance being returned by
 * the returned Future.
 * <p>
 * Calling {@link #compareBrowseHash(LogixBrowseHash)} while in the {@link Browsed} state results in the state
 * transitioning back to {@link Idle} and a new browse being started if the given {@link LogixBrowseHash} doesn't
 * match the one associated with the existing {@link LogixBrowseState}. Otherwise the state is left untouched.
 */
public class LogixBrowseStateManager {

    private static final int MAX_RETRIES = 3;

    private final LoggerEx logger;
    private final List<BrowseStateListener> listeners = Lists.newCopyOnWriteArrayList();
    private final AtomicReference<State> state = new AtomicReference<>(new Idle());

    private final CipClient client;

    public LogixBrowseStateManager(LogixDriver driver) {
        this.client = driver.getClient();

        logger =
            LoggerEx.newBuilder()
                .mdcContext("device-name", driver.getDriverContext().getDeviceName())
                .build(String.format("drivers.LogixDriver.%s", this.getClass().getSimpleName()));
    }

    public CompletableFuture<LogixBrowseState> getBrowseState() {
        final State currentState = state.get();

        if (currentState instanceof Idle) {
            // State is Idle; attempt to transition to Browsing

            final Browsing nextState = new Browsing();

            if (state.compareAndSet(currentState, nextState)) {
                // Transitioned to Browsing and won, start the browse and return its Future.

                final CompletableFuture<LogixBrowseState> future = nextState.future;

                future.whenComplete((browseState, error) -> {
                    if (browseState != null) {
                        state.set(new Browsed(browseState.getBrowseHash(), future));
                        listeners.forEach(listener -> listener.onBrowseCompleted(browseState));
                    } else {
                        logger.debugf("Browse failed: %s", error.getMessage(), error);

                        state.set(new Idle());
                        listeners.forEach(listener -> listener.onBrowseFailed(error));
                    }
                });

                return getBrowseState(future);
            } else {
                // State was changed out from under us, try again ...
                return getBrowseState();
            }
        } else if (currentState instanceof Browsing) {
            // Browse is already running; just return the Future holding the current request.

            return ((Browsing) currentState).future;
        } else if (currentState instanceof Browsed) {
            // Browse already finished; return the current Future.

            return ((Browsed) currentState).future;
        } else {
            throw new IllegalStateException(currentState.getClass().getSimpleName());
        }
    }

    public void compareBrowseHash(LogixBrowseHash newBrowseHash) {
        final State currentState = state.get();

        if (currentState instanceof Browsed) {
            LogixBrowseHash oldBrowseHash = ((Browsed) currentState).browseHash;

            if (!oldBrowseHash.equals(newBrowseHash)) {
                logger.debug("New browse hash detected.");
                listeners.forEach(listener -> listener.onBrowseHashChanged(oldBrowseHash, newBrowseHash));
                state.set(new Idle());
                getBrowseState();
            }
        }
    }

    public void addBrowseStateListener(BrowseStateListener listener) {
        this.listeners.add(listener);
    }

    public void removeBrowseStateListener(BrowseStateListener listener) {
        this.listeners.remove(listener);
    }

    private CompletableFuture<LogixBrowseState> getBrowseState(CompletableFuture<LogixBrowseState> future) {
        readFirmwareVersion().whenComplete((firmwareVersion, error) -> {
            if (firmwareVersion != null) {
                browse(firmwareVersion, future);
            } else {
                future.completeExceptionally(error);
            }
        });

        return future;
    }

    private CompletableFuture<int[]> readFirmwareVersion() {
        CompletableFuture<int[]> future = new CompletableFuture<>();

        GetAttributeListService service = new GetAttributeListService(
            new EPath.PaddedEPath(new LogicalSegment.ClassId(0x01), new LogicalSegment.InstanceId(1)),
            new int[]{4},
            new int[]{2}
        );

        client.invokeUnconnected(service, MAX_RETRIES).whenComplete((responses, error) -> {
            if (responses != null) {
                try {
                    final ByteBuf data = responses[0].getData();
                    final int major = data.readUnsignedByte();
                    final int minor = data.readUnsignedByte();

                    logger.debugf("firmware v%s.%s", major, minor);

                    future.complete(new int[]{major, minor});
                } catch (Throwable e) {
                    future.completeExceptionally(e);
                } finally {
                    for (AttributeResponse response : responses) {
                        ReferenceCountUtil.release(response.getData());
                    }
                }
            } else {
                future.completeExceptionally(error);
            }
        });

        return future;
    }

    private CompletableFuture<LogixBrowseState> browse(
        int[] firmwareVersion,
        CompletableFuture<LogixBrowseState> future
    ) {

        LogixBrowse client = new LogixBrowse(this.client, logger.createSubLogger("LogixBrowse"));

        client.browse().whenComplete((browse, error) -> {
            if (browse != null) {
                TagPathType tagPathType = (firmwareVersion[0] >= 21)
                    ? TagPathType.INSTANCE
                    : TagPathType.SYMBOLIC;

                LogixBrowseState browseState = new LogixBrowseState(
                    browse.getGlobalSymbols(),
                    browse.getProgramSymbols(),
                    browse.getTemplates(),
                    browse.getBrowseHash(),
                    tagPathType
                );

                future.complete(browseState);
            } else {
                future.completeExceptionally(error);
            }
        });

        return future;
    }

    private static abstract class State {}

    private static class Idle extends State {}

    private static class Browsing extends State {

        private final CompletableFuture<LogixBrowseState> future = new CompletableFuture<>();

    }

    private static class Browsed extends State {

        private final LogixBrowseHash browseHash;
        private final CompletableFuture<LogixBrowseState> future;

        private Browsed(LogixBrowseHash browseHash, CompletableFuture<LogixBrowseState> future) {
            this.browseHash = browseHash;
            this.future = future;
        }

    }

    public interface BrowseStateListener {

        void onBrowseCompleted(LogixBrowseState browseState);

        void onBrowseFailed(Throwable error);

        void onBrowseHashChanged(LogixBrowseHash oldBrowseHash, LogixBrowseHash newBrowseHash);

    }

    public void transitionToIdleState() {
        this.state.set(new Idle());
    }
}
