/*
 * Encodes a batch of OPC UA write values into Logix tag writes and sends them as one CIP
 * multiple-service packet over a pooled connected session. The constructor builds one
 * WriteTagService per item whose value converts, paired with a callback that records that item's
 * status. executeRequest checks the license, borrows a connection from the pool and sends the
 * packet. Any failure before a reply marks every item with one status. Either path ends in
 * requestExecuted. The static getValue turns a Variant into the little-endian byte layout the tag
 * expects.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.services.MultipleServicePacketService;
import com.digitalpetri.enip.logix.services.WriteTagService;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.LogixDriverHook;
import com.garvozo.xopc.drivers.logix.cip.CipConnectionPool;
import com.garvozo.xopc.drivers.logix.tags.LogixAtomicTag;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;
import com.garvozo.xopc.drivers.logix.util.CipDataType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.jspecify.annotations.NonNull;

public class WriteTagsRequest extends AbstractRequest {

    /**
     * Log lines carry the device name as MDC context, and the logger is named after this class's
     * simple name.
     */
    private final LoggerEx logger;
    /**
     * Built once in the constructor and reused for each execution, so the set of writes is fixed
     * when the request is created.
     */
    private final MultipleServicePacketService service;
    private final LogixDriver driver;
    private final CipClient client;
    private final CipConnectionPool connectionPool;
    /**
     * The same items whose statuses are set by the per-service callbacks, or all at once by
     * onSendFailure.
     */
    private final List<LogixWriteItem> writeItems;

    public WriteTagsRequest(LogixDriver driver, List<LogixWriteItem> writeItems) {
        this.driver = driver;
        this.client = driver.getClient();
        this.connectionPool = driver.getConnectionPool();
        this.writeItems = writeItems;
        this.logger = LoggerEx.newBuilder()
            .mdcContext(new Object[]{"device-name", driver.getDriverContext().getDeviceName()})
            .build(String.format("drivers.LogixDriver.Requests.%s", getClass().getSimpleName()));

        // services and consumers are parallel lists, matched by index. An item whose value fails
        // to convert is added to neither, so the pairs stay aligned.
        List<CipService<?>> services = Lists.newArrayList();
        List<BiConsumer<?, Throwable>> consumers = Lists.newArrayList();

        for (LogixWriteItem item : writeItems) {
            LogixTag tag = item.getTag();
            // Structured tags pass their full type value, while atomic tags use only its low 8
            // bits.
            CipDataType tagType = tag instanceof LogixStructuredTag ?
                CipDataType.structured(tag.getTagType()) : CipDataType.atomic(tag.getTagType() & 0xFF);

            try {
                services.add(
                    new WriteTagService(
                        tag.getTagPath(),
                        tagType.isStructured(),
                        tagType.getCode(),
                        getValue(tag, item.getWriteValue())
                    )
                );

                // The cast fixes the callback's result type as Void, because a write reply carries
                // no data, only success or an exception.
                consumers.add((BiConsumer<Void, Throwable>) (v, ex) ->
                    handleResponse(item, ex));
            } catch (ClassCastException e) {
                logger.warnf("DataType mismatch: %s", item.getWriteValue(), e);
                item.setWriteStatus(new StatusCode(StatusCodes.Bad_TypeMismatch));
            }
        }

        service = new MultipleServicePacketService(services, consumers);
    }

    @Override
    protected void executeRequest(AsyncRequest.AsyncExecutionContext context) {
        // An unlicensed driver fails the whole batch with Bad_LicenseExpired without touching the
        // pool.
        if (!LogixDriverHook.isLicensed()) {
            onSendFailure(context, new UaException(StatusCodes.Bad_LicenseExpired, "trial expired"));
            return;
        }

        // A null connection means acquisition failed, and ex carries the cause that becomes every
        // item's status.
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

        // Per-item results have already gone to handleResponse through the consumers, so this
        // callback only handles the outcome of the packet as a whole.
        client.invokeConnected(connectionId, service).whenComplete((buffer, ex) -> {
            if (ex != null) {
                onSendFailure(context, ex);
                // On error the connection is removed from the pool rather than released, so it is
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

    private void onSendFailure(AsyncRequest.AsyncExecutionContext context, Throwable ex) {
        try {
            logger.debugf("Error writing %s items: %s", writeItems.size(), ex.getMessage(), ex);

            // Uses the UaException status code when the cause carries one, otherwise plain BAD.
            StatusCode statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD);
            writeItems.forEach(item -> item.setWriteStatus(statusCode));
        } catch (Throwable t) {
            logger.error("Uncaught Throwable handling exception.", t);
        } finally {
            // finally makes sure the request is always reported as done, even if logging or
            // setting statuses throws.
            requestExecuted(context);
        }
    }

    private void handleResponse(LogixWriteItem item, Throwable ex) {
        if (ex != null) {
            item.setWriteStatus(StatusCode.BAD);
            logger.debugf("Error writing item %s: %s", item.getAddress(), ex.getMessage(), ex);
        } else {
            item.setWriteStatus(StatusCode.GOOD);
        }
    }

    protected static ByteBuf getValue(LogixTag tag, Variant variant) {
        // CIP data is little-endian, so every multi-byte write below uses that order.
        ByteBuf buffer = Unpooled.buffer()
            .order(ByteOrder.LITTLE_ENDIAN);

        Object value = variant.getValue();

        if (tag instanceof LogixAtomicTag) {
            // If no data type is found for the tag, nothing is written and an empty buffer is
            // returned.
            LogixDriver.getDataType((LogixAtomicTag) tag).ifPresent(dataType -> {
                switch (dataType) {
                    case Boolean -> buffer.writeBoolean((Boolean) TypeUtilities.coerceGeneric(value, Boolean.class));
                    case SByte -> buffer.writeByte((Integer) TypeUtilities.coerceGeneric(value, Integer.class));
                    case Byte -> {
                        // Unsigned types are cast straight to Milo's unsigned classes, so a value
                        // of another type throws ClassCastException, which the constructor
                        // catches. For example, UByte 200 becomes int 200, and writeByte keeps its
                        // low 8 bits, 0xC8.
                        UByte v = (UByte) value;
                        buffer.writeByte((Integer) TypeUtilities.coerceGeneric(v.intValue(), Integer.class));
                    }
                    case Int16 -> buffer.writeShort((Integer) TypeUtilities.coerceGeneric(value, Integer.class));
                    case UInt16 -> {
                        UShort v = (UShort) value;
                        buffer.writeShort((Integer) TypeUtilities.coerceGeneric(v.intValue(), Integer.class));
                    }
                    case Int32 -> buffer.writeInt((Integer) TypeUtilities.coerceGeneric(value, Integer.class));
                    case UInt32 -> {
                        UInteger v = (UInteger) value;
                        buffer.writeInt((Integer) TypeUtilities.coerceGeneric(v.intValue(), Integer.class));
                    }
                    case Int64 -> buffer.writeLong((Long) TypeUtilities.coerceGeneric(value, Long.class));
                    case UInt64 -> {
                        ULong v = (ULong) value;
                        buffer.writeLong((Long) TypeUtilities.coerceGeneric(v.longValue(), Long.class));
                    }
                    case Float -> buffer.writeFloat((Float) TypeUtilities.coerceGeneric(value, Float.class));
                    case Double -> buffer.writeDouble((Double) TypeUtilities.coerceGeneric(value, Double.class));
                    case DateTime -> {
                        DateTime dt = (DateTime) TypeUtilities.coerceGeneric(value, DateTime.class);
                        Instant instant = dt.getJavaInstant();
                        // Nanoseconds since the epoch, for example 1.5 s is 1_500_000_000. Type
                        // 192 then writes 1_500_000 and type 204 writes 1_500_000_000.
                        long ns = TimeUnit.NANOSECONDS.convert(instant.getEpochSecond(), TimeUnit.SECONDS) + instant.getNano();

                        // 192 stores microseconds, 204 stores nanoseconds since the epoch
                        switch (tag.getTagType() & 0xFF) {
                            case 192 -> buffer.writeLong(TimeUnit.MICROSECONDS.convert(ns, TimeUnit.NANOSECONDS));
                            case 204 -> buffer.writeLong(ns);
                        }
                    }
                }
            });
        } else if (tag instanceof LogixStructuredTag) {
            // Structured tags are written as strings: a 4-byte length, then a fixed-size,
            // zero-padded data area.
            String string = (String) TypeUtilities.coerceGeneric(value, String.class);
            // The 4 bytes taken off are the length field, so the encoded value fills the whole
            // structure. For example, a size of 88 gives 84 data bytes.
            int length = ((LogixStructuredTag) tag).getTemplate()
                .getAttributes()
                .getStructureSize() - 4;
            byte[] data = new byte[length];
            byte[] stringData = string.getBytes(StandardCharsets.UTF_8);

            // UTF-8 bytes beyond the data area are cut off. With 84 bytes, "abc" writes length 3
            // and then 84 bytes, of which the first 3 are the text and the rest are zeros.
            System.arraycopy(stringData, 0, data, 0, Math.min(length, stringData.length));

            buffer.writeInt(Math.min(length, stringData.length));
            buffer.writeBytes(data);
        }

        return buffer;
    }

    @Override
    protected long getRateNanos() {
        // This request is a one-shot write, not a periodic poll, so it reports no sampling rate.
        return -1L;
    }

    @Override
    protected boolean isScheduled() {
        return false;
    }

    @Override
    public Request.@NonNull Priority getPriority() {
        // ELEVATED priority for writes.
        return Request.Priority.ELEVATED;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        // Diagnostics are reported on the driver's shared bus rather than one owned by this
        // request.
        return driver.getDiagnosticsBus();
    }

}
