package com.garvozo.xopc.drivers.modbus2.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.garvozo.xopc.driver.api.DriverIODelegate;
import com.garvozo.xopc.drivers.modbus2.ModbusRtuConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The serial port of a {@link ModbusRTUDriver}, on jSerialComm: opens the port with the configured parameters, writes
 * requests, and cuts what it reads into RTU replies for the driver.
 */
public class SerialIODelegate implements DriverIODelegate {

    private static final int BUFFER_SIZE = 1024;

    private final ModbusRTUDriver driver;
    private final ModbusRtuConfig config;
    private final Object lock = new Object();
    private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    private volatile SerialPort port;

    public SerialIODelegate(ModbusRTUDriver driver, ModbusRtuConfig config) {
        this.driver = driver;
        this.config = config;
    }

    @Override
    public void connect() throws IOException {
        ModbusRtuConfig.Connectivity c = config.connectivity();

        SerialPort serialPort = SerialPort.getCommPort(c.serialPort());
        serialPort.setComPortParameters(
            c.bitRate().getConfigValue(),
            c.dataBits().getConfigValue(),
            c.stopBits().getConfigValue(),
            c.parity().getConfigValue()
        );
        serialPort.setFlowControl(c.handshake().getConfigValue());
        if (c.rs485Mode()) {
            serialPort.setRs485ModeParameters(true, true, 0, 0);
        }

        if (!serialPort.openPort()) {
            throw new IOException(String.format("Serial port '%s' could not be opened.", c.serialPort()));
        }

        serialPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                    driver.notifyConnectionLost();
                    return;
                }
                int available = serialPort.bytesAvailable();
                if (available > 0) {
                    byte[] data = new byte[available];
                    int read = serialPort.readBytes(data, data.length);
                    if (read > 0) {
                        dataArrived(data, read);
                    }
                }
            }
        });

        port = serialPort;
    }

    private void dataArrived(byte[] data, int length) {
        synchronized (lock) {
            if (buffer.remaining() < length) {
                buffer.clear();
            }
            buffer.put(data, 0, length);
            buffer.flip();

            while (buffer.hasRemaining()) {
                int position = buffer.position();
                int messageLength = driver.messageLengthVisible(buffer);
                buffer.position(position);

                if (messageLength <= 0 || buffer.remaining() < messageLength) {
                    break;
                }
                byte[] message = new byte[messageLength];
                buffer.get(message);
                driver.getExecutor().execute(() -> driver.messageArrivedVisible(message));
            }

            buffer.compact();
        }
    }

    @Override
    public void disconnect() {
        SerialPort serialPort = port;
        if (serialPort != null) {
            serialPort.removeDataListener();
            serialPort.closePort();
            port = null;
        }
    }

    @Override
    public void writeToIO(ByteBuffer... buffers) {
        SerialPort serialPort = port;
        if (serialPort == null) {
            return;
        }
        synchronized (lock) {
            // whatever is left of an earlier reply is stale now
            buffer.clear();
        }
        for (ByteBuffer b : buffers) {
            byte[] bytes = new byte[b.remaining()];
            b.get(bytes);
            serialPort.writeBytes(bytes, bytes.length);
        }
    }

    @Override
    public void onNotifyConnectSucceeded() {
    }

    @Override
    public void onNotifyConnectFailed(Exception connectError) {
        disconnect();
    }

    @Override
    public void onNotifyConnectionLost() {
        disconnect();
    }

    @Override
    public void onNotifyDisconnectDone() {
    }
}
