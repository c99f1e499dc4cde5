package com.garvozo.xopc.drivers.siemens.protocols;

import com.garvozo.xopc.drivers.siemens.structs.COTPDataRequest;
import com.garvozo.xopc.drivers.siemens.structs.writers.COTPDataRequestWriter;

/**
 * ISO 8073 connection-oriented transport (COTP): the 3-byte header of a data (DT) TPDU that carries each S7 message.
 */
public class COTPDataLayer implements ProtocolLayer {

    private static final COTPDataRequestWriter writer = new COTPDataRequestWriter();
    private static final COTPDataRequest request = new COTPDataRequest();

    @Override
    public int headerLength() {
        return request.length();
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
        writer.write(request, packet.markHeader(this));
    }

    @Override
    public void receive(RxPacket packet) {
        packet.markHeader(this);
    }
}
