/*
 * Holds received bytes and lets protocol layers peel them from the outside in. Each markHeader
 * moves the start index past a layer's header, each markFooter pulls the end index before its
 * footer, and both record where that layer's part begins. Later calls return independent views of
 * the header, body or footer of a marked layer, or of the data still between start and end.
 */
package com.garvozo.xopc.drivers.modbus2.protocols;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

public class RxPacket {

    /**
     * Identity maps key each layer by reference, so two layer instances that compare equal still
     * keep separate positions.
     */
    final Map<ProtocolLayer, Integer> headerPositions = new IdentityHashMap<>();
    final Map<ProtocolLayer, Integer> footerPositions = new IdentityHashMap<>();

    /**
     * start and end bound the bytes no layer has claimed yet; start only grows and end only
     * shrinks.
     */
    int start = 0;
    int end = 0;

    final ByteBuffer buffer;

    public RxPacket(byte[] data) {
        buffer = ByteBuffer.wrap(data);
        end = data.length;
    }

    /**
     * For a 10-byte packet and a 2-byte header, position 0 is recorded and start becomes 2; the
     * shared buffer is returned positioned at the header.
     */
    public ByteBuffer markHeader(ProtocolLayer layer) {
        int headerLength = layer.headerLength();

        buffer.position(start);

        headerPositions.put(layer, start);

        start += headerLength;

        return buffer;
    }

    /**
     * For a 10-byte packet and a 2-byte footer, end becomes 8, which is recorded and used as the
     * position of the returned buffer.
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
     * With start 2 and end 8 this is a 6-byte view; it has its own position and limit.
     */
    public ByteBuffer dataBuffer() {
        return getBuffer().duplicate().position(start).limit(start + dataLength());
    }

    public ByteBuffer headerBufferForLayer(ProtocolLayer layer) {
        // Unboxing the map lookup throws NullPointerException if markHeader was never called for
        // this layer.
        int position = headerPositions.get(layer);

        return getBuffer().duplicate().position(position).limit(position + layer.headerLength());
    }

    /**
     * The body spans from just after this layer's header to its footer, so it still includes the
     * headers and footers of inner layers; both marks are required.
     */
    public ByteBuffer bodyBufferForLayer(ProtocolLayer layer) {
        int headerPosition = headerPositions.get(layer);
        int footerPosition = footerPositions.get(layer);

        return getBuffer().duplicate()
                .position(headerPosition + layer.headerLength())
                .limit(footerPosition);
    }

    public ByteBuffer footerBufferForLayer(ProtocolLayer layer) {
        int position = footerPositions.get(layer);

        return getBuffer().duplicate().position(position).limit(position + layer.footerLength());
    }

    /**
     * Resets the shared buffer to its full range so each duplicate starts unrestricted; this also
     * moves the position of any buffer handed out by markHeader or markFooter.
     */
    private ByteBuffer getBuffer() {
        buffer.position(0);
        buffer.limit(buffer.capacity());

        return buffer;
    }

}
