package com.garvozo.xopc.drivers.modbus2.protocols;

import com.garvozo.xopc.drivers.modbus2.util.Source;

import java.nio.ByteBuffer;

/**
 * Modbus RTU framing: unit id, PDU, CRC-16 (low byte first). Replies carry no transaction id, so every request has
 * the same key and only one can be outstanding.
 */
public class ModbusRTUTransport implements ModbusTransport {

    public static final Object RTU_REQUEST_KEY = "ModbusRTURequest";

    private final byte unitId;
    private final RtuLayer layer = new RtuLayer();
    private final ProtocolStack stack = new ProtocolStack(layer);

    private volatile Source<ApplicationData> source = () -> ApplicationData.EMPTY;
    private volatile TxPacket current;

    public ModbusRTUTransport(byte unitId) {
        this.unitId = unitId;
    }

    @Override
    public void setApplicationDataSource(Source<ApplicationData> source) {
        this.source = source;
    }

    @Override
    public Object getKey() {
        return RTU_REQUEST_KEY;
    }

    @Override
    public ProtocolStack getProtocolStack() {
        return stack;
    }

    @Override
    public TxPacket next() {
        current = stack.transmit(source.get());
        return current;
    }

    @Override
    public TxPacket current() {
        return current;
    }

    /**
     * @return the Modbus CRC-16 (polynomial 0xA001 reflected, initial 0xFFFF) of the buffer's remaining bytes.
     */
    public static int crc16(ByteBuffer buffer) {
        int crc = 0xFFFF;
        while (buffer.hasRemaining()) {
            crc ^= buffer.get() & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private class RtuLayer implements ProtocolLayer {
        @Override
        public int headerLength() {
            return 1;
        }

        @Override
        public int footerLength() {
            return 2;
        }

        @Override
        public int length() {
            return headerLength() + footerLength();
        }

        @Override
        public void transmit(TxPacket packet) {
            packet.headerBuffer(this).put(unitId);
            int crc = crc16(packet.framedBuffer(this));
            packet.footerBuffer(this).put((byte) crc).put((byte) (crc >>> 8));
        }

        @Override
        public void receive(RxPacket packet) {
            packet.markHeader(this);
            ByteBuffer footer = packet.markFooter(this);
            int received = (footer.get() & 0xFF) | (footer.get() & 0xFF) << 8;
            int crc = crc16(packet.headerBufferForLayer(this).limit(packet.footerPositions.get(this)));
            if (crc != received) {
                throw new IllegalStateException(String.format("CRC mismatch: received 0x%04X, computed 0x%04X.", received, crc));
            }
        }
    }
}
