/*
 * Sequence of outgoing packets that draws payloads from a settable application-data source and
 * exposes a key and its protocol stack.
 */
package com.garvozo.xopc.drivers.modbus2.protocols;

import com.garvozo.xopc.drivers.modbus2.util.Sequence;
import com.garvozo.xopc.drivers.modbus2.util.Source;

public interface ModbusTransport extends Sequence<TxPacket> {
    void setApplicationDataSource(Source<ApplicationData> source);

    Object getKey();

    ProtocolStack getProtocolStack();
}
