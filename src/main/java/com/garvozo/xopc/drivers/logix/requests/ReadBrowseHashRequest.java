/*
 * On each run, reads a five-attribute browse hash from the controller and hands it to the browse
 * state manager for comparison. executeRequest starts readBrowseHash, which sends one unconnected
 * Get Attribute List request with retries, decodes the five replies into a LogixBrowseHash and
 * releases their buffers. When that future settles, a hash goes to compareBrowseHash, a failure is
 * only logged, and requestExecuted is signalled back to the request framework either way. The rate
 * given at construction sets both the interval and whether the request is scheduled at all.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.services.GetAttributeListService;
import com.digitalpetri.enip.cip.structs.AttributeResponse;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseHash;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseStateManager;

import io.netty.util.ReferenceCountUtil;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

public class ReadBrowseHashRequest extends AbstractRequest {

    /**
     * Retry count passed to invokeUnconnected for the attribute read.
     */
    private static final int MAX_RETRIES = 3;

    private final LoggerEx logger;
    private final LogixDriver driver;
    private final CipClient client;
    private final LogixBrowseStateManager browseManager;

    /**
     * Interval between runs; a value of zero or less makes isScheduled return false.
     */
    private final Duration rate;

    public ReadBrowseHashRequest(
        LogixDriver driver,
        LogixBrowseStateManager browseManager,
        Duration rate
    ) {
        this.driver = driver;
        this.client = driver.getClient();
        this.browseManager = browseManager;
        this.rate = rate;

        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", driver.getDriverContext().getDeviceName())
            .build(String.format("drivers.LogixDriver.Requests.%s", getClass().getSimpleName()));
    }

    @Override
    protected void executeRequest(AsyncRequest.AsyncExecutionContext context) {
        var cf = readBrowseHash();
        cf.whenComplete((browseHash, ex) -> {
            try {
                // A null hash means readBrowseHash completed exceptionally, so ex carries the
                // cause.
                if (browseHash != null) {
                    logger.tracef("Read browse hash: %s", browseHash);
                    browseManager.compareBrowseHash(browseHash);
                } else {
                    logger.debugf("Error reading browse hash: %s", ex.getMessage(), ex);
                }
            } finally {
                // Runs in finally so the framework learns the request finished even if
                // compareBrowseHash throws.
                requestExecuted(context);
            }
        });
    }

    private CompletableFuture<LogixBrowseHash> readBrowseHash() {
        var future = new CompletableFuture<LogixBrowseHash>();

        // Read attributes 1, 2, 3, 4 and 10 of class 0xAC, instance 1
        @SuppressWarnings("deprecation")
        var getAttrs = new GetAttributeListService(
            new EPath.PaddedEPath(
                new LogicalSegment.ClassId(172),
                new LogicalSegment.InstanceId(1)
            ),
            new int[]{1, 2, 3, 4, 10},
            new int[]{2, 2, 4, 4, 4}
        );

        // Reply entries follow request order, so as[0] through as[4] match attributes 1, 2, 3, 4
        // and 10, and the read widths (short, short, int, int, int) must agree with the 2, 2, 4,
        // 4, 4 byte sizes requested.
        client.invokeUnconnected(getAttrs, MAX_RETRIES).whenComplete((as, ex) -> {
            if (as != null) {
                try {
                    int vendorId = as[0].getData().readShort();
                    int deviceType = as[1].getData().readShort();
                    int productCode = as[2].getData().readInt();
                    int revision = as[3].getData().readInt();
                    int memberListHash = as[4].getData().readInt();

                    future.complete(
                        new LogixBrowseHash(vendorId, deviceType, productCode, revision, memberListHash)
                    );
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                } finally {
                    // Every returned buffer is released whether or not parsing succeeded, so a
                    // malformed reply does not leak reference-counted memory.
                    for (AttributeResponse ar : as) {
                        ReferenceCountUtil.release(ar.getData());
                    }
                }
            } else {
                if (ex instanceof CipResponseException) {
                    int status = ((CipResponseException) ex).getGeneralStatus();
                    // General status 0x10 is not reported as a failure: the caller receives
                    // EMPTY_BROWSE_HASH and compares that instead, while any other status fails
                    // the future.
                    if (status == 0x10) {
                        future.complete(LogixBrowseHash.EMPTY_BROWSE_HASH);
                    } else {
                        future.completeExceptionally(ex);
                    }
                }
                else {
                    future.completeExceptionally(ex);
                }
            }
        });

        return future;
    }

    @Override
    protected long getRateNanos() {
        return rate.toNanos();
    }

    @Override
    protected boolean isScheduled() {
        return getRateNanos() > 0;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return driver.getDiagnosticsBus();
    }
}
