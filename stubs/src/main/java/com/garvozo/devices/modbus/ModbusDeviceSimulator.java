/* Stand-in for a Modbus device (TCP, RTU over TCP, or RTU on a serial port), on the served digitalpetri Modbus server library. */
package com.garvozo.devices.modbus;

import com.digitalpetri.modbus.ExceptionCode;
import com.digitalpetri.modbus.FunctionCode;
import com.digitalpetri.modbus.exceptions.ModbusResponseException;
import com.digitalpetri.modbus.exceptions.UnknownUnitIdException;
import com.digitalpetri.modbus.pdu.MaskWriteRegisterRequest;
import com.digitalpetri.modbus.pdu.MaskWriteRegisterResponse;
import com.digitalpetri.modbus.pdu.ReadCoilsRequest;
import com.digitalpetri.modbus.pdu.ReadCoilsResponse;
import com.digitalpetri.modbus.pdu.ReadDiscreteInputsRequest;
import com.digitalpetri.modbus.pdu.ReadDiscreteInputsResponse;
import com.digitalpetri.modbus.pdu.ReadHoldingRegistersRequest;
import com.digitalpetri.modbus.pdu.ReadHoldingRegistersResponse;
import com.digitalpetri.modbus.pdu.ReadInputRegistersRequest;
import com.digitalpetri.modbus.pdu.ReadInputRegistersResponse;
import com.digitalpetri.modbus.pdu.WriteMultipleCoilsRequest;
import com.digitalpetri.modbus.pdu.WriteMultipleCoilsResponse;
import com.digitalpetri.modbus.pdu.WriteMultipleRegistersRequest;
import com.digitalpetri.modbus.pdu.WriteMultipleRegistersResponse;
import com.digitalpetri.modbus.pdu.WriteSingleCoilRequest;
import com.digitalpetri.modbus.pdu.WriteSingleCoilResponse;
import com.digitalpetri.modbus.pdu.WriteSingleRegisterRequest;
import com.digitalpetri.modbus.pdu.WriteSingleRegisterResponse;
import com.digitalpetri.modbus.serial.server.SerialPortServerTransport;
import com.digitalpetri.modbus.server.ModbusRequestContext;
import com.digitalpetri.modbus.server.ModbusRtuServer;
import com.digitalpetri.modbus.server.ModbusServer;
import com.digitalpetri.modbus.server.ModbusServices;
import com.digitalpetri.modbus.server.ModbusTcpServer;
import com.digitalpetri.modbus.server.ProcessImage;
import com.digitalpetri.modbus.server.ReadWriteModbusServices;
import com.digitalpetri.modbus.tcp.server.NettyRtuServerTransport;
import com.digitalpetri.modbus.tcp.server.NettyServerTransportConfig;
import com.digitalpetri.modbus.tcp.server.NettyTcpServerTransport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A Modbus device: one process image (coils, discrete inputs, input and holding registers, all in memory) per unit
 * id, served over Modbus TCP, Modbus RTU over TCP, or Modbus RTU on a serial port. Addresses are the wire addresses
 * (0-based). Requests to a unit it does not have get no reply; addresses at or beyond {@link #SIZE} get an
 * IllegalDataAddress exception. For tests it can answer the next requests with SlaveDeviceBusy, or not at all.
 * <p>
 * {@code main}: {@code tcp|rtu-tcp <port> [seed-file]} listens on 127.0.0.1; {@code rtu-serial <serial-port>
 * [baud-rate] [seed-file]} serves a serial port (e.g. one end of a {@code socat} pty pair). A seed file has lines
 * {@code <unit> <C|DI|IR|HR> <address> <value>}.
 */
public class ModbusDeviceSimulator implements AutoCloseable {

    public static final int SIZE = 10000;
    public static final List<Integer> DEFAULT_UNIT_IDS = List.of(1, 2);

    private final Map<Integer, ProcessImage> images = new ConcurrentHashMap<>();
    private final AtomicInteger busyReplies = new AtomicInteger(0);
    private final AtomicInteger connections = new AtomicInteger(0);
    private final AtomicInteger requests = new AtomicInteger(0);
    private volatile boolean silent = false;
    private volatile ModbusServer server;

    public ModbusDeviceSimulator(List<Integer> unitIds) {
        unitIds.forEach(unitId -> images.put(unitId, new ProcessImage()));
    }

    /**
     * Serve Modbus TCP ({@code rtu == false}) or Modbus RTU over TCP on 127.0.0.1:{@code port}.
     */
    public static ModbusDeviceSimulator start(int port, boolean rtu) throws Exception {
        ModbusDeviceSimulator device = new ModbusDeviceSimulator(DEFAULT_UNIT_IDS);
        Consumer<NettyServerTransportConfig.Builder> config = cfg -> {
            cfg.setBindAddress("127.0.0.1");
            cfg.setPort(port);
            cfg.setPipelineCustomizer(p -> device.connections.incrementAndGet());
        };
        device.server = rtu
            ? ModbusRtuServer.create(NettyRtuServerTransport.create(config), device.services())
            : ModbusTcpServer.create(NettyTcpServerTransport.create(config), device.services());
        device.server.start();
        return device;
    }

    /**
     * Serve Modbus RTU on a serial port, 8 data bits, no parity, 1 stop bit.
     */
    public static ModbusDeviceSimulator startSerial(String serialPort, int baudRate) throws Exception {
        ModbusDeviceSimulator device = new ModbusDeviceSimulator(DEFAULT_UNIT_IDS);
        var transport = SerialPortServerTransport.create(cfg -> {
            cfg.setSerialPort(serialPort);
            cfg.setBaudRate(baudRate);
            cfg.setDataBits(8);
            cfg.setParity(0);
            cfg.setStopBits(1);
        });
        device.server = ModbusRtuServer.create(transport, device.services());
        device.server.start();
        return device;
    }

    @Override
    public void close() throws Exception {
        ModbusServer s = server;
        if (s != null) {
            s.stop();
        }
    }

    //region Values (wire addresses)

    public void setHoldingRegister(int unitId, int address, int value) {
        image(unitId).with(tx -> tx.writeHoldingRegisters(m -> m.put(address, word(value))));
    }

    public int getHoldingRegister(int unitId, int address) {
        return image(unitId).get(tx -> tx.readHoldingRegisters(m -> value(m.get(address))));
    }

    public void setInputRegister(int unitId, int address, int value) {
        image(unitId).with(tx -> tx.writeInputRegisters(m -> m.put(address, word(value))));
    }

    public void setCoil(int unitId, int address, boolean value) {
        image(unitId).with(tx -> tx.writeCoils(m -> m.put(address, value)));
    }

    public boolean getCoil(int unitId, int address) {
        return image(unitId).get(tx -> tx.readCoils(m -> m.getOrDefault(address, false)));
    }

    public void setDiscreteInput(int unitId, int address, boolean value) {
        image(unitId).with(tx -> tx.writeDiscreteInputs(m -> m.put(address, value)));
    }

    private ProcessImage image(int unitId) {
        ProcessImage image = images.get(unitId);
        if (image == null) {
            throw new IllegalArgumentException("No unit " + unitId);
        }
        return image;
    }

    private static byte[] word(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static int value(byte[] word) {
        return word == null ? 0 : ((word[0] & 0xFF) << 8) | (word[1] & 0xFF);
    }

    //endregion

    //region Behaviour for tests

    /**
     * Answer the next {@code count} requests with the SlaveDeviceBusy exception.
     */
    public void setBusyReplies(int count) {
        busyReplies.set(count);
    }

    /**
     * Answer no request while silent.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * @return the number of TCP connections accepted so far.
     */
    public int getConnectionCount() {
        return connections.get();
    }

    /**
     * @return the number of requests received so far.
     */
    public int getRequestCount() {
        return requests.get();
    }

    //endregion

    private void check(int unitId, FunctionCode functionCode, int address, int quantity)
        throws ModbusResponseException, UnknownUnitIdException {

        requests.incrementAndGet();
        if (silent || !images.containsKey(unitId)) {
            throw new UnknownUnitIdException(unitId);
        }
        if (busyReplies.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            throw new ModbusResponseException(functionCode, ExceptionCode.SLAVE_DEVICE_BUSY);
        }
        if (address < 0 || address + quantity > SIZE) {
            throw new ModbusResponseException(functionCode, ExceptionCode.ILLEGAL_DATA_ADDRESS);
        }
    }

    private ModbusServices services() {
        ReadWriteModbusServices delegate = new ReadWriteModbusServices() {
            @Override
            protected Optional<ProcessImage> getProcessImage(int unitId) {
                return Optional.ofNullable(images.get(unitId));
            }
        };

        return new ModbusServices() {
            @Override
            public ReadCoilsResponse readCoils(ModbusRequestContext c, int unitId, ReadCoilsRequest r)
                throws ModbusResponseException, UnknownUnitIdException {
                check(unitId, FunctionCode.READ_COILS, r.address(), r.quantity());
                return delegate.readCoils(c, unitId, r);
            }

            @Override
            public ReadDiscreteInputsResponse readDiscreteInputs(ModbusRequestContext c, int unitId, ReadDiscreteInputsRequest r)
                throws ModbusResponseException, UnknownUnitIdException {
                check(unitId, FunctionCode.READ_DISCRETE_INPUTS, r.address(), r.quantity());
                return delegate.readDiscreteInputs(c, unitId, r);
            }

            @Override
            public ReadHoldingRegistersResponse readHoldingRegisters(ModbusRequestContext c, int unitId, ReadHoldingRegistersRequest r)
                throws ModbusResponseException, UnknownUnitIdException {
                check(unitId, FunctionCode.READ_HOLDING_REGISTERS, r.address(), r.quantity());
                return delegate.readHoldingRegisters(c, unitId, r);
            }

            @Override
            public ReadInputRegistersResponse readInputRegisters(ModbusRequestContext c, int unitId, ReadInputRegistersRequest r)
                throws ModbusResponseException, UnknownUnitIdException {
                check(unitId, FunctionCode.READ_INPUT_REGISTERS, r.address(), r.quantity());
                return delegate.readInputRegisters(c, unitId, r);
            }

            @Override
            public WriteSingleCoilResponse writeSingleCoil(ModbusRequestContext c, int unitId, WriteSingleCoilRequest r)
                throws ModbusResponseException, UnknownUnitIdException {
                check(unitId, FunctionCode.WRITE_SINGLE_COIL, r.address(), 1);
                return delegate.writeSingleCoil(c, unitId, r);
            }

            @Override
            public WriteSingleRegisterResponse writeSingleRegister(ModbusRequestContext c, int unitId, WriteSingleRegisterRequest r)
                throws ModbusResponseException, UnknownUnitIdException {
                check(unitId, FunctionCode.WRITE_SINGLE_REGISTER, r.address(), 1);
                return delegate.writeSingleRegister(c, unitId, r);
            }

            @Override
            public WriteMultipleCoilsResponse writeMultipleCoils(ModbusRequestContext c, int unitId, WriteMultipleCoilsRequest r)
                throws ModbusResponseException, UnknownUnitIdException {
                check(unitId, FunctionCode.WRITE_MULTIPLE_COILS, r.address(), r.quantity());
                return delegate.writeMultipleCoils(c, unitId, r);
            }

            @Override
            public WriteMultipleRegistersResponse writeMultipleRegisters(ModbusRequestContext c, int unitId, WriteMultipleRegistersRequest r)
                throws ModbusResponseException, UnknownUnitIdException {
                check(unitId, FunctionCode.WRITE_MULTIPLE_REGISTERS, r.address(), r.quantity());
                return delegate.writeMultipleRegisters(c, unitId, r);
            }

            @Override
            public MaskWriteRegisterResponse maskWriteRegister(ModbusRequestContext c, int unitId, MaskWriteRegisterRequest r)
                throws ModbusResponseException, UnknownUnitIdException {
                check(unitId, FunctionCode.MASK_WRITE_REGISTER, r.address(), 1);
                return delegate.maskWriteRegister(c, unitId, r);
            }
        };
    }

    /**
     * Set values from a seed file: lines {@code <unit> <C|DI|IR|HR> <address> <value>}; {@code #} starts a comment.
     */
    public void seed(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String l = line.replaceAll("#.*", "").trim();
            if (l.isEmpty()) {
                continue;
            }
            String[] f = l.split("\\s+");
            int unit = Integer.parseInt(f[0]);
            int address = Integer.parseInt(f[2]);
            switch (f[1].toUpperCase()) {
                case "C" -> setCoil(unit, address, Boolean.parseBoolean(f[3]) || f[3].equals("1"));
                case "DI" -> setDiscreteInput(unit, address, Boolean.parseBoolean(f[3]) || f[3].equals("1"));
                case "IR" -> setInputRegister(unit, address, Integer.parseInt(f[3]));
                case "HR" -> setHoldingRegister(unit, address, Integer.parseInt(f[3]));
                default -> throw new IllegalArgumentException("Bad seed line: " + line);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: tcp|rtu-tcp <port> [seed-file]  |  rtu-serial <serial-port> [baud-rate] [seed-file]");
            System.exit(2);
        }
        ModbusDeviceSimulator device;
        String seed = null;
        switch (args[0]) {
            case "tcp", "rtu-tcp" -> {
                device = start(Integer.parseInt(args[1]), args[0].equals("rtu-tcp"));
                seed = args.length > 2 ? args[2] : null;
            }
            case "rtu-serial" -> {
                device = startSerial(args[1], args.length > 2 ? Integer.parseInt(args[2]) : 115200);
                seed = args.length > 3 ? args[3] : null;
            }
            default -> throw new IllegalArgumentException("Unknown mode: " + args[0]);
        }
        if (seed != null) {
            device.seed(Path.of(seed));
        }
        System.out.printf("Modbus device (%s) on %s, units %s%n", args[0], args[1], DEFAULT_UNIT_IDS);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                device.close();
            } catch (Exception e) {
                // exiting
            }
        }));
        Thread.currentThread().join();
    }
}
