/*
 * Runs an integrity poll through the DNP3 master as a queued request and decodes the reply block
 * by block. For each object header, the decoded points are passed to the current subscription
 * model. The index and point type of every object are collected into the shared integritySet,
 * which is cleared and then refilled. The permit is released once the poll completes, whether or
 * not it succeeded, and an optional future receives the response or the failure.
 */
package com.garvozo.xopc.drivers.dnp3.requests;

import com.google.common.collect.Lists;
import com.garvozo.dnp3.application.Dnp3Response;
import com.garvozo.dnp3.master.Dnp3Master;
import com.garvozo.dnp3.objects.Dnp3ObjectContainer;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.Indexed;
import com.garvozo.dnp3.objects.Packed;
import com.garvozo.dnp3.objects.serialization.ObjectDecoder;
import com.garvozo.dnp3.objects.serialization.SerializationException;
import com.garvozo.dnp3.points.PointType;
import com.garvozo.xopc.driver.api.RequestExecutor;
import com.garvozo.xopc.drivers.dnp3.Dnp3SubscriptionModel;
import com.garvozo.xopc.drivers.dnp3.IndexedPoint;
import com.garvozo.xopc.drivers.dnp3.util.Dnp3OpcMap;
import com.garvozo.xopc.drivers.dnp3.util.PointUtil;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegrityPollRequest implements RequestExecutor.Request {

    private final Logger logger = LoggerFactory.getLogger("drivers.dnp3.Requests.Read.IntegrityPoll");
    private final Dnp3Master master;
    /**
     * Shared with the caller and changed in place: it is cleared on each successful response and
     * refilled with the indices found in it.
     */
    private final Set<IndexedPoint> integritySet;
    /**
     * Read again at each header, so a model swapped in or set to null while a response is being
     * decoded takes effect from the next header.
     */
    AtomicReference<Dnp3SubscriptionModel> subscriptions;
    /**
     * Empty when built with the three-argument constructor; the results are then only applied, not
     * reported.
     */
    private final Optional<CompletableFuture<Dnp3Response>> future;

    public IntegrityPollRequest(
        Dnp3Master master,
        Set<IndexedPoint> integritySet,
        AtomicReference<Dnp3SubscriptionModel> subscriptions
    ) {
        this(master, integritySet, subscriptions, null);
    }

    public IntegrityPollRequest(
        Dnp3Master master,
        Set<IndexedPoint> integritySet,
        AtomicReference<Dnp3SubscriptionModel> subscriptions,
        CompletableFuture<Dnp3Response> future
    ) {
        this.master = master;
        this.integritySet = integritySet;
        this.subscriptions = subscriptions;
        this.future = Optional.ofNullable(future);
    }

    @Override
    public void execute(RequestExecutor.RequestPermit permit) {
        logger.debug("Executing integrity poll request.");

        master.integrityPoll()
            .whenComplete((r, ex) -> handleResponse(permit, r, ex));
    }

    private void handleResponse(RequestExecutor.RequestPermit permit, Dnp3Response response, Throwable ex) {
        try {
            if (ex != null) {
                logger.error("Integrity poll failed.", ex);
                future.ifPresent(f -> f.completeExceptionally(ex));
            }
            else {
                List<IndexedPoint> indexedPoints = Lists.newArrayList();
                integritySet.clear();
                ByteBuf buffer = response.getResponseData();
                try {
                    // The buffer holds consecutive blocks, each a header followed by its objects.
                    // Each decode advances the read position, so the loop ends once every block
                    // has been consumed.
                    while (buffer.readableBytes() > 0) {
                        Dnp3ObjectHeader header = Dnp3ObjectHeader.decode(buffer);
                        PointType type = Dnp3OpcMap.getPointType(header.getGroup());

                        List<Dnp3ObjectContainer<?>> containers = ObjectDecoder.decode(header, buffer);

                        if (subscriptions.get() != null) {
                            subscriptions.get().handleIntegrityPollUpdate(PointUtil.decodePoints(containers, type));
                        }

                        // A packed container covers a contiguous range; for example, start 3 and
                        // stop 5 add indices 3, 4 and 5. An indexed container adds its single
                        // index, and any other container type adds nothing.
                        containers.forEach(c -> {
                            switch (c.getContainerType()) {
                                case PACKED:
                                    int start = ((Packed) c).getStartIndex();
                                    int stop = ((Packed) c).getStopIndex();

                                    IntStream.rangeClosed(start, stop).forEachOrdered(i -> indexedPoints.add(new IndexedPoint(i, type)));
                                    break;
                                case INDEXED:
                                    int index = ((Indexed) c).getIndex();
                                    indexedPoints.add(new IndexedPoint(index, type));
                                    break;
                            }
                        });
                    }
                    future.ifPresent(f -> f.complete(response));
                }
                catch (SerializationException e) {
                    logger.error(e.getMessage());
                    future.ifPresent(f -> f.completeExceptionally(e));
                }
                // Runs after both success and SerializationException, so after a decode error the
                // set holds the points from the blocks decoded before the error.
                integritySet.addAll(indexedPoints);
            }
        }
        finally {
            // Releasing in finally lets the executor move on even if decoding throws an unchecked
            // exception.
            permit.release();
        }
    }
}
