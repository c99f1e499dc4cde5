package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.xopc.driver.api.items.ReadItem;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ModbusReadOptimizerTest {

    private static ModbusTcpConfig settings(int maxHr, boolean spanGaps, boolean multiple) {
        ModbusTcpConfig d = ModbusTcpConfig.DEFAULT;
        return new ModbusTcpConfig(d.connectivity(),
            new ModbusTcpConfig.RequestOptimization(maxHr, 123, 125, 2000, 2000, 1, spanGaps),
            d.writeRequests(), new ModbusTcpConfig.ReadRequests(multiple, true, true), d.advanced(), d.stringHandling());
    }

    private static List<String> group(ModbusTcpConfig settings, String... addresses) {
        List<ReadItem> items = new ArrayList<>();
        for (String a : addresses) {
            Item item = new Item(a);
            item.setAddressObject(AbstractModbusDriver.parse(a));
            items.add(item);
        }
        return AbstractModbusDriver.group(items, settings).stream()
            .map(g -> g.stream().map(ReadItem::getAddress).collect(Collectors.joining(",")))
            .collect(Collectors.toList());
    }

    @Test
    void contiguousAndGappedItemsShareARequestWithinTheMaximum() {
        assertEquals(List.of("HR1,HRI2,HR10"), group(settings(125, true, true), "HR10", "HR1", "HRI2"));
        // HR1..HR10 spans 10 registers
        assertEquals(List.of("HR1,HRI2", "HR10"), group(settings(9, true, true), "HR10", "HR1", "HRI2"));
    }

    @Test
    void gapsSplitRequestsUnlessSpanned() {
        assertEquals(List.of("HR1,HRI2", "HR10"), group(settings(125, false, true), "HR1", "HRI2", "HR10"));
    }

    @Test
    void withoutMultipleReadsEachAddressIsReadAlone() {
        assertEquals(List.of("HR1,HR1:3", "HR2"), group(settings(125, true, false), "HR1", "HR2", "HR1:3"));
    }

    @Test
    void unitsAndTablesGoToSeparateRequests() {
        ModbusTcpConfig d = ModbusTcpConfig.DEFAULT;
        List<ReadItem> items = new ArrayList<>();
        for (String a : new String[]{"HR1", "2.HR2", "IR1", "C1", "HR3"}) {
            items.add(new Item(a));
        }
        // optimizeRead is an instance method; the unit/table split uses the same constraints
        List<List<ReadItem>> byUnit = new com.garvozo.xopc.drivers.modbus2.requests.optimizer.constraints.UnitIdConstraint<ReadItem>()
            .constrain(withAddresses(items));
        assertEquals(2, byUnit.size());
        assertEquals(3, new com.garvozo.xopc.drivers.modbus2.requests.optimizer.constraints.ModbusTableConstraint<ReadItem>()
            .constrain(byUnit.get(0)).size());
    }

    private static List<ReadItem> withAddresses(List<ReadItem> items) {
        items.forEach(i -> i.setAddressObject(AbstractModbusDriver.parse(i.getAddress())));
        return items;
    }

    static class Item implements ReadItem {
        private final String address;
        private Object addressObject;
        DataValue value;

        Item(String address) {
            this.address = address;
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public NodeId getNodeId() {
            return new NodeId(2, address);
        }

        @Override
        public Object getAddressObject() {
            return addressObject;
        }

        @Override
        public void setAddressObject(Object addressObject) {
            this.addressObject = addressObject;
        }

        @Override
        public void setValue(DataValue value) {
            this.value = value;
        }
    }
}
