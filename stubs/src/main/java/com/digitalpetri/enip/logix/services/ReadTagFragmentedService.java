// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): Read Tag Fragmented (0x52).
package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;

import io.netty.buffer.ByteBuf;

/**
 * Reads {@code elementCount} elements of a tag in as many requests as the controller needs: each partial reply
 * (status 0x06) is followed by a request at the next byte offset. The result is one buffer holding the type header
 * (2 bytes, or 4 for a structure: {@code 0xA0 0x02} and the handle) and then all the data.
 * <p>
 * The service may be invoked again once a read completes or fails.
 */
public class ReadTagFragmentedService implements CipService<ByteBuf> {

    public static final int SERVICE_CODE = 0x52;

    private final EPath.PaddedEPath requestPath;
    private final int elementCount;

    private ByteBuf result;
    private int offset = 0;

    public ReadTagFragmentedService(EPath.PaddedEPath requestPath) {
        this(requestPath, 1);
    }

    public ReadTagFragmentedService(EPath.PaddedEPath requestPath, int elementCount) {
        this.requestPath = requestPath;
        this.elementCount = elementCount;
    }

    @Override
    public synchronized void encodeRequest(ByteBuf buffer) {
        int requestOffset = offset;

        LogixServices.encode(SERVICE_CODE, requestPath, b -> {
            b.writeShortLE(elementCount);
            b.writeIntLE(requestOffset);
        }, buffer);
    }

    @Override
    public synchronized ByteBuf decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException {
        LogixServices.Reply reply;
        try {
            reply = LogixServices.decode(buffer);
        } catch (CipResponseException e) {
            if (result != null) {
                result.release();
            }
            reset();
            throw e;
        }

        ByteBuf data = reply.data;
        try {
            int headerSize = data.readableBytes() >= 2 && data.getUnsignedShortLE(data.readerIndex()) == 0x02A0 ? 4 : 2;

            if (result == null) {
                result = LogixServices.littleEndianBuffer();
                result.writeBytes(data, data.readerIndex(), Math.min(headerSize, data.readableBytes()));
            }

            data.skipBytes(Math.min(headerSize, data.readableBytes()));
            offset += data.readableBytes();
            result.writeBytes(data);
        } finally {
            data.release();
        }

        if (reply.isPartial()) {
            throw PartialResponseException.INSTANCE;
        }

        ByteBuf complete = result;
        reset();
        return complete;
    }

    private void reset() {
        result = null;
        offset = 0;
    }

}
