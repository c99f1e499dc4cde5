package com.garvozo.xopc.drivers.modbus2.protocols;

import com.garvozo.xopc.drivers.modbus2.ModbusOverTCPDriver;
import com.garvozo.xopc.drivers.modbus2.util.ShortSequence;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ModbusFramingTest {

    /** FC3, address 0, quantity 10 */
    private static final byte[] PDU = {0x03, 0x00, 0x00, 0x00, 0x0A};

    private static ApplicationData pdu(byte[] bytes) {
        return new ApplicationData() {
            @Override
            public int length() {
                return bytes.length;
            }

            @Override
            public void write(ByteBuffer buffer) {
                buffer.put(bytes);
            }
        };
    }

    @Test
    void rtuFrameCarriesUnitIdAndCrc() {
        ModbusRTUTransport transport = new ModbusRTUTransport((byte) 1);
        transport.setApplicationDataSource(() -> pdu(PDU));

        byte[] frame = transport.next().getBytes();

        assertArrayEquals(new byte[]{0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, (byte) 0xC5, (byte) 0xCD}, frame);
        assertEquals(ModbusRTUTransport.RTU_REQUEST_KEY, transport.getKey());
        assertEquals(ByteBuffer.wrap(PDU), transport.getProtocolStack().receiveData(frame));

        frame[7] ^= 1;
        assertThrows(IllegalStateException.class, () -> transport.getProtocolStack().receiveData(frame));
    }

    @Test
    void mbapFrameCarriesTransactionIdAndLength() {
        ModbusTCPTransport transport = new ModbusTCPTransport((byte) 7, new ShortSequence((short) 41, (short) 42));
        transport.setApplicationDataSource(() -> pdu(PDU));

        byte[] frame = transport.next().getBytes();

        assertArrayEquals(new byte[]{0x00, 41, 0x00, 0x00, 0x00, 0x06, 0x07, 0x03, 0x00, 0x00, 0x00, 0x0A}, frame);
        assertEquals((short) 41, transport.getKey());
        assertEquals(ByteBuffer.wrap(PDU), transport.getProtocolStack().receiveData(frame));

        transport.next();
        assertEquals((short) 42, transport.getKey());
    }

    @Test
    void rtuReplyLengthsByFunctionCode() {
        // read reply with 4 data bytes, write reply, mask write reply, exception reply
        assertEquals(9, ModbusOverTCPDriver.rtuMessageLength(ByteBuffer.wrap(new byte[]{1, 3, 4, 0, 0, 0, 0, 0, 0})));
        assertEquals(8, ModbusOverTCPDriver.rtuMessageLength(ByteBuffer.wrap(new byte[]{1, 6, 0, 0, 0, 0, 0, 0})));
        assertEquals(10, ModbusOverTCPDriver.rtuMessageLength(ByteBuffer.wrap(new byte[]{1, 0x16, 0, 0, 0, 0, 0, 0, 0, 0})));
        assertEquals(5, ModbusOverTCPDriver.rtuMessageLength(ByteBuffer.wrap(new byte[]{1, (byte) 0x83, 2, 0, 0})));
        assertEquals(-1, ModbusOverTCPDriver.rtuMessageLength(ByteBuffer.wrap(new byte[]{1, 3, 4})));
    }
}
