// Stands in for the digitalpetri ethernet-ip Logix library (not on Maven Central): shared request/reply handling.
package com.digitalpetri.enip.logix.services;

import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.structs.MessageRouterRequest;
import com.digitalpetri.enip.cip.structs.MessageRouterResponse;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.nio.ByteOrder;
import java.util.function.Consumer;

/**
 * Message router framing for the Logix services. All values on the wire are little-endian; buffers handed back to
 * callers are little-endian ordered copies they own (and release).
 */
final class LogixServices {

    /**
     * General status: the reply holds only part of the data; ask again from where it ended.
     */
    static final int STATUS_PARTIAL = 0x06;

    private LogixServices() {}

    static void encode(int serviceCode, EPath.PaddedEPath path, Consumer<ByteBuf> dataEncoder, ByteBuf buffer) {
        MessageRouterRequest.encode(new MessageRouterRequest(serviceCode, path, dataEncoder), buffer);
    }

    /**
     * Decode a reply, throwing for any general status other than success or partial transfer.
     *
     * @return the general status (0x00 or {@link #STATUS_PARTIAL}) and a little-endian copy of the reply data.
     */
    static Reply decode(ByteBuf buffer) throws CipResponseException {
        MessageRouterResponse response = MessageRouterResponse.decode(buffer);

        try {
            int status = response.getGeneralStatus();

            if (status != 0x00 && status != STATUS_PARTIAL) {
                throw new CipResponseException(status, response.getAdditionalStatus());
            }

            ByteBuf data = response.getData();
            ByteBuf copy = littleEndianBuffer();
            if (data != null) {
                copy.writeBytes(data, data.readerIndex(), data.readableBytes());
            }

            return new Reply(status, copy);
        } finally {
            ReferenceCountUtil.release(response.getData());
        }
    }

    @SuppressWarnings("deprecation")
    static ByteBuf littleEndianBuffer() {
        return Unpooled.buffer().order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes the type of a Write Tag request: {@code 0xA0 0x02} and the structure handle, or the atomic type code.
     */
    static void writeType(ByteBuf buffer, boolean structured, int tagType) {
        if (structured) {
            buffer.writeShortLE(0x02A0);
        }
        buffer.writeShortLE(tagType);
    }

    static final class Reply {

        final int status;
        final ByteBuf data;

        Reply(int status, ByteBuf data) {
            this.status = status;
            this.data = data;
        }

        boolean isPartial() {
            return status == STATUS_PARTIAL;
        }

    }

}
