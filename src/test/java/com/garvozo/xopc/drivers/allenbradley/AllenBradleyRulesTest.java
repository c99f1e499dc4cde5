package com.garvozo.xopc.drivers.allenbradley;

import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.drivers.allenbradley.address.ABAddress;
import com.garvozo.xopc.drivers.allenbradley.address.ABControlLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.address.ABMicroLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.address.ABPLC5Address;
import com.garvozo.xopc.drivers.allenbradley.address.ABSLCAddress;
import com.garvozo.xopc.drivers.allenbradley.protocol.EIPProtocol;
import com.garvozo.xopc.drivers.allenbradley.transport.ABSLCTransport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The rules the Allen-Bradley drivers' jobs rest on: PCCC and Logix addresses, the PCCC read optimizer, EtherNet/IP
 * framing.
 */
class AllenBradleyRulesTest {

    @Test
    void pcccAddressesNameFileTypeElementSubElementAndBit() throws Exception {
        ABAddress n = new ABSLCAddress("N7:12");
        assertEquals(7, n.getFileNumber());
        assertEquals(12, n.getElementNumber());
        assertEquals(137, n.getFileTypeCode());
        assertEquals(OpcUaDataType.Int16, n.getDataType());

        // sub-element names are looked up in the file table, which the drivers create before parsing
        ABMicroLogixAddress.getABFileInfo();
        ABAddress acc = new ABMicroLogixAddress("T4:0.ACC");
        assertEquals(134, acc.getFileTypeCode());
        assertEquals(2, acc.getSubElementNumber());

        ABAddress bit = new ABSLCAddress("B3:0/5");
        assertEquals(0x20, bit.getBitMask());

        assertEquals(OpcUaDataType.Float, new ABMicroLogixAddress("F8:1").getDataType());
        assertEquals(OpcUaDataType.String, new ABSLCAddress("ST9:0.STR").getDataType());
        assertEquals(OpcUaDataType.Int32, new ABMicroLogixAddress("L10:0").getDataType());
        assertEquals(OpcUaDataType.Float, new ABPLC5Address("F8:0").getDataType());

        assertThrows(Exception.class, () -> new ABSLCAddress("Q9:0"));
    }

    @Test
    void logixAddressesSplitTheScopedTagFromItsMemberPath() {
        assertEquals(List.of("Global.Motor1", "Temps[1]"), ABControlLogixAddress.separateTagPath("Global.Motor1.Temps[1]"));
        assertEquals(List.of("MainProgram.Step"), ABControlLogixAddress.separateTagPath("MainProgram.Step"));
        assertEquals(List.of("Global.Motor1", "Inner.Value"), ABControlLogixAddress.separateTagPath("Global.Motor1.Inner.Value"));
    }

    @Test
    void pcccReadsAreGroupedByFileAndSplitAtTheBlockSize() {
        List<Item> items = new ArrayList<>();
        for (String address : List.of("N7:0", "N7:5", "F8:0", "N7:200", "N7:1", "Q1:0")) {
            items.add(new Item(address));
        }
        List<List<? extends ReadItem>> groups = new ABSLCTransport(null, true).optimizeReads(items, null);

        List<List<String>> addresses = new ArrayList<>();
        for (List<? extends ReadItem> group : groups) {
            addresses.add(group.stream().map(ReadItem::getAddress).toList());
        }
        assertEquals(3, addresses.size(), addresses.toString());
        assertEquals(List.of("N7:0", "N7:1", "N7:5"), addresses.stream().filter(g -> g.contains("N7:0")).findFirst().orElseThrow());
        assertEquals(List.of("N7:200"), addresses.stream().filter(g -> g.contains("N7:200")).findFirst().orElseThrow());
        assertFalse(items.get(5).value.getStatusCode().isGood());
    }

    @Test
    void eipFramesCarryTheirLengthAndTransaction() {
        EIPProtocol eip = new EIPProtocol();
        ByteBuffer data = ByteBuffer.wrap(new byte[]{0x4C, 0x02, 0x20, 0x6B, 0x24, 0x01});

        ByteBuffer unconnected = eip.wrap(data, (short) 0x1234);
        assertEquals(24 + 16 + 6, eip.getMessageLength(unconnected.duplicate()));
        assertEquals(0x1234, eip.getTransaction(unconnected));
        ByteBuffer unwrapped = eip.unwrap(unconnected.duplicate());
        assertEquals(0x4C, unwrapped.get(0));
        assertEquals(6, unwrapped.remaining());

        ByteBuffer address = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0x0A0B0C0D);
        ByteBuffer connected = eip.wrap(address, ByteBuffer.wrap(new byte[]{0x0A, 0x02}), (short) 7);
        eip.updateTransaction(connected, (short) 99);
        // connected replies are matched by their sequence count
        assertEquals(99, eip.getTransaction(connected));
        assertEquals(0x0A, eip.unwrap(connected.duplicate()).get(0));
    }

    private static final class Item implements ReadItem {
        private final String address;
        private Object addressObject;
        private DataValue value;

        Item(String address) {
            this.address = address;
        }

        @Override
        public void setValue(DataValue value) {
            this.value = value;
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public NodeId getNodeId() {
            return null;
        }

        @Override
        public Object getAddressObject() {
            return addressObject;
        }

        @Override
        public void setAddressObject(Object addressObject) {
            this.addressObject = addressObject;
        }
    }
}
