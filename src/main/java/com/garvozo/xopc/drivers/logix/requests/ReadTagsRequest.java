/*
 * Reads the current values of a batch of Logix tags in one multiple-service packet, with one read
 * service per item, and stores each decoded value or a Bad status back on its item. The
 * constructor builds the services and per-item callbacks once. executeRequest checks the license,
 * acquires a pooled connection and sends the packet, and each callback decodes its own reply
 * buffer through readValue. A positive rate makes the request repeat at that interval; otherwise
 * it runs once. When the whole packet fails, every item gets the same status and the connection is
 * removed from the pool rather than released.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.services.MultipleServicePacketService;
import com.digitalpetri.enip.logix.services.ReadTagService;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.LogixDriverHook;
import com.garvozo.xopc.drivers.logix.cip.CipConnectionPool;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class ReadTagsRequest extends AbstractRequest {

    private final LoggerEx logger;
    private final MultipleServicePacketService service;
    private final LogixDriver driver;
    private final CipClient client;
    private final CipConnectionPool connectionPool;
    private final List<? extends LogixItem> items;
    /**
     * Polling interval in nanoseconds. Zero or negative means the request is not scheduled.
     */
    private final long rateNanos;

    public ReadTagsRequest(LogixDriver driver, List<? extends LogixItem> items, long rateNanos) {
        this.driver = driver;
        this.client = driver.getClient();
        this.connectionPool = driver.getConnectionPool();
        this.items = items;
        this.rateNanos = rateNanos;
        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", driver.getDriverContext().getDeviceName())
            .build(String.format("drivers.LogixDriver.Requests.%s", getClass().getSimpleName()));

        List<CipService<?>> services = Lists.newArrayList();
        List<BiConsumer<?, Throwable>> consumers = Lists.newArrayList();
        // Services and callbacks are appended together, so each callback sits at the same index as
        // the read service for its item.
        for (LogixItem item : items) {
            services.add(new ReadTagService(item.getTag().getTagPath()));
            consumers.add((BiConsumer<ByteBuf, Throwable>) (buffer, ex) -> handleResponse(item, buffer, ex));
        }

        service = new MultipleServicePacketService(services, consumers);
    }

    @Override
    protected void executeRequest(AsyncRequest.AsyncExecutionContext context) {
        // Without a license, every item gets the fixed status code and nothing is sent.
        if (!LogixDriverHook.isLicensed()) {
            onSendFailure(context, new UaException(0x810E0000L, "trial expired"));
        } else {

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

        // On success only the context is completed here; item values are set by the per-item
        // handleResponse callbacks.
        client.invokeConnected(connectionId, service).whenComplete((buffer, ex) -> {
            if (ex != null) {
                onSendFailure(context, ex);
                // A failed exchange drops the connection from the pool instead of returning it for
                // reuse.
                connectionPool.remove(connection);
            } else {
                onSendSuccess(context);
                connectionPool.release(connection);
            }
        });
    }

    private void onSendSuccess(AsyncRequest.AsyncExecutionContext context) {
        requestExecuted(context);
    }

    private void onSendFailure(AsyncRequest.AsyncExecutionContext context, Throwable ex) {
        try {
            logger.debugf("Error reading %s items: %s", items.size(), ex.getMessage(), ex);

            // Uses the status carried by a UaException when there is one, otherwise BAD, so every
            // item shows the same failure.
            StatusCode statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD);
            items.forEach(item -> item.setValue(new DataValue(statusCode)));

        } catch (Throwable t) {
            logger.error("Uncaught Throwable handling exception.", t);
        } finally {
            // In finally, so the context is completed even if logging or setting values throws.
            requestExecuted(context);
        }
    }

    /**
     * A non-null buffer is decoded even if ex is set; a null buffer marks the item BAD and logs
     * ex.
     */
    private void handleResponse(LogixItem item, ByteBuf buffer, Throwable ex) {
        if (buffer != null) {
            try {
                Variant value = readValue(buffer);

                item.setValue(new DataValue(value));

                logger.tracef("%s = %s", item.getAddress(), value.getValue());
            } catch (Throwable t) {
                // A decode error for one item makes only that item BAD; the other items in the
                // packet are unaffected.
                logger.errorf("Uncaught Throwable: %s", t.getMessage(), t);
                item.setValue(new DataValue(StatusCode.BAD));
            } finally {
                // The reply buffer is reference-counted and is released here on both the success
                // and the error path, after decoding has copied out what it needs.
                ReferenceCountUtil.release(buffer);
            }
        } else {
            item.setValue(new DataValue(StatusCode.BAD));

            logger.debugf("Error reading item %s: %s", item.getAddress(), ex.getMessage(), ex);
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private Variant readValue(ByteBuf buffer) {
        // The reply begins with a two-byte type code that selects how the remaining bytes are
        // decoded.
        int tagType = buffer.readShort();

        // This code is followed by a two-byte handle, then a four-byte length and the raw bytes.
        // The bytes are returned as a UTF-8 string.
        if (tagType == 0x02A0) {
            int handle = buffer.readShort();
            logger.tracef("Reading string structure, handle=%s", handle);

            try {

                // The length is clamped to the bytes actually present. For example, a declared
                // length of 100 with 40 bytes left reads 40 bytes, which keeps readBytes from
                // overrunning the buffer.
                long length = Math.min(buffer.readUnsignedInt(), buffer.readableBytes());

                byte[] data = new byte[(int) length];
                buffer.readBytes(data);

                return new Variant(new String(data, StandardCharsets.UTF_8));
            } catch (Throwable t) {
                logger.warn("Error reading string structure.", t);

                // A malformed string structure becomes a null string value with Good status rather
                // than a Bad item.
                return new Variant((String) null);
            }
        }

        switch (tagType) {

            case 0x00c1: {
                // Any non-zero byte reads as true.
                return new Variant(buffer.readByte() != 0);
            }
            case 0x00c2: {
                return new Variant(buffer.readByte());
            }
            case 0x00c3: {
                return new Variant(buffer.readShort());
            }
            case 0x00c4: {
                return new Variant(buffer.readInt());
            }
            case 0x00c5: {
                return new Variant(buffer.readLong());
            }
            case 0x00c6: {
                // The unsigned codes wrap the raw bits in Milo's unsigned types, so a byte of 0xFF
                // reads as 255 rather than -1.
                return new Variant(Unsigned.ubyte(buffer.readByte()));
            }
            case 0x00c7: {
                return new Variant(Unsigned.ushort(buffer.readUnsignedShort()));
            }
            case 0x00c8: {
                return new Variant(Unsigned.uint(buffer.readUnsignedInt()));
            }
            case 0x00c9: {
                return new Variant(Unsigned.ulong(buffer.readLong()));
            }
            case 0x00ca: {
                return new Variant(buffer.readFloat());
            }
            case 0x00cb: {
                return new Variant(buffer.readDouble());
            }
            case 0x00cc: {
                // The value counts nanoseconds since the Unix epoch.
                return new Variant(new DateTime(Instant.EPOCH.plus(buffer.readLong(), ChronoUnit.NANOS)));
            }
            case 0x00c0: {
                // The value counts microseconds since the Unix epoch.
                return new Variant(new DateTime(Instant.EPOCH.plus(buffer.readLong(), ChronoUnit.MICROS)));
            }
            case 0x00d1: {
                return new Variant(buffer.readByte());
            }
            case 0x00d2: {
                return new Variant(buffer.readShort());
            }
            case 0x00d3: {
                return new Variant(buffer.readInt());
            }
            case 0x00d4: {
                return new Variant(buffer.readLong());
            }
            case 0x00d6: {
                return new Variant(buffer.readInt());
            }
            case 0x00d7: {
                return new Variant(buffer.readLong());
            }
            case 0x00df: {
                return new Variant(buffer.readLong());
            }

        }

        // An unknown type code yields a null value with Good status rather than BAD, and only a
        // warning is logged.
        logger.warnf("Unknown tag type: %s", tagType);
        return new Variant((Integer) null);
    }

    @Override
    protected long getRateNanos() {
        return rateNanos;
    }

    @Override
    protected boolean isScheduled() {
        // Scheduled only when a positive rate was supplied.
        return rateNanos > 0;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return driver.getDiagnosticsBus();
    }

}
