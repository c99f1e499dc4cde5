/*
 * Decodes a bit-packed reply for a coil or discrete input read: each requested item finds its bit
 * in the shared data bytes by its distance from the request's start address, and gets a boolean
 * value set from that bit.
 */
package com.garvozo.xopc.drivers.modbus2.requests.handlers;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.drivers.modbus2.address.ModbusAddress;
import com.garvozo.xopc.drivers.modbus2.requests.util.RequestOffsets;

import java.util.Iterator;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class CoilAndDiscreteInputReadHandler {

    private final List<? extends ReadItem> items;
    private final RequestOffsets requestOffsets;

    public CoilAndDiscreteInputReadHandler(List<? extends ReadItem> items, RequestOffsets requestOffsets) {
        this.items = items;
        this.requestOffsets = requestOffsets;
    }

    public void handle(byte[] data) {
        for (Iterator<? extends ReadItem> iter = items.iterator(); iter.hasNext(); ) {
            ReadItem item = iter.next();

            ModbusAddress address = (ModbusAddress) item.getAddressObject();

            // Offset from the first address the request covered; for example, request start 100
            // and item address 111 give offset 11, which is byte 1, bit 3.
            int offset = address.getStartAddress() - requestOffsets.getStartAddress();
            int byteOffset = offset / 8;
            int bitOffset = offset % 8;

            // Bits are taken least significant first within each byte, so bit 3 tests mask 0x08.
            boolean value = (data[byteOffset] & (1 << bitOffset)) != 0;

            item.setValue(new DataValue(new Variant(value)));
        }
    }

}
