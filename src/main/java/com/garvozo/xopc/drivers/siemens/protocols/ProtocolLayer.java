/*
 * A protocol layer whose header and footer lengths RxPacket uses to mark off its regions.
 */
package com.garvozo.xopc.drivers.siemens.protocols;

public interface ProtocolLayer {
    public int headerLength();

    public int footerLength();

    public int length();

    public void transmit(TxPacket packet);

    public void receive(RxPacket packet);
}
