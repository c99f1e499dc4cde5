package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.dnp3.master.Dnp3Master;
import com.garvozo.dnp3.master.Dnp3MasterConfig;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.header.AbstractCountRange;
import com.garvozo.xopc.drivers.dnp3.addressing.Dnp3Address;
import com.garvozo.xopc.drivers.dnp3.requests.optimizer.WriteOptimizer;
import com.garvozo.xopc.drivers.dnp3.util.AliasedPoint;
import com.garvozo.xopc.drivers.dnp3.util.CsvUtil;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The rules the DNP3 jobs rest on: address parsing, the write optimizer's grouping and the aliased points CSV.
 */
class Dnp3RulesTest {

    @Test
    void addressesParseTheGroupVariationIndexAfterTheLastColon() {
        assertEquals(Optional.of(new Dnp3Address(30, 1, 7)), Dnp3Address.parse("AnalogInput:007:g30v1i7"));
        assertEquals(Optional.of(new Dnp3Address(1, 2, 0)), Dnp3Address.parse("Aliased Points/Station/Breaker:g1v2i0"));
        assertEquals(Optional.of(new Dnp3Address(110, 255, 3)), Dnp3Address.parse("g110v255i3"));
        assertEquals(Optional.empty(), Dnp3Address.parse("Internal Indicators:IIN1.4"));
        assertEquals(Optional.empty(), Dnp3Address.parse("AnalogInput:g30v1"));
    }

    @Test
    void csvRowsBecomeAliasedPointsWithFoldersAndOptionalDescription() {
        List<AliasedPoint> points = CsvUtil.importFrom(new StringReader(
            "g1v2i0, Station/Bay 1/Breaker ,\"Breaker, main\"\ng30v1i1,Load\n"));

        assertEquals(2, points.size());
        assertEquals("g1v2i0", points.get(0).getAddress());
        assertEquals("Breaker", points.get(0).getDisplayName());
        assertEquals(Optional.of("Station/Bay 1"), points.get(0).getFolderPath());
        assertEquals(Optional.of("Breaker, main"), points.get(0).getDesc());
        assertEquals("/Load", points.get(1).getFullPath());
        assertEquals(Optional.empty(), points.get(1).getDesc());
    }

    private static final class Item implements Dnp3WriteItem {
        final Dnp3Address address;
        final Object value;

        Item(int group, int variation, int index, Object value) {
            this.address = new Dnp3Address(group, variation, index);
            this.value = value;
        }

        @Override
        public DataValue getValue() {
            return new DataValue(new Variant(value));
        }

        @Override
        public void setStatus(StatusCode statusCode) {
        }

        @Override
        public int getGroup() {
            return address.getGroup();
        }

        @Override
        public int getVariation() {
            return address.getVariation();
        }

        @Override
        public int getIndex() {
            return address.getIndex();
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> headers(Object request) throws Exception {
        Field field = request.getClass().getDeclaredField("headers");
        field.setAccessible(true);
        List<String> headers = new ArrayList<>();
        for (Dnp3ObjectHeader header : (List<Dnp3ObjectHeader>) field.get(request)) {
            String range = header.getRange() instanceof AbstractCountRange count ? "x" + count.getCount() : "";
            headers.add("g" + header.getGroup() + "v" + header.getVariation() + range);
        }
        return headers;
    }

    @Test
    void binaryWritesGroupIntoCrobsAndPatternBlocksByValueAndGap() throws Exception {
        WriteOptimizer optimizer = new WriteOptimizer(new Dnp3Master(new Dnp3MasterConfig.Builder("127.0.0.1").build()), true);

        var requests = optimizer.optimizeBinary(new ArrayList<>(List.of(
            new Item(10, 2, 0, true), new Item(10, 2, 1, true), new Item(10, 2, 2, true),
            new Item(10, 2, 5, false), new Item(10, 2, 400, false))));

        List<List<String>> all = new ArrayList<>();
        for (var request : requests) {
            all.add(headers(request));
        }
        // latched-off 5 and 400 are too far apart for one pattern: two CROBs in one request; 0-2 one PCB
        assertEquals(List.of(List.of("g12v1x1", "g12v1x1"), List.of("g12v2x1")), all);
    }

    @Test
    void analogWritesGroupContiguousIndexesByVariation() throws Exception {
        WriteOptimizer optimizer = new WriteOptimizer(new Dnp3Master(new Dnp3MasterConfig.Builder("127.0.0.1").build()), false);

        var requests = optimizer.optimizeAnalog(new ArrayList<>(List.of(
            new Item(40, 1, 0, 1), new Item(40, 1, 1, 2), new Item(40, 1, 2, 3), new Item(40, 1, 4, 4),
            new Item(40, 3, 0, 1.5f))));

        assertEquals(1, requests.size());
        List<String> headers = headers(requests.get(0));
        headers.sort(null);
        assertEquals(List.of("g41v1x1", "g41v1x3", "g41v3x1"), headers);
    }
}
