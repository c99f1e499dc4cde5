// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): Write Tag Fragmented (0x53).
package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;

import io.netty.buffer.ByteBuf;

/**
 * Writes one fragment of a value: the type, the total element count, the fragment's byte offset and its bytes.
 * Completes with a (non-null, empty) buffer when the controller accepted the fragment.
 */
public class WriteTagFragmentedService implements CipService<ByteBuf> {

    public static final int SERVICE_CODE = 0x53;

    private final EPath.PaddedEPath requestPath;
    private final boolean structured;
    private final int tagType;
    private final int elementCount;
    private final int offset;
    private final ByteBuf data;

    public WriteTagFragmentedService(
        EPath.PaddedEPath requestPath,
        boolean structured,
        int tagType,
        int elementCount,
        int offset,
        ByteBuf data
    ) {

        this.requestPath = requestPath;
        this.structured = structured;
        this.tagType = tagType;
        this.elementCount = elementCount;
        this.offset = offset;
        this.data = data;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        LogixServices.encode(SERVICE_CODE, requestPath, b -> {
            LogixServices.writeType(b, structured, tagType);
            b.writeShortLE(elementCount);
            b.writeIntLE(offset);
            b.writeBytes(data, data.readerIndex(), data.readableBytes());
        }, buffer);
    }

    @Override
    public ByteBuf decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException {
        return LogixServices.decode(buffer).data;
    }

}
