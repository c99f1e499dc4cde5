/*
 * Reads a group of Logix structured tags in one multiple-service CIP packet and turns each reply
 * into OPC UA values for the items subscribed beneath those tags. The packet pairs one fragmented
 * tag read with one reply handler per structured tag. executeRequest borrows a pooled connection,
 * sends the packet, and then returns the connection or drops it depending on the outcome. Each
 * handler parses its reply header and walks the tag tree recursively, reading structure fields at
 * template member offsets and array elements in sequence, then pushes the values to matching
 * items. A privilege-violation reply removes that tag, rebuilds the packet and hands its items to
 * newly optimized requests, and this request cancels itself once no tags remain.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.services.MultipleServicePacketService;
import com.digitalpetri.enip.logix.services.ReadTagFragmentedService;
import com.digitalpetri.enip.logix.structs.TemplateAttributes;
import com.digitalpetri.enip.logix.structs.TemplateInstance;
import com.digitalpetri.enip.logix.structs.TemplateMember;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Ints;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.LogixDriverHook;
import com.garvozo.xopc.drivers.logix.LogixSubscriptionModel;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseState;
import com.garvozo.xopc.drivers.logix.cip.CipConnectionPool;
import com.garvozo.xopc.drivers.logix.tags.LogixAtomicTag;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.jspecify.annotations.Nullable;

/**
 * Whether the request is scheduled depends on rateNanos. The tag map passed in is kept by
 * reference, not copied, and this class removes entries from it.
 */
public class ReadStructuredTagsRequest extends AbstractRequest {

    /**
     * Holds every item under every structured tag, keyed by address. Decoded values reach only the
     * addresses found here, and getTag prefers the tag held by the matching item.
     */
    private final ConcurrentMap<String, LogixItem> logixItems = Maps.newConcurrentMap();
    /**
     * Caches browse lookups for addresses that have no item. An empty Optional is cached too, so a
     * missing address is looked up only once.
     */
    private final ConcurrentMap<String, Optional<LogixTag>> tags = Maps.newConcurrentMap();
    private final LoggerEx logger;

    /**
     * The response callback may rebuild this after a tag is dropped, and the next send reads it,
     * so the field is volatile and not final.
     */
    private volatile MultipleServicePacketService service;

    private final LogixDriver driver;
    private final CipClient client;
    private final CipConnectionPool connectionPool;
    private final LogixBrowseState browseState;
    /**
     * Maps each structured tag to the items subscribed beneath it. handleResponse shrinks this map
     * on privilege violations.
     */
    private final Map<LogixTag, List<LogixItem>> structuredTags;
    /**
     * Sampling period in nanoseconds. A value of zero or less means isScheduled reports false.
     */
    private final long rateNanos;

    public ReadStructuredTagsRequest(
        LogixDriver driver,
        LogixBrowseState browseState,
        Map<LogixTag, List<LogixItem>> structuredTags,
        long rateNanos
    ) {
        this.driver = driver;
        this.browseState = browseState;
        this.structuredTags = structuredTags;
        this.rateNanos = rateNanos;

        client = driver.getClient();
        connectionPool = driver.getConnectionPool();

        // Every log line carries the device name as MDC context, and the logger name ends with
        // this class's simple name.
        logger = LoggerEx.newBuilder()
            .mdcContext(new Object[] {"device-name", driver.getDriverContext().getDeviceName()})
            .build(String.format("drivers.LogixDriver.Requests.%s", getClass().getSimpleName()));

        // This index must be filled before any reply can arrive, because handleResponse finds
        // items only through it.
        structuredTags.forEach((tag, items) -> {
            items.forEach(item -> logixItems.put(item.getAddress(), item));
        });

        service = buildMultipleServicePacketService();
    }

    /**
     * Builds one fragmented read per structured tag and a consumer in the same loop iteration, so
     * index N of both lists refers to the same tag. Each consumer closes over its own tag and
     * items. With tags A and B, consumer 0 calls handleResponse with A and A's items, and consumer
     * 1 does the same with B. An empty map gives empty lists.
     */
    private MultipleServicePacketService buildMultipleServicePacketService() {
        var services = Lists.<CipService<?>>newArrayListWithCapacity(structuredTags.size());

        var consumers = Lists.<BiConsumer<?, Throwable>>newArrayListWithCapacity(structuredTags.size());

        structuredTags.forEach((tag, items) -> {
            services.add(new ReadTagFragmentedService(tag.getTagPath()));

            consumers.add((BiConsumer<ByteBuf, Throwable>) (buffer, ex) -> handleResponse(buffer, ex, tag, items));
        });

        return new MultipleServicePacketService(services, consumers);
    }

    @Override
    protected void executeRequest(AsyncRequest.AsyncExecutionContext context) {
        // Without a license nothing is sent, and every item gets Bad_LicenseExpired through the
        // normal failure path.
        if (!LogixDriverHook.isLicensed()) {
            onSendFailure(context, new UaException(StatusCodes.Bad_LicenseExpired, "trial expired"));
        } else {
            // Acquisition is asynchronous. A null connection means it failed, and ex holds the
            // cause.
            connectionPool.acquire().whenComplete((connection, ex) -> {
                if (connection != null) {
                    invokeRequest(context, connection);
                } else {
                    onSendFailure(context, ex);
                }
            });
        }
    }

    /**
     * Sends the current packet on the connection's originator-to-target ID. A failed send removes
     * the connection from the pool instead of returning it, while a success releases it for reuse.
     * In both cases the handler method marks the request executed.
     */
    private void invokeRequest(AsyncRequest.AsyncExecutionContext context, CipConnectionPool.CipConnection connection) {
        int connectionId = connection.getO2tConnectionId();
        client.invokeConnected(connectionId, service).whenComplete((buffer, ex) -> {
            if (ex != null) {
                onSendFailure(context, ex);
                connectionPool.remove(connection);
            } else {
                onSendSuccess(context);
                connectionPool.release(connection);
            }
        });
    }

    /**
     * Only marks the request done. Item values on success come from the per-tag consumers, not
     * from here.
     */
    private void onSendSuccess(AsyncRequest.AsyncExecutionContext context) {
        requestExecuted(context);
    }

    /**
     * Handles a whole-packet failure. Every item of every tag gets the same status, taken from the
     * exception when it carries one and BAD otherwise.
     */
    private void onSendFailure(AsyncRequest.AsyncExecutionContext context, Throwable ex) {
        try {
            logger.debugf("Error reading %s structured tags: %s", structuredTags.size(), ex.getMessage(), ex);

            StatusCode statusCode = UaException.extractStatusCode(ex)
                .orElse(StatusCode.BAD);

            structuredTags.values().forEach(items -> {
                items.forEach(item -> item.setValue(new DataValue((statusCode))));
            });
        } catch (Throwable t) {
            logger.error("Uncaught Throwable handling exception.", t);
        } finally {
            requestExecuted(context);
        }
    }

    /**
     * Consumer for one tag's reply. A non-null buffer holds a reply header followed by the
     * structure's bytes. A null buffer means this service failed, and ex is examined instead. This
     * method releases the buffer when it is done.
     */
    private void handleResponse(ByteBuf buffer, Throwable ex, LogixTag tag, List<? extends LogixItem> items) {
        if (buffer != null) {
            try {
                var structuredTag = (LogixStructuredTag) tag;

                // The header is one reply-service byte, one version byte, then a 2-byte template
                // handle. The asserts check these only when JVM assertions are enabled, but the
                // reads always advance the buffer, so structure data starts 4 bytes in.
                int replyService = buffer.readUnsignedByte();
                assert replyService == 0xA0;

                int replyVersion = buffer.readUnsignedByte();
                assert replyVersion == 0x02;

                int structureHandle = buffer.readShort();
                assert structureHandle == structuredTag.getTemplate().getAttributes().getHandle();

                var values = Maps.<String, DataValue>newHashMap();

                // Decoding fills a local map first, and items are touched only after the whole
                // structure has parsed. A decode error therefore goes straight to the catch block
                // below without updating any item from this reply.
                readTag(structuredTag, buffer, values);

                // Decoded values whose address has no subscribed item are dropped.
                values.forEach((address, value) -> {
                    LogixItem item = logixItems.get(address);

                    if (item != null) {
                        logger.tracef("%s = %s", item.getAddress(), value.getValue().getValue());

                        item.setValue(value);
                    }
                });
            } catch (Throwable t) {
                logger.errorf("Uncaught Throwable: %s", t.getMessage(), t);

                // Any decode failure marks all of this tag's items BAD, not just the member being
                // read.
                items.forEach(item -> item.setValue(new DataValue(StatusCode.BAD)));
            } finally {
                // Runs on every path, including decode failures.
                ReferenceCountUtil.release(buffer);
            }
        } else {
            // -1 stands for an exception with no CIP general status, so it falls through to the
            // generic BAD branch.
            int status = CipResponseException.extract(ex)
                .map(CipResponseException::getGeneralStatus)
                .orElse(-1);

            if (status == 0x0F) {
                // Privilege violation
                logger.debugf("Privilege violation reading struct '%s'; re-optimizing.", tag.getAddress());

                // Records the address in the browse state's privilege-violation set, which is then
                // passed to the optimizer below.
                Set<String> privilegeViolations = browseState.attr(LogixBrowseState.PRIVILEGE_VIOLATIONS).get();
                privilegeViolations.add(tag.getAddress());

                // Removing the tag and rebuilding the packet means later sends no longer include
                // it.
                List<LogixItem> removedItems = structuredTags.remove(tag);

                service = buildMultipleServicePacketService();

                // Regroups the tag's items into new requests at this request's rate. They are
                // added to the schedule and offered to the executor only when a subscription model
                // exists.
                var optimizer = new ReadOptimizer(driver, connectionPool.getConnectionSize());

                List<AbstractRequest> optimized = optimizer.optimize(removedItems, browseState, getRateNanos());

                @Nullable LogixSubscriptionModel subscriptionModel = driver.getSubscriptionModel();

                if (subscriptionModel != null) {
                    subscriptionModel.addToSchedule(optimized);

                    optimized.forEach(r -> driver.getRequestExecutor().offer(r));
                }

                // With no tags left, the request cancels itself and removes itself from the
                // schedule.
                if (structuredTags.isEmpty()) {
                    logger.debug("ReadStructuredTagsRequest empty; cancelling.");

                    setCanceled(true);

                    if (subscriptionModel != null) {
                        subscriptionModel.removeFromSchedule(Lists.<AbstractRequest>newArrayList(this));
                    }
                }
            } else {
                // Any other error marks only this tag's items BAD. The other tags in the packet
                // keep their own results.
                items.forEach(item -> item.setValue(new DataValue(StatusCode.BAD)));

                logger.debugf("Error reading '%s': %s", tag.getAddress(), ex.getMessage(), ex);
            }
        }
    }

    /**
     * Dispatches on tag kind. An array, atomic or structured, is read as its children in order,
     * each starting at the buffer's current position, so the elements must be laid out back to
     * back. A child whose tag cannot be resolved is skipped and reads no bytes. A scalar atomic is
     * read without a template member, and a scalar structure is read through its template.
     */
    private void readTag(LogixTag tag, ByteBuf buffer, Map<String, DataValue> values) {
        if (tag instanceof LogixAtomicTag) {
            LogixAtomicTag atomicTag = (LogixAtomicTag) tag;

            if (atomicTag.getDimensions().length > 0) {
                atomicTag.getChildren().stream()
                    .map(this::getTag)
                    .filter(Objects::nonNull)
                    .forEach(childTag -> readTag(childTag, buffer, values));
            } else {
                readAtomicTag(atomicTag, null, buffer, values);
            }
        } else {
            LogixStructuredTag structuredTag = (LogixStructuredTag) tag;

            if (structuredTag.getDimensions().length > 0) {
                structuredTag.getChildren().stream()
                    .map(this::getTag)
                    .filter(Objects::nonNull)
                    .forEach(childTag -> readTag(childTag, buffer, values));
            } else {
                readStructuredTag(structuredTag, buffer, values);
            }
        }
    }

    /**
     * Same dispatch as readTag, except a scalar atomic keeps its template member so a bit field
     * can find its bit index. Array members are handed to readTag, starting at the member's
     * offset.
     */
    private void readMemberTag(LogixTag tag, TemplateMember member, ByteBuf buffer, Map<String, DataValue> values) {
        if (tag instanceof LogixAtomicTag) {
            LogixAtomicTag atomicTag = (LogixAtomicTag) tag;

            if (atomicTag.getDimensions().length > 0) {
                atomicTag.getChildren().stream()
                    .map(this::getTag)
                    .filter(Objects::nonNull)
                    .forEach(childTag -> readTag(childTag, buffer, values));
            } else {
                readAtomicTag(atomicTag, member, buffer, values);
            }
        } else {
            LogixStructuredTag structuredTag = (LogixStructuredTag) tag;

            if (structuredTag.getDimensions().length > 0) {
                structuredTag.getChildren().stream()
                    .map(this::getTag)
                    .filter(Objects::nonNull)
                    .forEach(childTag -> readTag(childTag, buffer, values));
            } else {
                readStructuredTag(structuredTag, buffer, values);
            }
        }
    }

    /**
     * Decodes one value by the low byte of the tag type and stores it under the tag's address.
     * Each case advances the buffer by the width of its value. An unlisted type logs a warning,
     * reads nothing and stores nothing.
     */
    private void readAtomicTag(
        LogixAtomicTag atomicTag,
        @Nullable TemplateMember member,
        ByteBuf buffer,
        Map<String, DataValue> values
    ) {
        int tagType = atomicTag.getTagType();

        switch (tagType & 0xFF) {
            case 193: {
                // With a member, the bit index is the member's info word: bits 0b0000_0100 with
                // index 2 gives (4 >> 2) & 1 = 1, which is true. Without a member the byte is
                // consumed and no value is stored.
                int bits = buffer.readByte();

                if (member != null) {
                    int index = member.getInfoWord();

                    boolean value = ((bits >> index) & 1) == 1;

                    values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));
                }

                break;
            }
            case 194: {
                byte value = buffer.readByte();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }

            case 195: {
                short value = buffer.readShort();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 196: {
                int value = buffer.readInt();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 197: {
                long value = buffer.readLong();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 198: {
                byte value = (byte) buffer.readUnsignedByte();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(Unsigned.ubyte(value))));

                break;
            }
            case 199: {
                int value = buffer.readUnsignedShort();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(Unsigned.ushort(value))));

                break;
            }
            case 200: {
                long value = buffer.readUnsignedInt();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(Unsigned.uint(value))));

                break;
            }
            case 201: {
                long value = buffer.readLong();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(Unsigned.ulong(value))));

                break;
            }
            case 203: {
                double value = buffer.readDouble();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 202: {
                float value = buffer.readFloat();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 204: {
                // The 64-bit count is taken as nanoseconds after the Unix epoch, so 1_000_000
                // gives one millisecond after it.
                var value = new DateTime(Instant.EPOCH.plus(buffer.readLong(), ChronoUnit.NANOS));

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 214: {
                int value = buffer.readInt();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 210: {
                short value = buffer.readShort();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 211: {
                int value = buffer.readInt();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 212: {
                long value = buffer.readLong();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 215: {
                long value = buffer.readLong();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 223: {
                long value = buffer.readLong();

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            case 192: {
                // Like the nanosecond case above, but the count is in microseconds.
                var value = new DateTime(Instant.EPOCH.plus(buffer.readLong(), ChronoUnit.MICROS));

                values.put(atomicTag.getAddress(), new DataValue(new Variant(value)));

                break;
            }
            default: {
                logger.warnf("Unhandled tag type: %s", tagType);
            }
        }
    }

    /**
     * Cuts the structure's bytes as a slice of the template's structure size. This advances the
     * outer buffer by exactly that size whatever members are read, so the next array element
     * starts right after. The mark at the slice start lets the string case rewind.
     */
    private void readStructuredTag(LogixStructuredTag structuredTag, ByteBuf buffer, Map<String, DataValue> values) {
        TemplateInstance template = structuredTag.getTemplate();
        TemplateAttributes attributes = template.getAttributes();

        ByteBuf templateBuffer = buffer.readSlice(attributes.getStructureSize())
            .markReaderIndex();

        Iterator<String> addressIterator = structuredTag.getChildren().iterator();
        Iterator<TemplateMember> memberIterator = template.getMembers().iterator();

        // Child addresses and template members are paired by position, so children must be listed
        // in the template's member order. The loop stops at the shorter list. Each member is read
        // at its own offset within the slice, which skips any padding between members.
        while (addressIterator.hasNext() && memberIterator.hasNext()) {
            String childAddress = addressIterator.next();
            TemplateMember member = memberIterator.next();

            LogixTag childTag = getTag(childAddress);
            // An unresolved child is skipped. Later members stay aligned because each one seeks to
            // its own offset.
            if (childTag != null) {
                readMemberTag(childTag, member, templateBuffer.readerIndex(member.getOffset()), values);
            }
        }

        // A string-like structure also gets one string value under its own address. This is
        // decoded from the slice start after its members have been stored.
        if (isStringLikeTag(structuredTag)) {
            templateBuffer.resetReaderIndex();

            readStringLikeTag(structuredTag, templateBuffer, values);
        }
    }

    /**
     * Matching uses member names only, compared case-sensitively, whatever the members' types.
     */
    private boolean isStringLikeTag(LogixStructuredTag structuredTag) {
        // A structure made of exactly a LEN member followed by a DATA member is read as a string.

        TemplateInstance template = structuredTag.getTemplate();

        return template.getMembers().size() == 2
            && template.getMembers().get(0).getName().equals("LEN")
            && template.getMembers().get(1).getName().equals("DATA");
    }

    /**
     * Reads a 4-byte unsigned length from the slice start, then that many bytes as UTF-8. The
     * length is capped at the bytes left after the length field: in an 88-byte slice, 84 remain,
     * so a declared 200 reads only 84. saturatedCast keeps the long result within int range.
     */
    private void readStringLikeTag(LogixStructuredTag stringTag, ByteBuf buffer, Map<String, DataValue> values) {
        int length = Ints.saturatedCast(Math.min(buffer.readUnsignedInt(), buffer.readableBytes()));

        byte[] data = new byte[length];
        buffer.readBytes(data);

        values.put(stringTag.getAddress(), new DataValue(new Variant(new String(data, StandardCharsets.UTF_8))));
    }

    /**
     * Resolves an address to a tag, preferring the subscribed item's tag. Other addresses go to
     * the browse state once, and the result, present or not, is cached in tags. Returns null when
     * the browse state has no tag for the address.
     */
    private @Nullable LogixTag getTag(String address) {
        if (logixItems.containsKey(address)) {
            return logixItems.get(address).getTag();
        } else {
            return tags.computeIfAbsent(address, browseState::tag).orElse(null);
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
