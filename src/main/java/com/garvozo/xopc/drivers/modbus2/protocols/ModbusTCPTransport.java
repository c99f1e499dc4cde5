package com.garvozo.xopc.drivers.modbus2.protocols;

import com.garvozo.xopc.drivers.modbus2.structs.MbapHeader;
import com.garvozo.xopc.drivers.modbus2.structs.writers.MbapHeaderWriter;
import com.garvozo.xopc.drivers.modbus2.util.Sequence;
import com.garvozo.xopc.drivers.modbus2.util.Source;

/**
 * Modbus TCP framing: the MBAP header (transaction id, protocol id 0, length, unit id) before the PDU. The transaction
 * id of each message is the key its reply arrives with.
 */
public class ModbusTCPTransport implements ModbusTransport {

    private static final MbapHeaderWriter HEADER_WRITER = new MbapHeaderWriter();

    private final byte unitId;
    private final Sequence<Short> transactionIds;
    private final MbapLayer layer = new MbapLayer();
    private final ProtocolStack stack = new ProtocolStack(layer);

    private volatile Source<ApplicationData> source = () -> ApplicationData.EMPTY;
    private volatile TxPacket current;
    private volatile short transactionId;

    public ModbusTCPTransport(byte unitId, Sequence<Short> transactionIds) {
        this.unitId = unitId;
        this.transactionIds = transactionIds;
    }

    @Override
    public void setApplicationDataSource(Source<ApplicationData> source) {
        this.source = source;
    }

    @Override
    public Object getKey() {
        return transactionId;
    }

    @Override
    public ProtocolStack getProtocolStack() {
        return stack;
    }

    @Override
    public TxPacket next() {
        transactionId = transactionIds.next();
        current = stack.transmit(source.get());
        return current;
    }

    @Override
    public TxPacket current() {
        return current;
    }

    private class MbapLayer implements ProtocolLayer {
        @Override
        public int headerLength() {
            return MbapHeader.HEADER_LENGTH;
        }

        @Override
        public int footerLength() {
            return 0;
        }

        @Override
        public int length() {
            return headerLength();
        }

        @Override
        public void transmit(TxPacket packet) {
            // the length counts the unit id and the PDU
            short length = (short) (1 + packet.innerLength(this));
            HEADER_WRITER.write(new MbapHeader(transactionId, MbapHeader.MODBUS_PROTOCOL_ID, length, unitId),
                packet.headerBuffer(this));
        }

        @Override
        public void receive(RxPacket packet) {
            packet.markHeader(this);
            packet.markFooter(this);
        }
    }
}
