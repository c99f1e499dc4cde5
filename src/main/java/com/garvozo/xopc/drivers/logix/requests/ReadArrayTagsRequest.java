/*
 * Reads whole array tags in one multiple-service packet sent over a pooled connected CIP session,
 * then splits each array into per-element item values. The constructor builds one fragmented read
 * service per tag, sized by the tag's child count, and pairs it with a consumer that decodes that
 * tag's reply. `executeRequest` checks the licence, acquires a connection, invokes the packet, and
 * then releases the connection on success or removes it from the pool on failure. Each item's flat
 * element index is computed once from its bracketed address and cached in `indices`. Timing and
 * rescheduling come from the base class, and a positive rate makes the request repeat.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.services.MultipleServicePacketService;
import com.digitalpetri.enip.logix.services.ReadTagFragmentedService;
import com.digitalpetri.enip.logix.structs.TemplateInstance;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.LogixDriverHook;
import com.garvozo.xopc.drivers.logix.cip.CipConnectionPool;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.util.ReferenceCountUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

/**
 * Reads the full contents of multiple array tags.
 */
public class ReadArrayTagsRequest extends AbstractRequest {

    private final LoggerEx logger;
    /**
     * If computing an index throws, nothing is cached, so a bad address is parsed again on every
     * response.
     */
    private final Map<LogixItem, Integer> indices = Maps.newConcurrentMap();

    private final MultipleServicePacketService service;
    private final LogixDriver driver;
    private final CipClient client;
    private final CipConnectionPool connectionPool;
    /**
     * Each tag maps to the items that address its elements.
     */
    private final Map<LogixTag, List<LogixItem>> arrayTags;

    private final long rateNanos;

    public ReadArrayTagsRequest(
        LogixDriver driver,
        Map<LogixTag, List<LogixItem>> arrayTags,
        long rateNanos
    ) {

        this.driver = driver;
        this.client = driver.getClient();
        this.connectionPool = driver.getConnectionPool();
        this.arrayTags = arrayTags;
        this.rateNanos = rateNanos;

        logger = LoggerEx.newBuilder()
            .mdcContext(
                "device-name", driver.getDriverContext().getDeviceName()
            )
            .build(String.format("drivers.LogixDriver.Requests.%s", this.getClass().getSimpleName()));

        // Services and consumers are filled in the same pass, so position i in each list refers to
        // the same tag.
        List<CipService<?>> services = Lists.newArrayListWithCapacity(arrayTags.size());
        List<BiConsumer<?, Throwable>> consumers = Lists.newArrayListWithCapacity(arrayTags.size());

        arrayTags.forEach((tag, items) -> {
            services.add(new ReadTagFragmentedService(tag.getTagPath(), tag.getChildren().size()));
            // The cast gives the lambda the `ByteBuf` parameter type that the wildcard list would
            // not infer.
            consumers.add((BiConsumer<ByteBuf, Throwable>) (bb, ex) -> handleResponse(bb, ex, tag, items));
        });

        service = new MultipleServicePacketService(services, consumers);
    }

    @Override
    protected void executeRequest(AsyncRequest.AsyncExecutionContext context) {
        if (!LogixDriverHook.isLicensed()) {
            // Without a licence, no connection is used and every item receives the status
            // extracted from this exception.
            onSendFailure(context, new UaException(2165178368L, "trial expired"));
        } else {
            connectionPool.acquire().whenComplete((connection, ex) -> {
                // A null connection means acquisition failed, and `ex` holds the cause.
                if (connection != null) {
                    invokeRequest(context, connection);
                } else {
                    onSendFailure(context, ex);
                }
            });
        }
    }

    private void invokeRequest(AsyncRequest.AsyncExecutionContext context,
                               CipConnectionPool.CipConnection connection) {

        int connectionId = connection.getO2tConnectionId();

        // Per-tag replies are decoded by the consumers built in the constructor. This callback
        // only handles the packet as a whole.
        client.invokeConnected(connectionId, service)
            .whenComplete((buffer, ex) -> {
                if (ex != null) {
                    onSendFailure(context, ex);
                    // A failed connection is dropped from the pool rather than returned, so it is
                    // not handed out again.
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

    /**
     * Every item of every tag receives the status carried by the exception, or BAD when none is
     * found. `requestExecuted` runs in `finally`, so timing and rescheduling still happen if
     * setting values throws.
     */
    private void onSendFailure(AsyncRequest.AsyncExecutionContext context, Throwable ex) {
        try {
            logger.debugf(
                "Error reading %s array tags: %s",
                arrayTags.size(),
                ex.getMessage(),
                ex
            );

            StatusCode statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD);

            arrayTags
                .values()
                .forEach(items -> items.forEach(item -> {
                    item.setValue(new DataValue(statusCode));
                }));

        } catch (Throwable t) {
            logger.error("Uncaught Throwable handling exception.", t);
        } finally {
            requestExecuted(context);
        }
    }

    /**
     * A null buffer means this tag's service failed, and `ex` then holds the cause.
     */
    private void handleResponse(ByteBuf buffer, Throwable ex, LogixTag tag, List<? extends LogixItem> items) {
        if (buffer != null) {
            try {
                int elementCount = tag.getChildren().size();

                logger.tracef(
                    "%s elementCount=%s bytes[%s]=%s",
                    tag.getAddress(),
                    elementCount,
                    buffer.readableBytes(),
                    ByteBufUtil.hexDump(buffer)
                );

                List<Variant> values = readValues(buffer, elementCount, tag);

                items.forEach(item -> {
                    int index;
                    try {
                        // Parse failures, such as an address without brackets, become -1 and fall
                        // through to the out-of-bounds branch.
                        index = indices.computeIfAbsent(item, i -> computeIndex(tag, i));
                    } catch (RuntimeException e) {
                        index = -1;
                    }

                    // Guards `values.get`. An index at or past the element count, or a negative
                    // one, gives the item BAD instead.
                    if (index >= 0 && index < elementCount) {
                        Variant variant = values.get(index);

                        item.setValue(new DataValue(variant));

                        logger.tracef("%s = %s", item.getAddress(), variant);
                    } else {
                        logger.debugf("%s index out of bounds: %s", tag.getAddress(), item.getAddress());
                        item.setValue(new DataValue(StatusCode.BAD));
                    }
                });
            } catch (Throwable t) {
                logger.errorf("Uncaught Throwable: %s", t.getMessage(), t);
                // If decoding fails partway, every item of this tag is set to BAD, including those
                // already given a value.
                items.forEach(item -> item.setValue(new DataValue(StatusCode.BAD)));
            } finally {
                // The buffer is released whether decoding succeeded or not.
                ReferenceCountUtil.release(buffer);
            }
        } else {
            items.forEach(item -> {
                item.setValue(new DataValue(StatusCode.BAD));
            });

            logger.debugf(
                "Error reading '%s': %s",
                tag.getAddress(),
                ex.getMessage(),
                ex
            );
        }
    }

    private List<Variant> readValues(ByteBuf buffer, int elementCount, LogixTag tag) {
        List<Variant> variants = Lists.newArrayListWithCapacity(elementCount);

        // The reply starts with a 16-bit type code that applies to every element that follows.
        int tagType = buffer.readShort();

        if (tagType == 0x02A0) {
            // structured elements are read as strings: a 4-byte length followed by
            // the character data, padded to the template's structure size

            LogixStructuredTag structuredTag = (LogixStructuredTag) tag;
            // The cast assumes that any tag returning this type code is a structured tag.
            TemplateInstance template = structuredTag.getTemplate();

            int structureSize = template.getAttributes().getStructureSize();
            // The handle is read to move past it and is used only for logging.
            int handle = buffer.readShort();

            logger.tracef("Reading String[%s], handle=%s", elementCount, handle);

            for (int i = 0; i < elementCount; i++) {
                Variant readString = readString(buffer, structureSize);
                variants.add(readString);
            }
        } else {
            // everything else is atomic

            for (int i = 0; i < elementCount; i++) {
                Variant readAtomic = readAtomic(buffer, tagType);
                variants.add(readAtomic);
            }
        }

        return variants;
    }

    /**
     * Each type code selects a width and signedness, and codes that share a width share a reader.
     * An unknown code reads no bytes and yields a null value.
     */
    private Variant readAtomic(ByteBuf buffer, int tagType) {
        switch (tagType) {
            /// signed
            case 0xC1:
                return new Variant(buffer.readByte() != 0);
            case 0xC2:
            case 0xD1:
                return new Variant(buffer.readByte());
            case 0xC3:
            case 0xD2:
                return new Variant(buffer.readShort());
            case 0xC4:
            case 0xD3:
            case 0xD6:
                return new Variant(buffer.readInt());
            case 0xC5:
            case 0xD4:
            case 0xD7:
            case 0xDF:
                return new Variant(buffer.readLong());
            /// unsigned
            case 0xC6:
                return new Variant(Unsigned.ubyte(buffer.readByte()));
            case 0xC7:
                return new Variant(Unsigned.ushort(buffer.readUnsignedShort()));
            case 0xC8:
                return new Variant(Unsigned.uint(buffer.readUnsignedInt()));
            case 0xC9:
                return new Variant(Unsigned.ulong(buffer.readLong()));
            /// floating point
            case 0xCA:
                return new Variant(buffer.readFloat());
            case 0xCB:
                return new Variant(buffer.readDouble());
            /// wall-time
            case 0xC0:
                // The 64-bit value is a count of microseconds since the Unix epoch. The next case
                // counts nanoseconds instead.
                return new Variant(new DateTime(Instant.EPOCH.plus(buffer.readLong(), ChronoUnit.MICROS)));
            case 0xCC:
                return new Variant(new DateTime(Instant.EPOCH.plus(buffer.readLong(), ChronoUnit.NANOS)));

        }

        logger.warnf("Unknown tag type: %s", tagType);

        return Variant.NULL_VALUE;
    }

    /**
     * Each element fills structureSize bytes: a 4-byte length, then a fixed data area of
     * structureSize - 4 bytes. With structureSize 88 and a reported length of 5, it reads 5 bytes
     * and skips 79, leaving the buffer at the next element. The length is clamped to the data area
     * and to the readable bytes. The bytes are decoded with the platform default charset.
     */
    private Variant readString(ByteBuf buffer, int structureSize) {
        try {
            int maxLength = structureSize - 4;
            int reportedLength = (int) buffer.readUnsignedInt();
            int actualLength = Math.min(reportedLength, maxLength);

            actualLength = Math.min(actualLength, buffer.readableBytes());

            byte[] data = new byte[actualLength];
            buffer.readBytes(data);
            buffer.skipBytes(maxLength - actualLength);
            return new Variant(new String(data));
        } catch (Throwable t) {
            logger.warn("Error reading string structure.", t);
            return Variant.NULL_VALUE;
        }
    }

    /**
     * Flattens the last bracketed group of the address in row-major order, and the first dimension
     * is never used. With dims [4,5,6], Tag[1,2,3] gives 3 + 2*6 + 1*6*5 = 45. With dims [4,5],
     * Tag[2,3] gives 3 + 2*5 = 13. Tag[7] gives 7.
     */
    private int computeIndex(LogixTag tag, LogixItem item) {
        int[] dims = tag.getDimensions();
        String address = item.getAddress();

        int openBracket = address.lastIndexOf('[');
        int closeBracket = address.lastIndexOf(']');
        String[] parts = address.substring(openBracket + 1, closeBracket).split(",");

        if (parts.length == 1) {
            return Integer.parseInt(parts[0]);
        } else if (parts.length == 2) {
            return Integer.parseInt(parts[1]) + (Integer.parseInt(parts[0]) * dims[1]);
        } else {
            // Any group with three or more parts uses only the first three parts.
            return Integer.parseInt(parts[2]) +
                (Integer.parseInt(parts[1]) * dims[2]) +
                (Integer.parseInt(parts[0]) * dims[2] * dims[1]);
        }
    }

    @Override
    protected long getRateNanos() {
        return rateNanos;
    }

    @Override
    protected boolean isScheduled() {
        // A rate of zero or less makes this an ad hoc request that runs once.
        return rateNanos > 0;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        // Timings are published to the owning driver's diagnostics bus.
        return driver.getDiagnosticsBus();
    }

}
