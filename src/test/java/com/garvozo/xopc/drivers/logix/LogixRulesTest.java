package com.garvozo.xopc.drivers.logix;

import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.PortSegment;
import com.digitalpetri.enip.logix.structs.SymbolInstance;
import com.digitalpetri.enip.logix.structs.TemplateAttributes;
import com.digitalpetri.enip.logix.structs.TemplateInstance;
import com.digitalpetri.enip.logix.structs.TemplateMember;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseHash;
import com.garvozo.xopc.drivers.logix.browse.LogixBrowseState;
import com.garvozo.xopc.drivers.logix.browse.TagPathType;
import com.garvozo.xopc.drivers.logix.requests.FragmentedLogixWriteItem;
import com.garvozo.xopc.drivers.logix.requests.LogixWriteItem;
import com.garvozo.xopc.drivers.logix.requests.WriteOptimizer;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.util.ConnectionPathParser;
import com.garvozo.xopc.drivers.logix.util.SymbolTypeUtil;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the Logix driver's jobs rest on: connection paths, symbol types, tag paths and write packing.
 */
class LogixRulesTest {

    private static final TemplateInstance LONG_STRING = new TemplateInstance("LONGSTR", 0x8101,
        new TemplateAttributes(0x2222, 2, 10, 1004),
        List.of(new TemplateMember("LEN", 0, 0xC4, 0), new TemplateMember("DATA", 1000, 0x20C2, 4)));

    private static final TemplateInstance MOTOR = new TemplateInstance("Motor", 0x8100,
        new TemplateAttributes(0x1234, 2, 10, 8),
        List.of(new TemplateMember("Speed", 0, 0xCA, 0), new TemplateMember("Count", 0, 0xC4, 4)));

    private static LogixBrowseState state(TagPathType pathType) {
        Map<String, SymbolInstance> globals = new java.util.HashMap<>();
        globals.put("Big", new SymbolInstance(null, "Big", 2, 0x8101, 0, 0, 0));
        globals.put("Motors", new SymbolInstance(null, "Motors", 3, 0xA100, 4, 0, 0));
        IntStream.range(0, 30).forEach(i ->
            globals.put("D" + i, new SymbolInstance(null, "D" + i, 10 + i, 0xC4, 0, 0, 0)));
        return new LogixBrowseState(globals, Map.of(), Map.of(0x101, LONG_STRING, 0x100, MOTOR),
            LogixBrowseHash.EMPTY_BROWSE_HASH, pathType);
    }

    @Test
    void connectionPathIsPortAddressPairs() {
        List<EPathSegment> path = ConnectionPathParser.parseUnsafe("1,3,2,127.0.0.9,1,8#12");

        assertEquals(3, path.size());
        assertEquals(1, ((PortSegment) path.get(0)).getPortId());
        assertArrayEquals(new byte[]{3}, ((PortSegment) path.get(0)).getLinkAddress());
        assertArrayEquals("127.0.0.9".getBytes(), ((PortSegment) path.get(1)).getLinkAddress());
        assertArrayEquals(new byte[]{10}, ((PortSegment) path.get(2)).getLinkAddress());

        assertThrows(IllegalArgumentException.class, () -> ConnectionPathParser.parseUnsafe("1,0,2"));
        assertTrue(ConnectionPathParser.parse("x,0").isEmpty());
    }

    @Test
    void symbolTypeWordDecodes() {
        assertTrue(SymbolTypeUtil.isStructured(0x8FCE));
        assertEquals(0xFCE, SymbolTypeUtil.templateId(0x8FCE));
        assertTrue(SymbolTypeUtil.isAtomic(0x00C4));
        assertEquals(1, SymbolTypeUtil.dimensionCount(0x20C4));
        assertEquals(3, SymbolTypeUtil.dimensionCount(0x60C4));
        assertTrue(SymbolTypeUtil.reserved(0x1068));
        assertFalse(SymbolTypeUtil.isArray(0x8100));
    }

    @Test
    void tagPathsAreSymbolicOrByInstanceIdFromFirmware21() {
        String symbolic = ByteBufUtil.hexDump(encode(state(TagPathType.SYMBOLIC), "Motors[2].Count"));
        String instance = ByteBufUtil.hexDump(encode(state(TagPathType.INSTANCE), "Motors[2].Count"));

        // 'Motors' [2] 'Count'
        assertEquals("91064d6f746f72732802" + "9105436f756e7400", symbolic.substring(2));
        // class 0x6B, instance 3, element 2, member 1
        assertEquals("206b240328022801", instance.substring(2));

        LogixStructuredTag motors = (LogixStructuredTag) state(TagPathType.SYMBOLIC).tag("Motors").orElseThrow();
        assertEquals(List.of("Motors[0]", "Motors[1]", "Motors[2]", "Motors[3]"), motors.getChildren());
    }

    private static io.netty.buffer.ByteBuf encode(LogixBrowseState state, String address) {
        return com.digitalpetri.enip.cip.epath.EPath.encode(state.tag(address).orElseThrow().getTagPath(), Unpooled.buffer());
    }

    @Test
    void writeOptimizerPacksSmallWritesAndFragmentsLargeOnes() {
        LogixBrowseState state = state(TagPathType.SYMBOLIC);
        List<LogixWriteItem> items = new ArrayList<>();
        IntStream.range(0, 30).forEach(i -> items.add(writeItem(state, "D" + i)));
        items.add(writeItem(state, "Big"));

        WriteOptimizer.WriteOptimizationResult result = new WriteOptimizer(500).optimizeWriteItems(items, false);

        List<List<LogixWriteItem>> packets = result.getWriteItems();
        assertTrue(packets.size() >= 2, "30 DINT writes do not fit in one 500-byte packet");
        assertEquals(30, packets.stream().mapToInt(List::size).sum());

        assertEquals(1, result.getFragmentedWriteItems().size());
        FragmentedLogixWriteItem big = result.getFragmentedWriteItems().get(0);
        assertEquals("Big", big.getWriteItem().getAddress());
        int size = big.getFragmentSize();
        assertTrue(size < 500);
        assertEquals(IntStream.range(0, (1006 + size - 1) / size).map(i -> i * size).boxed().collect(Collectors.toList()),
            IntStream.of(big.getOffsets()).boxed().collect(Collectors.toList()));
    }

    private static LogixWriteItem writeItem(LogixBrowseState state, String address) {
        WriteItem item = new WriteItem() {
            @Override
            public Variant getWriteValue() {
                return new Variant(1);
            }

            @Override
            public void setWriteStatus(StatusCode status) {}

            @Override
            public String getAddress() {
                return address;
            }

            @Override
            public NodeId getNodeId() {
                return NodeId.NULL_VALUE;
            }

            @Override
            public Object getAddressObject() {
                return null;
            }

            @Override
            public void setAddressObject(Object addressObject) {}
        };
        return new LogixWriteItem(state.tag(address).orElseThrow(), item);
    }

}
