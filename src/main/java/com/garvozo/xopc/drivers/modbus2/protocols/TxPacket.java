package com.garvozo.xopc.drivers.modbus2.protocols;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A message being sent: the application data wrapped in the headers and footers of each layer of a
 * {@link ProtocolStack}, outermost layer first.
 */
public class TxPacket {

    private final List<ProtocolLayer> layers;
    private final byte[] bytes;

    public TxPacket(ProtocolStack stack, ApplicationData data) {
        this.layers = stack.getLayers();

        int length = data.length();
        for (ProtocolLayer layer : layers) {
            length += layer.length();
        }
        bytes = new byte[length];

        data.write(ByteBuffer.wrap(bytes).position(headerPosition(layers.size())));

        // inner layers first: an outer layer's footer may cover the inner layers (a CRC)
        for (int i = layers.size() - 1; i >= 0; i--) {
            layers.get(i).transmit(this);
        }
    }

    private int headerPosition(int index) {
        int position = 0;
        for (int i = 0; i < index; i++) {
            position += layers.get(i).headerLength();
        }
        return position;
    }

    private int footerPosition(int index) {
        int position = bytes.length;
        for (int i = 0; i <= index; i++) {
            position -= layers.get(i).footerLength();
        }
        return position;
    }

    /**
     * @return a buffer positioned at the header of {@code layer}, limited to it.
     */
    public ByteBuffer headerBuffer(ProtocolLayer layer) {
        int position = headerPosition(layers.indexOf(layer));
        return ByteBuffer.wrap(bytes).position(position).limit(position + layer.headerLength());
    }

    /**
     * @return a buffer positioned at the footer of {@code layer}, limited to it.
     */
    public ByteBuffer footerBuffer(ProtocolLayer layer) {
        int position = footerPosition(layers.indexOf(layer));
        return ByteBuffer.wrap(bytes).position(position).limit(position + layer.footerLength());
    }

    /**
     * @return the bytes from the start of the header of {@code layer} up to its footer.
     */
    public ByteBuffer framedBuffer(ProtocolLayer layer) {
        int index = layers.indexOf(layer);
        return ByteBuffer.wrap(bytes).position(headerPosition(index)).limit(footerPosition(index));
    }

    /**
     * @return the number of bytes inside {@code layer}'s header and footer.
     */
    public int innerLength(ProtocolLayer layer) {
        int index = layers.indexOf(layer);
        return footerPosition(index) - headerPosition(index) - layer.headerLength();
    }

    /**
     * @return the whole message, ready to write.
     */
    public ByteBuffer toBuffer() {
        return ByteBuffer.wrap(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
