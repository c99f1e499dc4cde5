// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): Read-Modify-Write Tag (0x4E).
package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.services.CipService;

import io.netty.buffer.ByteBuf;

/**
 * Changes bits of a tag in the controller: the new value is {@code (value | orMask) & andMask}, with both masks
 * {@link MaskSize} bytes wide.
 */
public class ReadModifyWriteTagService implements CipService<Void> {

    public static final int SERVICE_CODE = 0x4E;

    private final EPath.PaddedEPath requestPath;
    private final MaskSize maskSize;
    private final long orMask;
    private final long andMask;

    public ReadModifyWriteTagService(EPath.PaddedEPath requestPath, MaskSize maskSize, long orMask, long andMask) {
        this.requestPath = requestPath;
        this.maskSize = maskSize;
        this.orMask = orMask;
        this.andMask = andMask;
    }

    @Override
    public void encodeRequest(ByteBuf buffer) {
        LogixServices.encode(SERVICE_CODE, requestPath, b -> {
            b.writeShortLE(maskSize.getSize());
            writeMask(b, orMask);
            writeMask(b, andMask);
        }, buffer);
    }

    private void writeMask(ByteBuf buffer, long mask) {
        for (int i = 0; i < maskSize.getSize(); i++) {
            buffer.writeByte((int) (mask >>> (8 * i)) & 0xFF);
        }
    }

    @Override
    public Void decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException {
        LogixServices.decode(buffer).data.release();
        return null;
    }

    public enum MaskSize {
        ONE_BYTE(1),
        TWO_BYTE(2),
        FOUR_BYTE(4),
        EIGHT_BYTE(8);

        private final int size;

        MaskSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return size;
        }
    }

}
