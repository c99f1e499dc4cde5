package com.garvozo.xopc.drivers.siemens.protocols;

import com.garvozo.xopc.drivers.siemens.structs.TPKT;
import com.garvozo.xopc.drivers.siemens.structs.writers.TPKTWriter;

/**
 * ISO transport over TCP (RFC 1006): a 4-byte header of version, reserved byte and the length of the whole packet.
 */
public class TPKTLayer implements ProtocolLayer {

    private static final TPKTWriter writer = new TPKTWriter();

    @Override
    public int headerLength() {
        return TPKT.LENGTH;
    }

    @Override
    public int footerLength() {
        return 0;
    }

    @Override
    public int length() {
        return headerLength() + footerLength();
    }

    @Override
    public void transmit(TxPacket packet) {
        writer.write(new TPKT((short) packet.length()), packet.markHeader(this));
    }

    @Override
    public void receive(RxPacket packet) {
        packet.markHeader(this);
    }
}
