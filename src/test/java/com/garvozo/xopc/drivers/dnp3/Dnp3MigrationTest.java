package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.devices.dnp3.Dnp3Outstation;
import com.garvozo.testing.GatewayFixture;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A legacy Dnp3DriverSettings record becomes a working device, its address map becoming aliased-points.csv.
 */
class Dnp3MigrationTest {

    @TempDir
    Path data;

    @Test
    void legacyRecordBecomesDeviceWithAliasedPoints() throws Exception {
        try (Dnp3Outstation outstation = Dnp3Outstation.start(0, 4, "AnalogInput 0 21\n")) {
            GatewayFixture.modules(data, "com.garvozo.opcua.drivers.dnp3 " + Dnp3GatewayHook.class.getName());
            Files.writeString(data.resolve("legacy-records.json"), """
                {"DeviceSettings": [{"Id": 3, "Name": "OldRtu", "Type": "Dnp3Driver", "Description": "", "Enabled": true}],
                 "Dnp3DriverSettings": [{"DeviceSettingsId": 3, "Hostname": "127.0.0.1", "Port": %d,
                   "DirectOperateEnabled": false, "AddressMap": "g30v1i0,Feeder/Amps,Feeder current\\n"}]}
                """.formatted(outstation.getPort()));

            try (GatewayFixture gateway = GatewayFixture.start(data)) {
                assertEquals("g30v1i0,Feeder/Amps,Feeder current\n",
                    Files.readString(data.resolve("devices/OldRtu/aliased-points.csv")));
                DataValue value = gateway.await(gateway.nodeId("OldRtu", "Aliased Points/Feeder/Amps:g30v1i0"),
                    v -> v.getStatusCode().isGood());
                assertEquals(21, value.getValue().getValue());
                assertEquals(false, Dnp3GatewayHook.get().getDriverInstance("OldRtu").getConfig().advanced().directOperateEnabled());
            }
        }
    }
}
