package com.garvozo.xopc.drivers.siemens;

import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.browsing.FolderNode;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7Area;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.awl.AWL;
import com.garvozo.xopc.drivers.siemens.awl.Assignment;
import com.garvozo.xopc.drivers.siemens.awl.DataBlock;
import com.garvozo.xopc.drivers.siemens.awl.Type;
import com.garvozo.xopc.drivers.siemens.awl.parser.AWLParser;
import com.garvozo.xopc.drivers.siemens.factories.TimerValueConverter;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.Constraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.ConstraintProcessor;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.ReadAddressConstraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.ReadRequestConstraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.ReadResponseConstraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.WriteRequestConstraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.WriteResponseConstraint;
import com.garvozo.xopc.drivers.siemens.structs.ReadAddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.ReadResult;
import com.garvozo.xopc.drivers.siemens.structs.WriteAddressBlock;
import com.garvozo.xopc.drivers.siemens.structs.converters.CounterValueConverter;
import com.garvozo.xopc.drivers.siemens.structs.extractors.CounterValueExtractor;
import com.garvozo.xopc.drivers.siemens.structs.extractors.TimerValueExtractor;
import com.garvozo.xopc.drivers.siemens.util.S7ByteUtilities;

import java.io.StringReader;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.junit.jupiter.api.Test;

import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint;
import static org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.ushort;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The rules the S7 jobs rest on: address syntax, packing against the PDU size, BCD timers and counters, date and
 * time, strings, and AWL parsing.
 */
class S7RulesTest {

    @Test
    void addressesOfEveryForm() {
        assertAddress("MX10.3", S7Area.FLAGS, 0, S7DataType.BIT, 10, 3, -1, -1);
        assertAddress("IB7", S7Area.INPUTS, 0, S7DataType.BYTE, 7, -1, -1, -1);
        assertAddress("qc2", S7Area.OUTPUTS, 0, S7DataType.CHAR, 2, -1, -1, -1);
        assertAddress("MW100", S7Area.FLAGS, 0, S7DataType.WORD, 100, -1, -1, -1);
        assertAddress("MI4", S7Area.FLAGS, 0, S7DataType.INT, 4, -1, -1, -1);
        assertAddress("QD8", S7Area.OUTPUTS, 0, S7DataType.DWORD, 8, -1, -1, -1);
        assertAddress("DB12,DI40", S7Area.DATA_BLOCKS, 12, S7DataType.DINT, 40, -1, -1, -1);
        assertAddress("DB1,REAL4", S7Area.DATA_BLOCKS, 1, S7DataType.REAL, 4, -1, -1, -1);
        assertAddress("DB1,LI8", S7Area.DATA_BLOCKS, 1, S7DataType.LINT, 8, -1, -1, -1);
        assertAddress("DB1,LREAL16", S7Area.DATA_BLOCKS, 1, S7DataType.LREAL, 16, -1, -1, -1);
        assertAddress("DB1,DT24", S7Area.DATA_BLOCKS, 1, S7DataType.DATE_AND_TIME, 24, -1, -1, -1);
        assertAddress("DB3,STRING10.20", S7Area.DATA_BLOCKS, 3, S7DataType.STRING, 10, 20, -1, -1);
        assertAddress("MSTRING0", S7Area.FLAGS, 0, S7DataType.STRING, 0, S7Address.MAX_STRING_LENGTH, -1, -1);
        assertAddress("MW0[3]", S7Area.FLAGS, 0, S7DataType.WORD, 0, -1, 3, -1);
        assertAddress("DB2,W0[3][4]", S7Area.DATA_BLOCKS, 2, S7DataType.WORD, 0, -1, 3, 4);
        assertAddress("T5", S7Area.TIMERS, 0, S7DataType.DWORD, 5, -1, -1, -1);
        assertAddress("C17", S7Area.COUNTERS, 0, S7DataType.WORD, 17, -1, -1, -1);

        for (String bad : List.of("", "ZW0", "MQ0", "DB,W0", "DB1W0", "MW", "MX0.", "MX0.9", "MW0[1", "MW0[1][2][3]", "MW0.1[2]")) {
            assertNull(S7Address.fromString(bad), bad);
        }
        assertEquals("DB3,STRING10.20", S7Address.fromString("db3,string10.20").toString());
    }

    private static void assertAddress(String text, S7Area area, int block, S7DataType type, int address, int bit,
                                      int row, int column) {
        S7Address a = S7Address.fromString(text);
        List<Object> expected = List.of(area, block, type, address, bit, row, column);
        assertEquals(expected, a == null ? null : List.<Object>of(a.getArea(), a.getBlockNumber(),
            a.getS7DataType(), a.getAddress(), a.getBit(), a.getRow(), a.getColumn()), text);
    }

    @Test
    void readsAreGroupedBySectionAndPackedAgainstThePduSize() {
        List<List<ReadItem>> groups = new ConstraintProcessor<ReadItem>().process(
            readItems("MW0", "MX3.1", "MB130", "DB1,W0", "DB2,W0"), List.of(new ReadAddressConstraint()));
        List<ReadAddressBlock> blocks = groups.stream().map(ReadAddressBlock::new).toList();
        assertEquals(List.of(4, 1, 2, 2), blocks.stream().map(ReadAddressBlock::getLength).toList());
        assertEquals(130 * 8, blocks.get(1).getStartAddress());

        // request size: 12 bytes per block, 228 of a 240 PDU
        assertEquals(List.of(19, 11), readRequests(240, 30, "W0"));
        assertEquals(List.of(30), readRequests(480, 30, "W0"));
        // response size: 4 header bytes and 102 bytes per string
        assertEquals(List.of(2, 1), readRequests(240, 3, "STRING0.100"));
    }

    private static List<Integer> readRequests(int pduSize, int dataBlocks, String address) {
        List<ReadAddressBlock> blocks = new ArrayList<>();
        for (int db = 1; db <= dataBlocks; db++) {
            blocks.add(new ReadAddressBlock(readItems("DB" + db + "," + address)));
        }
        List<Constraint<ReadAddressBlock>> constraints = List.of(
            new ReadRequestConstraint((short) pduSize), new ReadResponseConstraint((short) pduSize));
        return new ConstraintProcessor<ReadAddressBlock>().process(blocks, constraints).stream()
            .map(List::size).toList();
    }

    @Test
    void writesArePackedAgainstThePduSize() {
        List<WriteAddressBlock> blocks = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            blocks.add(new WriteAddressBlock(new ArrayList<>(List.of(writeItem("DB1,D" + i * 4)))));
        }
        List<Constraint<WriteAddressBlock>> constraints = List.of(
            new WriteRequestConstraint((short) 240), new WriteResponseConstraint((short) 240));

        // 12 + 4 + 5 bytes per double word in 228
        assertEquals(List.of(10, 2), new ConstraintProcessor<WriteAddressBlock>().process(blocks, constraints)
            .stream().map(List::size).toList());
    }

    @Test
    void timersAndCountersAreBcdWithATimeBase() {
        S7Address timer = S7Address.fromString("T1");
        TimerValueConverter timers = new TimerValueConverter(ByteOrder.BIG_ENDIAN);
        assertArrayEquals(new byte[]{0x09, (byte) 0x99}, timers.convertValue(new Variant(uint(9990)), timer));
        assertArrayEquals(new byte[]{0x12, 0x00}, timers.convertValue(new Variant(uint(20000)), timer));
        assertArrayEquals(new byte[]{0x31, 0x23}, timers.convertValue(new Variant(uint(1230000)), timer));

        assertEquals(uint(20000), extract(TimerValueExtractor.get(ByteOrder.BIG_ENDIAN), timer, 0x12, 0x00));
        assertEquals(uint(123000), extract(TimerValueExtractor.get(ByteOrder.BIG_ENDIAN), timer, 0x21, 0x23));

        S7Address counter = S7Address.fromString("C1");
        assertArrayEquals(new byte[]{0x09, (byte) 0x87},
            new CounterValueConverter(ByteOrder.BIG_ENDIAN).convertValue(new Variant(ushort(987)), counter));
        assertEquals(ushort(999), extract(CounterValueExtractor.get(ByteOrder.BIG_ENDIAN), counter, 0x09, 0x99));
    }

    private static Object extract(com.garvozo.xopc.drivers.siemens.structs.extractors.ValueExtractor extractor,
                                  S7Address address, int b0, int b1) {
        List<ReadItem> items = readItems(address.toString());
        ReadAddressBlock block = new ReadAddressBlock(items);
        ReadResult result = new ReadResult((byte) 0xFF, (byte) 0x09, 2, new byte[]{(byte) b0, (byte) b1});
        return extractor.extractValue(block, result, items.get(0)).getValue().getValue();
    }

    @Test
    void dateAndTimeAndStringsHaveTheS7Layout() {
        LocalDateTime local = LocalDateTime.of(2024, 2, 29, 13, 45, 56, 789_000_000);
        DateTime dateTime = new DateTime(local.atZone(ZoneId.systemDefault()).toInstant());

        byte[] bytes = S7ByteUtilities.getDateAndTimeBytes(dateTime);
        // BCD year, month, day, hour, minute, second, ms (2 digits), ms (1 digit) and day of week (Thursday = 5)
        assertArrayEquals(new byte[]{0x24, 0x02, 0x29, 0x13, 0x45, 0x56, 0x78, (byte) 0x95}, bytes);
        assertEquals(dateTime, S7ByteUtilities.getDateAndTimeDataValue(bytes, 0).getValue().getValue());

        byte[] string = S7ByteUtilities.getStringBytes(S7Address.fromString("DB1,STRING0.4"), "hello");
        assertArrayEquals(new byte[]{4, 4, 'h', 'e', 'l', 'l'}, string);
        assertEquals("hell", S7ByteUtilities.getS7StringDataValue(string, 0).getValue().getValue());
    }

    @Test
    void awlFilesParseIntoTypesAndDataBlocks() throws Exception {
        String awl = """
            TYPE UDT 7
              STRUCT
               A : BOOL ;
              END_STRUCT ;
            END_TYPE
            TYPE UDT 8
              STRUCT
               B : REAL ;
              END_STRUCT ;
            END_TYPE

            DATA_BLOCK DB 5
            TITLE = Recipe // a comment
            VERSION : 0.1
              STRUCT
               Level : INT := 3;
               Name : STRING [16] ;
               Temps : ARRAY [1 .. 10] OF REAL ;
               Grid : ARRAY [0 .. 2, 0 .. 3] OF WORD ;
               Motor : UDT 7 ;
               Valve : UDT 8 ;
               Pumps : ARRAY [1 .. 3] OF UDT 8 ;
               Inner : STRUCT
                X : DINT ;
               END_STRUCT ;
               Note : STRING ;
               Tag : STRING [4] ;
              END_STRUCT ;
            BEGIN
               Level := 5;
            END_DATA_BLOCK
            """;
        AWL parsed = (AWL) new AWLParser(new StringReader(awl)).parse().value;

        assertEquals("7", parsed.getUdts().get(0).getName());
        DataBlock db = parsed.getDataBlocks().get(0);
        assertEquals("5", db.getId());

        List<Assignment> a = db.getStruct().getAssignments();
        assertEquals(List.of("Level", "Name", "Temps", "Grid", "Motor", "Valve", "Pumps", "Inner", "Note",
            "Tag"),
            a.stream().map(Assignment::getName).toList());
        assertEquals(List.of(Type.INT, Type.STRING, Type.REAL, Type.WORD, Type.UDT, Type.UDT, Type.UDT, Type.STRUCT,
            Type.STRING, Type.STRING),
            a.stream().map(Assignment::getType).toList());
        // a STRING without a length holds 254 characters
        assertEquals(List.of(16, 254, 4), List.of(a.get(1).getLength(), a.get(8).getLength(), a.get(9).getLength()));
        assertEquals(2, a.get(3).getDims().length);
        assertEquals(List.of("7", "8"), List.of(a.get(4).getUdtName(), a.get(5).getUdtName()));
        assertEquals("X", a.get(7).getStruct().getAssignments().get(0).getName());

        // a string takes its length and two header bytes; arrays are not made into nodes but take their room, an array
        // of structures shows its first element
        Map<String, BrowseNode> nodes = new LinkedHashMap<>();
        new AWLProcessor(parsed, new FolderNode(""), nodes).process();
        assertEquals(List.of("DB5", "DB5,I0", "DB5,STRING2.16", "DB5/Motor", "DB5,W84", "DB5/Valve", "DB5,REAL86",
            "DB5/Pumps", "DB5,REAL90", "DB5/Inner", "DB5,DI102", "DB5,STRING106.254", "DB5,STRING362.4"),
            List.copyOf(nodes.keySet()));
    }

    private static List<ReadItem> readItems(String... addresses) {
        List<ReadItem> items = new ArrayList<>();
        for (String address : addresses) {
            items.add(new Item(address));
        }
        return items;
    }

    private static WriteItem writeItem(String address) {
        return new Item(address);
    }

    private static final class Item implements ReadItem, WriteItem {
        private final String address;
        private Object addressObject;

        Item(String address) {
            this.address = address;
            this.addressObject = S7Address.fromString(address);
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public NodeId getNodeId() {
            return new NodeId(1, address);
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
        }

        @Override
        public Variant getWriteValue() {
            return Variant.NULL_VALUE;
        }

        @Override
        public void setWriteStatus(StatusCode status) {
        }
    }
}
