package com.garvozo.xopc.drivers.siemens.protocols;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A stack of protocol layers, listed innermost first (e.g. COTP, then TPKT). Transmitting writes the application
 * data and then each layer's header and footer around it, innermost first; receiving lets each layer mark its
 * header and footer in the received bytes, outermost first, leaving the application data in the middle.
 */
public class ProtocolStack {

    private final LinkedList<ProtocolLayer> layers;

    public ProtocolStack(LinkedList<ProtocolLayer> layers) {
        this.layers = layers;
    }

    public TxPacket transmit(ApplicationData data) {
        int headers = 0;
        int footers = 0;
        for (ProtocolLayer layer : layers) {
            headers += layer.headerLength();
            footers += layer.footerLength();
        }

        int dataLength = data.length();
        ByteBuffer buffer = ByteBuffer.allocate(headers + dataLength + footers);

        TxPacket packet = new TxPacket(buffer, headers, dataLength);
        buffer.position(headers);
        data.write(buffer);

        for (ProtocolLayer layer : layers) {
            layer.transmit(packet);
        }

        return packet;
    }

    public RxPacket receive(byte[] data) {
        RxPacket packet = new RxPacket(data);

        Iterator<ProtocolLayer> iter = layers.descendingIterator();
        while (iter.hasNext()) {
            iter.next().receive(packet);
        }

        return packet;
    }
}
