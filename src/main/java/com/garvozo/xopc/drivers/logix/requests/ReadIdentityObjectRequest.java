/*
 * Reads the controller's identity attributes with one unconnected Get Attributes All request and
 * publishes the decoded CipIdentityObject into a shared AtomicReference. readIdentityObject parses
 * the reply buffer field by field in a fixed order and then releases it. executeRequest stores a
 * successful result, keeps the previous value on failure, and cancels the request for two specific
 * general statuses. requestExecuted is called once the read settles, and the rate sets the
 * interval and whether the request is scheduled.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.services.GetAttributesAllService;
import com.google.common.primitives.Ints;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.util.CipIdentityObject;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadIdentityObjectRequest extends AbstractRequest {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final LogixDriver driver;
    private final CipClient client;
    private final Duration rate;
    /**
     * Shared with the creator; holds the latest successfully read identity and is written only on
     * success, so a failed read leaves the old value in place.
     */
    private final AtomicReference<CipIdentityObject> identityRef;

    public ReadIdentityObjectRequest(
        LogixDriver driver,
        CipClient client,
        Duration rate,
        AtomicReference<CipIdentityObject> identityRef
    ) {
        this.driver = driver;
        this.client = client;
        this.rate = rate;
        this.identityRef = identityRef;
    }

    @Override
    protected void executeRequest(AsyncRequest.AsyncExecutionContext context) {
        var cf = readIdentityObject();

        cf.whenComplete((identity, ex) -> {
            try {
                if (identity != null) {
                    logger.debug("IdentityObject: {}", identity);
                    identityRef.set(identity);
                } else {
                    logger.debug("Error reading CIP IdentityObject: {}", ex.getMessage(), ex);

                    // extract yields a CipResponseException found in ex, if any; general status
                    // 0x08 or 0x16 marks this request canceled, while every other error is only
                    // logged.
                    CipResponseException.extract(ex).ifPresent(rex -> {
                        int status = rex.getGeneralStatus();
                        if (status == 0x08 || status == 0x16) {
                            setCanceled(true);
                        }
                    });
                }
            } finally {
                // In finally so completion is reported even if logging or cancellation throws.
                requestExecuted(context);
            }
        });
    }

    private CompletableFuture<CipIdentityObject> readIdentityObject() {
        CompletableFuture<CipIdentityObject> future = new CompletableFuture<>();

        var requestPath = new EPath.PaddedEPath(
            new LogicalSegment.ClassId(0x01),
            new LogicalSegment.InstanceId(0x01)
        );

        GetAttributesAllService getAll = new GetAttributesAllService(requestPath);

        client.invokeUnconnected(getAll).whenComplete((buffer, ex) -> {
            if (buffer != null) {
                try {
                    // Fields are consumed in the reply's fixed order: three 16-bit values, two
                    // revision bytes, a 16-bit status, a 32-bit serial, then a length-prefixed
                    // name; a wrong width here shifts every later field.
                    int vendorId = buffer.readUnsignedShort();
                    int deviceType = buffer.readUnsignedShort();
                    int productCode = buffer.readUnsignedShort();
                    int majorRevision = buffer.readUnsignedByte();
                    int minorRevision = buffer.readUnsignedByte();
                    int status = buffer.readShort();
                    long serialNumber = buffer.readUnsignedInt();
                    String productName = readShortString(buffer);

                    // The trailing state byte is optional: a reply that ends right after the name
                    // leaves state at 0.
                    int state = 0;
                    if (buffer.readableBytes() >= 1) {
                        state = buffer.readUnsignedByte();
                    }

                    CipIdentityObject identityObject = new CipIdentityObject(
                        vendorId,
                        deviceType,
                        productCode,
                        majorRevision,
                        minorRevision,
                        status,
                        serialNumber,
                        productName,
                        state
                    );

                    future.complete(identityObject);
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                } finally {
                    // Released in finally so the buffer is freed after both a successful parse and
                    // a parse failure.
                    ReferenceCountUtil.safeRelease(buffer);
                }
            } else {
                future.completeExceptionally(ex);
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
        // A rate of zero or less leaves the request unscheduled.
        return getRateNanos() > 0;
    }

    @Override
    protected SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return driver.getDiagnosticsBus();
    }

    /**
     * Reads a one-byte length prefix, then that many ASCII bytes, clamped to what remains: a
     * prefix of 32 with only 20 bytes readable yields a 20-character string instead of throwing.
     */
    private static String readShortString(ByteBuf buffer) {
        int length = Ints.saturatedCast(Math.min(buffer.readUnsignedByte(), buffer.readableBytes()));
        byte[] data = new byte[length];
        buffer.readBytes(data);
        return new String(data, StandardCharsets.US_ASCII);
    }

}
