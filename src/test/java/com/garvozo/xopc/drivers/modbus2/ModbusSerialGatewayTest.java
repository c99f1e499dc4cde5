package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.devices.modbus.ModbusDeviceSimulator;
import com.garvozo.testing.GatewayFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Modbus RTU on a serial port from the gateway start: a {@code socat} pty pair stands in for the cable, the device
 * stand-in serves one end and the driver opens the other.
 */
class ModbusSerialGatewayTest {

    @TempDir
    static Path data;

    static Process socat;
    static ModbusDeviceSimulator device;
    static GatewayFixture gateway;

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/socat")), "socat is not installed");

        Path devicePty = data.resolve("tty0");
        Path gatewayPty = data.resolve("tty1");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + devicePty, "pty,raw,echo=0,link=" + gatewayPty)
            .redirectErrorStream(true).start();
        for (int i = 0; i < 50 && !(Files.exists(devicePty) && Files.exists(gatewayPty)); i++) {
            Thread.sleep(100);
        }
        device = ModbusDeviceSimulator.startSerial(devicePty.toRealPath().toString(), 115200);

        GatewayFixture.modules(data, ModbusGatewayTest.MODULE);
        GatewayFixture.device(data, "Serial", "ModbusRtu", """
            {"connectivity": {"serialPort": "%s", "bitRate": "BitRate_115200", "dataBits": "DataBits_8",
               "parity": "None", "stopBits": "StopBits_1", "handshake": "None", "communicationTimeout": 2000,
               "rs485Mode": false},
             "requestOptimization": {"maxHoldingRegistersPerRequest": 125, "maxHoldingRegistersPerWriteRequest": 123,
               "maxInputRegistersPerRequest": 125, "maxCoilsPerRequest": 2000, "maxDiscreteInputsPerRequest": 2000,
               "spanGaps": true},
             "writeRequests": {"writeMultipleRegistersRequestAllowed": true, "forceMultipleRegisterWritesEnabled": false,
               "writeMultipleCoilsRequestAllowed": true},
             "readRequests": {"readMultipleRegistersRequestAllowed": true, "readMultipleCoilsAllowed": true,
               "readMultipleDiscreteInputsAllowed": true},
             "advanced": {"reconnectAfterConsecutiveTimeouts": true, "reverseWordOrder": true,
               "zeroBasedAddressing": true, "maxRetryCount": 1},
             "stringHandling": {"reverseByteOrder": false, "rightJustifyStrings": false, "readRawStrings": false}}
            """.formatted(gatewayPty), Map.of());
        gateway = GatewayFixture.start(data);
        gateway.await(gateway.nodeId("Serial", "[Diagnostics]/Connected"), v -> Boolean.TRUE.equals(v.getValue().getValue()));
    }

    @AfterAll
    static void stop() throws Exception {
        if (gateway != null) gateway.close();
        if (device != null) device.close();
        if (socat != null) {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void serialRtuReadsWritesAndReportsDiagnostics() throws Exception {
        // zero-based addressing and reversed word order: HRI0 is registers 0 (low word) and 1 (high word)
        device.setHoldingRegister(1, 0, 0x0002);
        device.setHoldingRegister(1, 1, 0x0001);
        NodeId hri0 = gateway.nodeId("Serial", "HRI0");
        DataValue value = gateway.await(hri0, v -> Integer.valueOf(0x00010002).equals(v.getValue().getValue()));
        assertEquals(0x00010002, value.getValue().getValue(), String.valueOf(value.getStatusCode()));

        StatusCode status = gateway.write(gateway.nodeId("Serial", "2.HR10"), new Variant((short) 9));
        assertTrue(status.isGood(), status.toString());
        assertEquals(9, device.getHoldingRegister(2, 10));

        DataValue connected = gateway.await(gateway.nodeId("Serial", "[Diagnostics]/Connected"),
            v -> Boolean.TRUE.equals(v.getValue().getValue()));
        assertEquals(true, connected.getValue().getValue());
    }
}
