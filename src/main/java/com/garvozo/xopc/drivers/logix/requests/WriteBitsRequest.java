/*
 * Writes single bits inside Logix tags by packing one read-modify-write service per item into a
 * multiple-service packet that is built once in the constructor. Executing the request checks the
 * license, borrows a pooled connection and sends the packet over that connected session. Each
 * item's status is set by its own callback, while a failed send or a failed connection acquisition
 * marks every item with one shared status. After success the connection is released back to the
 * pool, after failure it is removed, and the execution context is completed on both paths.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.services.MultipleServicePacketService;
import com.digitalpetri.enip.logix.services.ReadModifyWriteTagService;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.LogixDriverHook;
import com.garvozo.xopc.drivers.logix.cip.CipConnectionPool;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.NonNull;

/**
 * Writes boolean values to individual bits within a tag, using a ReadModifyWriteTagService for each bit.
 */
public class WriteBitsRequest extends AbstractRequest {

    private final LoggerEx logger;
    /**
     * Built once and resent unchanged on every execution; it holds one sub-service per write item,
     * in the same order as writeItems.
     */
    private final MultipleServicePacketService service;

    private final LogixDriver driver;
    private final CipClient client;
    private final CipConnectionPool connectionPool;
    private final List<LogixWriteItem> writeItems;

    public WriteBitsRequest(LogixDriver driver, List<LogixWriteItem> writeItems) {
        this.driver = driver;
        this.client = driver.getClient();
        this.connectionPool = driver.getConnectionPool();
        this.writeItems = writeItems;

        // The logger name carries the concrete class name and each entry carries the device name,
        // so lines from several devices can be told apart.
        logger = LoggerEx.newBuilder()
            .mdcContext(new Object[] {"device-name", driver.getDriverContext().getDeviceName()})
            .build(String.format("drivers.LogixDriver.Requests.%s", getClass().getSimpleName()));

        List<CipService<?>> services = Lists.newArrayList();
        List<BiConsumer<?, Throwable>> consumers = Lists.newArrayList();

        // Services and consumers are appended in lockstep, so the n-th callback belongs to the
        // n-th item's service.
        for (LogixWriteItem item : writeItems) {
            // The item's address object is coerced to the bit number and its write value to the
            // boolean to store there.
            int bitIndex = TypeUtilities.coerceGeneric(item.getAddressObject(), Integer.class);
            boolean bitValue = TypeUtilities.coerceGeneric(item.getWriteValue().getValue(), Boolean.class);

            var service = createService(item.getTag(), bitIndex, bitValue);
            services.add(service);
            consumers.add((BiConsumer<Void, Throwable>) (v, ex) -> handleResponse(item, ex));
        }

        this.service = new MultipleServicePacketService(services, consumers);
    }

    @Override
    protected void executeRequest(AsyncRequest.AsyncExecutionContext context) {
        if (!LogixDriverHook.isLicensed()) {
            onSendFailure(context, new UaException(StatusCodes.Bad_LicenseExpired, "trial expired"));
        } else {
            // A null connection means acquisition failed; the items are then failed with the
            // pool's exception and nothing is sent.
            connectionPool.acquire().whenComplete((connection, ex) -> {
                if (connection != null) {
                    invokeRequest(context, connection);
                } else {
                    onSendFailure(context, ex);
                }
            });
        }
    }

    private void invokeRequest(AsyncRequest.AsyncExecutionContext context, CipConnectionPool.CipConnection connection) {
        int connectionId = connection.getO2tConnectionId();

        client.invokeConnected(connectionId, (CipService<?>) service).whenComplete((buffer, ex) -> {
            if (ex != null) {
                onSendFailure(context, ex);
                // A connection whose exchange failed is removed so it is not reused; only a
                // successful one is released for later requests.
                connectionPool.remove(connection);
            } else {
                onSendSuccess(context);
                connectionPool.release(connection);
            }
        });
    }

    /**
     * Item statuses are left to the per-item consumers; this only completes the context.
     */
    private void onSendSuccess(AsyncRequest.AsyncExecutionContext context) {
        requestExecuted(context);
    }

    /**
     * Gives every item the status code carried by ex, or BAD when it carries none; the finally
     * block completes the context even if logging or status setting throws.
     */
    private void onSendFailure(AsyncRequest.AsyncExecutionContext context, Throwable ex) {
        try {
            logger.debugf("Error writing %s items: %s", writeItems.size(), ex.getMessage(), ex);

            StatusCode statusCode = UaException.extractStatusCode(ex)
                .orElse(StatusCode.BAD);

            writeItems.forEach(item -> item.setWriteStatus(statusCode));
        } catch (Throwable t) {
            logger.error("Uncaught Throwable handling exception.", t);
        } finally {
            requestExecuted(context);
        }
    }

    /**
     * Runs once per item for its sub-reply: any exception gives BAD, otherwise GOOD.
     */
    private void handleResponse(LogixWriteItem item, Throwable ex) {
        if (ex != null) {
            item.setWriteStatus(StatusCode.BAD);

            logger.debugf("Error writing item %s: %s", item.getAddress(), ex.getMessage(), ex);
        } else {
            item.setWriteStatus(StatusCode.GOOD);
        }
    }

    /**
     * Together with isScheduled returning false, this marks a one-shot request with no sampling
     * rate.
     */
    @Override
    protected long getRateNanos() {
        return -1;
    }

    @Override
    protected boolean isScheduled() {
        return false;
    }

    @Override
    public Request.@NonNull Priority getPriority() {
        return Request.Priority.ELEVATED;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return driver.getDiagnosticsBus();
    }

    public static ReadModifyWriteTagService createService(LogixTag tag, int bitIndex, boolean bitValue) {
        // Only the low byte of the tag type selects the mask width.
        int tagType = tag.getTagType() & 0xFF;

        EPath.PaddedEPath requestPath = tag.getTagPath();
        ReadModifyWriteTagService.MaskSize maskSize = maskSize(tagType);

        // For bitIndex 3 and true, orMask is 8 and andMask is all ones, setting bit 3; for false,
        // orMask is 0 and andMask is ~8, clearing bit 3 while other bits are untouched.
        long orMask = (bitValue ? 1L : 0L) << bitIndex;
        long andMask = ~((bitValue ? 0L : 1L) << bitIndex);

        return new ReadModifyWriteTagService(requestPath, maskSize, orMask, andMask);
    }

    /**
     * The listed type codes get one, two or four byte masks; any other code falls back to an eight
     * byte mask.
     */
    protected static ReadModifyWriteTagService.MaskSize maskSize(int tagType) {
        return switch (tagType) {
            case 194, 198, 209 -> ReadModifyWriteTagService.MaskSize.ONE_BYTE;
            case 195, 199, 210 -> ReadModifyWriteTagService.MaskSize.TWO_BYTE;
            case 196, 200, 202, 211, 214 -> ReadModifyWriteTagService.MaskSize.FOUR_BYTE;
            default -> ReadModifyWriteTagService.MaskSize.EIGHT_BYTE;
        };
    }

}
