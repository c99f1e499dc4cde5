/*
 * One protocol layer with header and footer sizes that sends and receives packets.
 */
package com.garvozo.xopc.drivers.modbus2.protocols;

public interface ProtocolLayer {

    int headerLength();

    int footerLength();

    int length();

    void transmit(TxPacket packet);

    void receive(RxPacket packet);
}
