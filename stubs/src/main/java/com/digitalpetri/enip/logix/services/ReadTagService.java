// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): Read Tag (0x4C).
package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;

import io.netty.buffer.ByteBuf;

/**
 * Reads one element of a tag. The reply buffer holds the type (a UINT type code, or {@code 0xA0 0x02} and the
 * structure handle) followed by the value.
 */
public class ReadTagService implements CipService<ByteBuf> {

    public static final int SERVICE_CODE = 0x4C;

    private final EPath.PaddedEPath requestPath;

    public ReadTagService(EPath.PaddedEPath requestPath) {
        this.requestPath = requestPath;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        LogixServices.encode(SERVICE_CODE, requestPath, b -> b.writeShortLE(1), buffer);
    }

    @Override
    public ByteBuf decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException {
        LogixServices.Reply reply = LogixServices.decode(buffer);

        if (reply.isPartial()) {
            reply.data.release();
            throw new CipResponseException(reply.status, new int[0]);
        }

        return reply.data;
    }

}
