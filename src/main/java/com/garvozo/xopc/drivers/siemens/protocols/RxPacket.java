/*
 * Tracks a received byte array as layers remove headers from the front and footers from the back,
 * narrowing a start/end window around the payload. Each markHeader or markFooter records where
 * that layer's part begins, keyed by layer identity. Later calls use those offsets to return views
 * of a layer's header, body or footer. All views are the same ByteBuffer, and each call overwrites
 * its position and limit.
 */
package com.garvozo.xopc.drivers.siemens.protocols;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

public class RxPacket {

    final Map<ProtocolLayer, Integer> headerPositions = new IdentityHashMap<>();
    final Map<ProtocolLayer, Integer> footerPositions = new IdentityHashMap<>();

    final ByteBuffer buffer;

    int start = 0;
    int end = 0;

    public RxPacket(byte[] data) {
        this.buffer = ByteBuffer.wrap(data);
        end = data.length;
    }

    /**
     * Records the current start as this layer's header offset, then moves start past the header.
     * For example, on a fresh 20-byte packet a layer with a 4-byte header is recorded at 0, start
     * becomes 4 and dataLength becomes 16. The limit is left as it was.
     */
    public ByteBuffer markHeader(ProtocolLayer layer) {
        int headerLength = layer.headerLength();

        buffer.position(start);
        headerPositions.put(layer, start);
        start += headerLength;

        return buffer;
    }

    /**
     * Moves end back first, so the recorded offset is the footer's first byte. A 2-byte footer on
     * a 20-byte packet is recorded at 18.
     */
    public ByteBuffer markFooter(ProtocolLayer layer) {
        int footerLength = layer.footerLength();

        end -= footerLength;
        footerPositions.put(layer, end);
        buffer.position(end);

        return buffer;
    }

    public int dataLength() {
        return end - start;
    }

    /**
     * Resets position and limit to cover the whole array, undoing any earlier view.
     */
    public ByteBuffer getBuffer() {
        buffer.position(0);
        buffer.limit(buffer.capacity());

        return buffer;
    }

    public ByteBuffer dataBuffer() {
        buffer.position(start);
        buffer.limit(start + dataLength());

        return buffer;
    }

    public ByteBuffer headerBufferForLayer(ProtocolLayer layer) {
        buffer.position(headerPositions.get(layer));
        buffer.limit(buffer.position() + layer.headerLength());

        return buffer;
    }

    /**
     * The view runs from just after this layer's header to its footer, so the layer must have been
     * passed to both markHeader and markFooter. Otherwise a map lookup yields null and unboxing it
     * throws.
     */
    public ByteBuffer bodyBufferForLayer(ProtocolLayer layer) {
        buffer.position(headerPositions.get(layer) + layer.headerLength());
        buffer.limit(footerPositions.get(layer));

        return buffer;
    }

    public ByteBuffer footerBufferForLayer(ProtocolLayer layer) {
        buffer.position(footerPositions.get(layer));
        buffer.limit(buffer.position() + layer.footerLength());

        return buffer;
    }
}
