package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverIODelegate;
import com.garvozo.xopc.driver.api.SocketIODelegate;
import com.garvozo.xopc.drivers.modbus2.factories.ModbusTransportFactory;
import com.garvozo.xopc.drivers.modbus2.protocols.ModbusRTUTransport;
import com.garvozo.xopc.drivers.modbus2.structs.ExceptionCode;
import com.garvozo.xopc.drivers.modbus2.structs.FunctionCode;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;

/**
 * Modbus RTU over TCP: RTU frames (unit id, PDU, CRC) over a socket, e.g. to a serial gateway. RTU replies carry no
 * transaction id, so one request is outstanding at a time.
 */
public class ModbusOverTCPDriver extends AbstractModbusDriver {

    private final ModbusTcpConfig config;

    public ModbusOverTCPDriver(DriverContext driverContext, ModbusTcpConfig config, @Nullable String addressMap) {
        super(driverContext, config, addressMap);
        this.config = config;
    }

    @Override
    protected ModbusTransportFactory getTransportFactory() {
        return ModbusRTUTransport::new;
    }

    @Override
    public DriverIODelegate getIODelegate() {
        return new SocketIODelegate(
            this,
            config.connectivity().hostname(),
            config.connectivity().port(),
            config.connectivity().communicationTimeout(),
            SocketIODelegate.DEFAULT_SO_TIMEOUT
        );
    }

    /**
     * @return the length of the RTU reply at the buffer's position, from its function code, or -1 if not yet known.
     */
    @Override
    protected int messageLength(ByteBuffer buffer) {
        return rtuMessageLength(buffer);
    }

    /**
     * The length of an RTU reply: unit id, function code, then a byte count and data (reads), 4 bytes (writes), 6
     * bytes (mask write) or an exception code; then the CRC.
     */
    public static int rtuMessageLength(ByteBuffer buffer) {
        if (buffer.remaining() < 5) {
            return -1;
        }
        int position = buffer.position();
        byte fcb = buffer.get(position + 1);
        FunctionCode functionCode = FunctionCode.fromByte(fcb);

        if (functionCode == null) {
            if ((fcb & 0x80) == 0 || ExceptionCode.fromByte(buffer.get(position + 2)) == null) {
                // not a reply: resynchronise by taking the whole buffer as one (bad) message
                return buffer.remaining();
            }
            return 5;
        }
        switch (functionCode) {
            case ReadCoils:
            case ReadDiscreteInputs:
            case ReadHoldingRegisters:
            case ReadInputRegisters:
                return 3 + (buffer.get(position + 2) & 0xFF) + 2;
            case MaskWriteRegister:
                return 2 + 6 + 2;
            default:
                return 2 + 4 + 2;
        }
    }

    @Override
    protected Object getRequestKey(byte[] message) {
        return ModbusRTUTransport.RTU_REQUEST_KEY;
    }
}
