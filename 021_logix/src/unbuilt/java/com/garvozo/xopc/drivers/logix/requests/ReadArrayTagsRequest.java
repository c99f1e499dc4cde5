/*
 * Reads a group of array tags in one multiple-service packet over a pooled connected session and
 * hands each decoded element to the items subscribed to it. The constructor builds one fragmented
 * read per tag, sized by the tag's child count, paired with a consumer that decodes that tag's
 * reply. executeRequest acquires a connection, sends the packet, then releases the connection on
 * success or removes it on failure. Each item's flat element index is parsed from its address once
 * and cached in a concurrent map shared by all response callbacks. Every path, success or failure,
 * ends in requestExecuted.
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
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.LogixDriverHook;
import com.garvozo.xopc.drivers.logix.cip.CipConnectionPool;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class ReadArrayTagsRequest extends AbstractRequest {

    private final LoggerEx logger;
    /**
     * Filled by computeIfAbsent from response callbacks; when index parsing throws, nothing is
     * stored, so the same item is parsed again on the next response.
     */
    private final Map<LogixItem, Integer> indices = Maps.newConcurrentMap();
    private final MultipleServicePacketService service;

    private final LogixDriver driver;
    private final CipClient client;
    private final CipConnectionPool connectionPool;

    private final Map<LogixTag, List<LogixItem>> arrayTags;
    /**
     * Zero or negative means the request is not scheduled.
     */
    private final long rateNanos;

    public ReadArrayTagsRequest(LogixDriver driver, Map<LogixTag, List<LogixItem>> arrayTags, long rateNanos) {
        this.driver = driver;
        this.client = driver.getClient();
        this.connectionPool = driver.getConnectionPool();
        this.arrayTags = arrayTags;
        this.rateNanos = rateNanos;

        logger = LoggerEx.newBuilder()
            .mdcContext(
                "device-name", driver.getDriverContext().getDeviceName()
            )
            .build(String.format("drivers.LogixDriver.Requests.%s", getClass().getSimpleName()));

        // The service and consumer lists are built in the same forEach order, so the packet pairs
        // each reply with the consumer for the tag that produced it.
        List<CipService<?>> services = Lists.newArrayListWithCapacity(arrayTags.size());
        List<BiConsumer<?, Throwable>> consumers = Lists.newArrayListWithCapacity(arrayTags.size());

        arrayTags.forEach((tag, items) -> {
            // Each child of the array tag counts as one element, so the read asks for exactly as
            // many elements as the tag has children.
            services.add(new ReadTagFragmentedService(tag.getTagPath(), tag.getChildren().size()));
            consumers.add((BiConsumer<ByteBuf, Throwable>) (buffer, ex) ->
                handleResponse(buffer, ex, tag, items)
            );
        });

        service = new MultipleServicePacketService(services, consumers);
    }

    @Override
    protected void executeRequest(AsyncRequest.AsyncExecutionContext context) {
        // When the driver is not licensed, nothing is sent and every item is set BAD through the
        // normal failure path.
        if (!LogixDriverHook.isLicensed()) {
            onSendFailure(context, new Exception("trial expired"));
            return;
        }

        // A null connection means acquisition failed, and ex carries the cause.
        connectionPool.acquire().whenComplete((connection, ex) -> {
            if (connection != null) {
                invokeRequest(context, connection);
            } else {
                onSendFailure(context, ex);
            }
        });
    }

    private void invokeRequest(AsyncRequest.AsyncExecutionContext context, CipConnectionPool.CipConnection connection) {
        int connectionId = connection.getO2tConnectionId();

        // Per-tag values reach the items through the consumers built in the constructor; this
        // callback only settles the connection and completes the request.
        client.invokeConnected(connectionId, service).whenComplete((buffer, ex) -> {
            if (ex != null) {
                onSendFailure(context, ex);
                // A connection whose invocation failed is dropped from the pool instead of being
                // released back for reuse.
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
     * Marks every item of every tag BAD; the finally block still completes the request if logging
     * or setValue throws.
     */
    private void onSendFailure(AsyncRequest.AsyncExecutionContext context, Throwable ex) {
        try {
            logger.debugf("Error reading %s array tags: %s", arrayTags.size(), ex.getMessage(), ex);
            arrayTags.values().forEach(items -> {
                items.forEach(item -> item.setValue(new DataValue(StatusCode.BAD)));
            });
        } catch (Throwable t) {
            logger.error("Uncaught Throwable handling exception.", t);
        } finally {
            requestExecuted(context);
        }
    }

    private void handleResponse(ByteBuf buffer, Throwable ex, LogixTag tag, List<? extends LogixItem> items) {
        // A null buffer means this tag's service failed; there is no buffer to release, so the
        // method returns before the try block.
        if (buffer == null) {
            items.forEach(item -> item.setValue(new DataValue(StatusCode.BAD)));
            logger.debugf("Error reading '%s': %s", tag.getAddress(), ex.getMessage(), ex);
            return;
        }

        try {
            int elementCount = tag.getChildren().size();

            logger.tracef("%s elementCount=%s bytes[%s]=%s",
                tag.getAddress(),
                elementCount,
                buffer.readableBytes(),
                ByteBufUtil.hexDump(buffer)
            );

            List<Variant> values = readValues(buffer, elementCount, tag);

            items.forEach(item -> {
                int index;
                try {
                    // An address that cannot be parsed gives -1, which the bounds check below
                    // turns into a BAD value for that item only.
                    index = indices.computeIfAbsent(item, i -> computeIndex(tag, i));
                } catch (RuntimeException e) {
                    index = -1;
                }

                // Indexes outside the decoded element range, including -1, are rejected rather
                // than read from the list.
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
            items.forEach(item -> item.setValue(new DataValue(StatusCode.BAD)));
        } finally {
            // Runs once for every non-null buffer, whether decoding succeeded or threw.
            ReferenceCountUtil.release(buffer);
        }
    }

    private List<Variant> readValues(ByteBuf buffer, int elementCount, LogixTag tag) {
        List<Variant> variants = Lists.newArrayListWithCapacity(elementCount);
        // The reply starts with a 16-bit type code that applies to every element that follows.
        int tagType = buffer.readShort();

        // This code is handled as a structure: the tag is cast to LogixStructuredTag, and each
        // element is read as a string occupying structureSize bytes.
        if (tagType == 0x02a0) {
            TemplateInstance template = ((LogixStructuredTag) tag).getTemplate();
            int structureSize = template.getAttributes().getStructureSize();

            // Read the structure handle; it is only used for tracing.
            int handle = buffer.readShort();
            logger.tracef("Reading String[%s], handle=%s", elementCount, handle);

            for (int i = 0; i < elementCount; i++) {
                variants.add(readString(buffer, structureSize));
            }
        } else {
            // Otherwise every element has the same atomic type, read back to back.
            for (int i = 0; i < elementCount; i++) {
                variants.add(readAtomic(buffer, tagType));
            }
        }

        return variants;
    }

    private Variant readAtomic(ByteBuf buffer, int tagType) {
        // Each code selects the width and signedness of one element; an unknown code consumes no
        // bytes, so every element of that tag becomes NULL_VALUE.
        switch (tagType) {
            case 0xc1:
                return new Variant(buffer.readByte() != 0);
            case 0xc2:
            case 0xd1:
                return new Variant(buffer.readByte());
            case 0xc3:
            case 0xd2:
                return new Variant(buffer.readShort());
            case 0xc4:
            case 0xd3:
                return new Variant(buffer.readInt());
            case 0xc5:
            case 0xd4:
                return new Variant(buffer.readLong());
            case 0xc6:
                // readByte returns a signed value, which Unsigned.ubyte converts to the unsigned
                // range.
                return new Variant(Unsigned.ubyte(buffer.readByte()));
            case 0xc7:
                return new Variant(Unsigned.ushort(buffer.readUnsignedShort()));
            case 0xc8:
                return new Variant(Unsigned.uint(buffer.readUnsignedInt()));
            case 0xc9:
                // The full 64-bit pattern is read as a signed long and reinterpreted as unsigned.
                return new Variant(Unsigned.ulong(buffer.readLong()));
            case 0xca:
                return new Variant(buffer.readFloat());
            case 0xcb:
                return new Variant(buffer.readDouble());
            default:
                logger.warnf("Unknown tag type: %s", tagType);
                return Variant.NULL_VALUE;
        }
    }

    private Variant readString(ByteBuf buffer, int structureSize) {
        try {
            // This is the number of remaining bytes after the 4-byte length field.
            int maxLength = structureSize - 4;

            // Each element is a UDINT length followed by the character data; the structure handle was already read.
            int reportedLength = (int) buffer.readUnsignedInt();
            // The length is capped by the structure size and by the remaining bytes; for example,
            // structureSize 88 gives maxLength 84, and a reported length of 10 reads 10 bytes and
            // then skips 74.
            int actualLength = Math.min(reportedLength, maxLength);
            actualLength = Math.min(actualLength, buffer.readableBytes());

            byte[] data = new byte[actualLength];
            buffer.readBytes(data);
            // Skipping the unused part of the fixed-size slot leaves the buffer at the start of
            // the next element.
            buffer.skipBytes(maxLength - actualLength);

            // Bytes are decoded with the platform default charset.
            return new Variant(new String(data));
        } catch (Throwable t) {
            logger.warn("Error reading string structure.", t);
            return Variant.NULL_VALUE;
        }
    }

    private int computeIndex(LogixTag tag, LogixItem item) {
        int[] dims = tag.getDimensions();
        String addr = item.getAddress();
        int idx0 = addr.lastIndexOf('[');
        int idx1 = addr.lastIndexOf(']');
        // Takes the text between the last '[' and the last ']' and splits it on commas, one part
        // per subscript.
        String[] ss = addr.substring(idx0 + 1, idx1).split(",");

        if (ss.length == 1) {
            return Integer.parseInt(ss[0]);
        } else if (ss.length == 2) {
            // Row-major order: for "T[2,3]" with dimensions {4,5}, the index is 3 + 2*5 = 13.
            return Integer.parseInt(ss[1]) + Integer.parseInt(ss[0]) * dims[1];
        } else {
            // For "T[1,2,3]" with dimensions {4,5,6}, the index is 3 + 2*6 + 1*6*5 = 45.
            return Integer.parseInt(ss[2]) +
                Integer.parseInt(ss[1]) * dims[2] +
                Integer.parseInt(ss[0]) * dims[2] * dims[1];
        }
    }

    @Override
    protected long getRateNanos() {
        return rateNanos;
    }

    @Override
    protected boolean isScheduled() {
        return rateNanos > 0;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return driver.getDiagnosticsBus();
    }

}
