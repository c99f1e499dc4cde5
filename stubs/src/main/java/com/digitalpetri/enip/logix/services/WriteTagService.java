// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): Write Tag (0x4D).
package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;

import io.netty.buffer.ByteBuf;

/**
 * Writes one element of a tag: the type ({@code 0xA0 0x02} and the handle when {@code structured}, else the atomic
 * type code), an element count of 1 and the value's bytes.
 */
public class WriteTagService implements CipService<Void> {

    public static final int SERVICE_CODE = 0x4D;

    private final EPath.PaddedEPath requestPath;
    private final boolean structured;
    private final int tagType;
    private final ByteBuf data;

    public WriteTagService(EPath.PaddedEPath requestPath, boolean structured, int tagType, ByteBuf data) {
        this.requestPath = requestPath;
        this.structured = structured;
        this.tagType = tagType;
        this.data = data;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        LogixServices.encode(SERVICE_CODE, requestPath, b -> {
            LogixServices.writeType(b, structured, tagType);
            b.writeShortLE(1);
            b.writeBytes(data, data.readerIndex(), data.readableBytes());
        }, buffer);
    }

    @Override
    public Void decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException {
        LogixServices.decode(buffer).data.release();
        return null;
    }

}
