package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.devices.modbus.ModbusDeviceSimulator;
import com.garvozo.testing.GatewayFixture;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Modbus jobs from the gateway start, through an OPC UA client, against the Modbus device stand-in.
 */
class ModbusGatewayTest {

    static final String MODULE = "com.garvozo.opcua.drivers.modbus com.garvozo.xopc.drivers.modbus2.ModuleHook";

    @TempDir
    static Path data;

    static ModbusDeviceSimulator tcp;
    static ModbusDeviceSimulator rtuOverTcp;
    static ModbusDeviceSimulator flaky;
    static GatewayFixture gateway;

    static String tcpSettings(int port, int timeout) {
        return """
            {"connectivity": {"hostname": "127.0.0.1", "port": %s, "localAddress": "", "communicationTimeout": %s},
             "requestOptimization": {"maxHoldingRegistersPerRequest": 125, "maxHoldingRegistersPerWriteRequest": 123,
               "maxInputRegistersPerRequest": 125, "maxCoilsPerRequest": 2000, "maxDiscreteInputsPerRequest": 2000,
               "concurrentRequests": 2, "spanGaps": true},
             "writeRequests": {"writeMultipleRegistersRequestAllowed": true, "forceMultipleRegisterWritesEnabled": false,
               "writeMultipleCoilsRequestAllowed": true},
             "readRequests": {"readMultipleRegistersRequestAllowed": true, "readMultipleCoilsAllowed": true,
               "readMultipleDiscreteInputsAllowed": true},
             "advanced": {"reconnectAfterConsecutiveTimeouts": true, "reverseWordOrder": false,
               "zeroBasedAddressing": false, "maxRetryCount": 1},
             "stringHandling": {"reverseByteOrder": false, "rightJustifyStrings": false, "readRawStrings": false}}
            """.formatted(port, timeout);
    }

    @BeforeAll
    static void start() throws Exception {
        int tcpPort = GatewayFixture.freePort();
        int rtuPort = GatewayFixture.freePort();
        int flakyPort = GatewayFixture.freePort();
        tcp = ModbusDeviceSimulator.start(tcpPort, false);
        rtuOverTcp = ModbusDeviceSimulator.start(rtuPort, true);
        flaky = ModbusDeviceSimulator.start(flakyPort, false);

        GatewayFixture.modules(data, MODULE);
        GatewayFixture.device(data, "Tcp", "ModbusTcp", tcpSettings(tcpPort, 2000), Map.of());
        GatewayFixture.device(data, "RtuTcp", "ModbusRtuOverTcp", tcpSettings(rtuPort, 2000), Map.of());
        GatewayFixture.device(data, "Flaky", "ModbusTcp", tcpSettings(flakyPort, 300), Map.of());
        GatewayFixture.device(data, "Imported", "ModbusTcp", tcpSettings(tcpPort, 2000), Map.of());
        GatewayFixture.device(data, "Mapped", "ModbusTcp", tcpSettings(tcpPort, 2000),
            Map.of("address-map.txt", "10|N,1,10,false,2,HoldingRegister,101|F,0,4,true,1,HoldingRegisterFloat,201"));
        gateway = GatewayFixture.start(data);
        for (String device : new String[]{"Tcp", "RtuTcp", "Flaky", "Mapped", "Imported"}) {
            await(gateway.nodeId(device, "_Meta:[Diagnostics]/Is Connected"), true);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        if (gateway != null) gateway.close();
        if (tcp != null) tcp.close();
        if (rtuOverTcp != null) rtuOverTcp.close();
        if (flaky != null) flaky.close();
    }

    static DataValue await(NodeId nodeId, Object expected) throws Exception {
        return gateway.await(nodeId, v -> v.getStatusCode() != null && v.getStatusCode().isGood() &&
            expected.equals(v.getValue().getValue()));
    }

    static void assertReads(String device, String address, Object expected) throws Exception {
        DataValue value = await(gateway.nodeId(device, address), expected);
        assertEquals(expected, value.getValue().getValue(), device + " " + address + " " + value.getStatusCode());
    }

    static void assertWrites(String device, String address, Object value) throws Exception {
        StatusCode status = gateway.write(gateway.nodeId(device, address), new Variant(value));
        assertTrue(status.isGood(), address + ": " + status);
        assertReads(device, address, value);
    }

    @Test
    void tcpReadsEveryTableAndTypeOfSeveralUnits() throws Exception {
        tcp.setCoil(1, 0, true);
        tcp.setDiscreteInput(1, 4, true);
        tcp.setInputRegister(1, 9, 0x1234);
        tcp.setHoldingRegister(1, 19, 0xFFFE);
        tcp.setHoldingRegister(1, 20, 0x3FC0);
        tcp.setHoldingRegister(1, 21, 0x0000);
        tcp.setHoldingRegister(2, 29, 0x4142);
        tcp.setHoldingRegister(2, 30, 0x4300);

        assertReads("Tcp", "C1", true);
        assertReads("Tcp", "DI5", true);
        assertReads("Tcp", "IR10", (short) 0x1234);
        assertReads("Tcp", "IRBCD10", UShort.valueOf(1234));
        assertReads("Tcp", "HRUS20", UShort.valueOf(65534));
        assertReads("Tcp", "HRF21", 1.5f);
        assertReads("Tcp", "HR20:1", true);
        assertReads("Tcp", "2.HRS30:3", "ABC");
    }

    @Test
    void tcpWritesSingleMultipleAndBits() throws Exception {
        assertWrites("Tcp", "C100", true);
        assertWrites("Tcp", "HR100", (short) -5);
        assertWrites("Tcp", "HRUI101", UInteger.valueOf(0x12345678L));
        assertEquals(0x1234, tcp.getHoldingRegister(1, 100));
        assertWrites("Tcp", "HRD110", 2.25);
        assertWrites("Tcp", "2.HRS120:5", "hello");

        tcp.setHoldingRegister(1, 129, 0x00F0);
        assertWrites("Tcp", "HR130:0", true);
        assertEquals(0x00F1, tcp.getHoldingRegister(1, 129));
        assertWrites("Tcp", "HR130:4", false);
        assertEquals(0x00E1, tcp.getHoldingRegister(1, 129));
    }

    @Test
    void tcpInputsAreNotWritable() throws Exception {
        StatusCode status = gateway.write(gateway.nodeId("Tcp", "IR1"), new Variant((short) 1));
        assertTrue(status.isBad(), status.toString());
    }

    @Test
    void rtuOverTcpReadsAndWrites() throws Exception {
        rtuOverTcp.setHoldingRegister(2, 0, 42);
        assertReads("RtuTcp", "2.HR1", (short) 42);
        assertWrites("RtuTcp", "HRI5", -100000);
        assertWrites("RtuTcp", "C3", true);
        assertEquals(true, rtuOverTcp.getCoil(1, 2));
    }

    @Test
    void subscriptionFollowsTheDevice() throws Exception {
        tcp.setHoldingRegister(1, 499, 1);
        BlockingQueue<DataValue> values = gateway.subscribe(gateway.nodeId("Tcp", "HR500"), 100);
        assertValueArrives(values, (short) 1);
        tcp.setHoldingRegister(1, 499, 2);
        assertValueArrives(values, (short) 2);
    }

    static void assertValueArrives(BlockingQueue<DataValue> values, Object expected) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            DataValue value = values.poll(500, TimeUnit.MILLISECONDS);
            if (value != null && expected.equals(value.getValue().getValue())) {
                return;
            }
        }
        throw new AssertionError("no value " + expected);
    }

    @Test
    void exceptionRepliesGiveBadStatus() throws Exception {
        // HR10001 is wire address 10000, past the device's registers
        DataValue value = gateway.read(gateway.nodeId("Tcp", "HR10001"));
        assertEquals(StatusCodes.Bad_OutOfRange, value.getStatusCode().getValue());
    }

    @Test
    void busyRepliesAreRetriedUpToTheMaxRetryCount() throws Exception {
        tcp.setHoldingRegister(1, 599, 7);
        tcp.setBusyReplies(1);
        assertEquals((short) 7, gateway.read(gateway.nodeId("Tcp", "HR600")).getValue().getValue());

        tcp.setBusyReplies(2);
        DataValue value = gateway.read(gateway.nodeId("Tcp", "HR600"));
        tcp.setBusyReplies(0);
        assertEquals(StatusCodes.Bad_DeviceFailure, value.getStatusCode().getValue());
    }

    @Test
    void reconnectsAfterConsecutiveTimeouts() throws Exception {
        assertReads("Flaky", "HR1", (short) 0);
        int connections = flaky.getConnectionCount();

        flaky.setSilent(true);
        for (int i = 0; i < 3; i++) {
            assertEquals(StatusCodes.Bad_Timeout, gateway.read(gateway.nodeId("Flaky", "HR1")).getStatusCode().getValue());
        }
        flaky.setSilent(false);

        assertReads("Flaky", "HR1", (short) 0);
        assertTrue(flaky.getConnectionCount() > connections, "no reconnect");
    }

    @Test
    void diagnosticsTagsReportTheConnection() throws Exception {
        assertReads("Tcp", "_Meta:[Diagnostics]/Is Connected", true);
    }

    @Test
    void addressMapDrivesAddressesAndBrowsing() throws Exception {
        tcp.setHoldingRegister(2, 104, 55);
        tcp.setHoldingRegister(1, 204, 0x4048);
        tcp.setHoldingRegister(1, 205, 0x0000);

        assertReads("Mapped", "N5", (short) 55);
        // F2 is the third float: HRF201 + 2 * 2
        assertReads("Mapped", "F2", 3.125f);

        NodeId root = gateway.nodeId("Mapped", "");
        assertTrue(gateway.browse(root).contains("N[1-10]"), gateway.browse(root).toString());
        assertTrue(gateway.browse(gateway.nodeId("Mapped", "N[1-10]")).contains("N7"));
    }

    @Test
    void addressMapRoutesParseImportAndExport() throws Exception {
        var parsed = gateway.http("POST", "/data/driver-modbus/parse", "10\nK,1,5,false,1,Coil,1\n");
        assertEquals(200, parsed.statusCode(), parsed.body());
        assertTrue(parsed.body().contains("\"prefix\":\"K\""), parsed.body());

        var imported = gateway.http("POST", "/data/driver-modbus/Imported/import", parsed.body());
        assertEquals(200, imported.statusCode(), imported.body());

        var csv = gateway.http("GET", "/data/driver-modbus/Imported/export/csv", null);
        assertEquals(200, csv.statusCode());
        assertEquals("10\nK,1,5,false,1,Coil,1", csv.body().trim().replace("\r", ""));
        var json = gateway.http("GET", "/data/driver-modbus/Imported/export/json", null);
        assertTrue(json.body().contains("\"modbusType\":\"Coil\""), json.body());

        // the restarted driver maps K2 to C2
        tcp.setCoil(1, 1, true);
        assertReads("Imported", "K2", true);
        assertEquals(404, gateway.http("GET", "/data/driver-modbus/Nope/export/json", null).statusCode());
    }
}
