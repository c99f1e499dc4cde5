package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.DriverIODelegate;
import com.garvozo.xopc.driver.api.SocketIODelegate;
import com.garvozo.xopc.drivers.modbus2.factories.ModbusTransportFactory;
import com.garvozo.xopc.drivers.modbus2.protocols.ModbusTCPTransport;
import com.garvozo.xopc.drivers.modbus2.structs.MbapHeader;
import com.garvozo.xopc.drivers.modbus2.util.ShortSequence;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;

/**
 * Modbus TCP: MBAP framing; each request is matched to its reply by transaction id, so several may be outstanding.
 */
public class ModbusDriver2 extends AbstractModbusDriver {

    private final ModbusTcpConfig config;
    private final ShortSequence transactionIds = new ShortSequence();

    public ModbusDriver2(DriverContext driverContext, ModbusTcpConfig config, @Nullable String addressMap) {
        super(driverContext, config, addressMap);
        this.config = config;

        setConcurrentRequests(config.requestOptimization().concurrentRequests());
    }

    @Override
    protected ModbusTransportFactory getTransportFactory() {
        return unitId -> new ModbusTCPTransport(unitId, transactionIds);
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
     * @return the length of the MBAP message at the buffer's position: 6 + the MBAP length field.
     */
    @Override
    protected int messageLength(ByteBuffer buffer) {
        if (buffer.remaining() < 6) {
            return -1;
        }
        return 6 + (buffer.getShort(buffer.position() + 4) & 0xFFFF);
    }

    /**
     * @return the transaction id of the reply.
     */
    @Override
    protected Object getRequestKey(byte[] message) {
        if (message.length < MbapHeader.HEADER_LENGTH) {
            return null;
        }
        return ByteBuffer.wrap(message).getShort(0);
    }
}
