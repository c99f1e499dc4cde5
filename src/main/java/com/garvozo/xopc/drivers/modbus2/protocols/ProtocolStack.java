package com.garvozo.xopc.drivers.modbus2.protocols;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The layers a Modbus PDU is wrapped in, outermost first (e.g. MBAP; or unit id + CRC).
 */
public class ProtocolStack {

    private final List<ProtocolLayer> layers;

    public ProtocolStack(ProtocolLayer... layers) {
        this.layers = List.of(layers);
    }

    public List<ProtocolLayer> getLayers() {
        return layers;
    }

    /**
     * Wrap {@code data} in every layer.
     */
    public TxPacket transmit(ApplicationData data) {
        return new TxPacket(this, data);
    }

    /**
     * Unwrap a received message, each layer checking and stripping its header and footer.
     *
     * @return the received packet; its {@link RxPacket#dataBuffer()} is the PDU.
     */
    public RxPacket receive(byte[] message) {
        RxPacket packet = new RxPacket(message);
        for (ProtocolLayer layer : layers) {
            layer.receive(packet);
        }
        return packet;
    }

    /**
     * @return the PDU of a received message.
     */
    public ByteBuffer receiveData(byte[] message) {
        return receive(message).dataBuffer();
    }
}
