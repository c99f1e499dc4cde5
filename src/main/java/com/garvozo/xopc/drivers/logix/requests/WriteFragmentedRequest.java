/*
 * Encodes one write value into a byte buffer, cuts it into fragments at the item's offsets, and
 * sends each fragment as a fragmented write-tag service over a single pooled CIP connection. The
 * constructor builds the list of services. executeRequest checks the license and acquires a
 * connection. The recursive invokeRequest then sends each fragment only after the previous reply
 * arrives. A failure stops the chain and sets the item's status from the exception, while success
 * sets GOOD after the last fragment; every path ends in requestExecuted.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.logix.services.WriteTagFragmentedService;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.LogixDriverHook;
import com.garvozo.xopc.drivers.logix.cip.CipConnectionPool;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;
import com.garvozo.xopc.drivers.logix.util.CipDataType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Writes a single item as a sequence of fragments over one connection.
 */
public class WriteFragmentedRequest extends AbstractRequest {

    private final LoggerEx logger;
    private final LogixDriver driver;
    private final CipClient client;
    private final CipConnectionPool connectionPool;
    private final FragmentedLogixWriteItem fragmentedItem;

    /**
     * Set by both constructor branches; it is empty when the value could not be encoded, so
     * executeRequest finishes without sending anything.
     */
    private List<WriteTagFragmentedService> services;

    public WriteFragmentedRequest(LogixDriver driver, FragmentedLogixWriteItem fragmentedItem) {
        this.driver = driver;
        this.client = driver.getClient();
        this.connectionPool = driver.getConnectionPool();
        this.fragmentedItem = fragmentedItem;
        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", driver.getDriverContext().getDeviceName())
            .build(String.format("drivers.LogixDriver.Requests.%s", getClass().getSimpleName()));

        LogixTag tag = fragmentedItem.getWriteItem().getTag();

        // Structured tags pass the whole type to structured(), while atomic tags keep only the low
        // byte, so a type of 0x20C4 gives code 0xC4.
        CipDataType tagType = tag instanceof LogixStructuredTag ?
            CipDataType.structured(tag.getTagType()) :
            CipDataType.atomic(tag.getTagType() & 0xFF);

        try {
            ByteBuf data = WriteTagsRequest.getValue(tag, fragmentedItem.getWriteItem().getWriteValue());

            // Builds one service per offset, each with an element count of 1. For example, a
            // 500-byte value with offsets 0, 200 and 400 and a fragment size of 200 gives slices
            // of 200, 200 and 100 bytes. The shared data buffer can be reused because fragmentData
            // sets its reader index on every call.
            services = Arrays.stream(fragmentedItem.getOffsets())
                .mapToObj(offset ->
                    new WriteTagFragmentedService(
                        tag.getTagPath(),
                        tagType.isStructured(),
                        tagType.getCode(),
                        1,
                        offset,
                        fragmentData(data, offset, fragmentedItem.getFragmentSize())
                    )
                ).collect(Collectors.toList());
        } catch (ClassCastException e) {
            logger.warnf("DataType mismatch: %s", fragmentedItem.getWriteItem().getWriteValue(), e);
            // The write fails here without touching the device; the item keeps this status because
            // no service is ever sent.
            fragmentedItem.getWriteItem().setWriteStatus(new StatusCode(0x80740000L));
            services = Collections.emptyList();
        }
    }

    @Override
    protected void executeRequest(AsyncRequest.AsyncExecutionContext context) {
        if (services == null || services.isEmpty()) {
            requestExecuted(context);
        } else {
            // When unlicensed, the request fails before any connection is taken from the pool.
            if (!LogixDriverHook.isLicensed()) {
                onSendFailure(context, new UaException(0x810E0000L, "trial expired"));
            } else {
                // Acquisition is asynchronous; a null connection means ex carries the reason it
                // failed.
                connectionPool.acquire().whenComplete((connection, ex) -> {
                    if (connection != null) {
                        invokeRequest(context, connection);
                    } else {
                        onSendFailure(context, ex);
                    }
                });
            }
        }
    }

    private void invokeRequest(AsyncRequest.AsyncExecutionContext context, CipConnectionPool.CipConnection connection) {
        // Works on a copy of the list, so the queue can be drained while the services field stays
        // intact.
        invokeRequest(context, connection, new ArrayDeque<>(services));
    }

    private void invokeRequest(AsyncRequest.AsyncExecutionContext context,
                               CipConnectionPool.CipConnection connection,
                               ArrayDeque<WriteTagFragmentedService> services) {

        // This branch is reached only after every fragment has been acknowledged, because the
        // first call always gets a non-empty queue. The status is set before the connection goes
        // back to the pool.
        if (services.isEmpty()) {
            onSendSuccess(context);
            connectionPool.release(connection);
        } else {
            WriteTagFragmentedService service = services.pollFirst();

            // The next fragment is sent from this callback, so fragments go out in offset order
            // and one at a time on this connection.
            client.invokeConnected(connection.getO2tConnectionId(), service).whenComplete((bs, ex) -> {
                if (bs != null) {
                    invokeRequest(context, connection, services);
                } else {
                    // Fragments still left in the queue are not sent after a failure.
                    onSendFailure(context, ex);
                    // A CIP error response comes over a working connection; a timeout or transport error may not.
                    if (ex instanceof CipResponseException) {
                        connectionPool.release(connection);
                    } else {
                        connectionPool.remove(connection);
                    }
                }
            });
        }
    }

    private void onSendSuccess(AsyncRequest.AsyncExecutionContext context) {
        try {
            fragmentedItem.getWriteItem().setWriteStatus(StatusCode.GOOD);
        } catch (Throwable t) {
            logger.error("Uncaught Throwable writing fragmented item.", t);
        } finally {
            requestExecuted(context);
        }
    }

    private void onSendFailure(AsyncRequest.AsyncExecutionContext context, Throwable ex) {
        try {
            logger.warnf("Error writing fragmented item: %s", ex.getMessage(), ex);

            // Uses the status carried by a UaException when one is present and BAD otherwise; the
            // trial-expired case gives 0x810E0000.
            StatusCode statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD);
            fragmentedItem.getWriteItem().setWriteStatus(statusCode);

        } catch (Throwable t) {
            logger.error("Uncaught Throwable handling exception.", t);
        } finally {
            requestExecuted(context);
        }
    }

    /**
     * Copies at most fragmentSize bytes, starting at offset, into a new little-endian buffer. For
     * a 500-byte value, offset 400 and size 200, only 100 bytes remain, so 100 are copied. The
     * offset must not exceed the data's writer index, or Netty throws IndexOutOfBoundsException.
     */
    private static ByteBuf fragmentData(ByteBuf data, int offset, int fragmentSize) {
        ByteBuf buffer = Unpooled.buffer().order(ByteOrder.LITTLE_ENDIAN);

        data.readerIndex(offset);

        int sliceLength = Math.min(data.readableBytes(), fragmentSize);

        buffer.writeBytes(data.readSlice(sliceLength));

        return buffer;
    }

    @Override
    protected long getRateNanos() {
        // Together with isScheduled returning false, this makes the request a one-shot with no
        // sampling rate.
        return -1;
    }

    @Override
    protected boolean isScheduled() {
        return false;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return driver.getDiagnosticsBus();
    }

}
