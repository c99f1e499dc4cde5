/*
 * Plans static data reads by turning read items into DNP3 object headers and packing those headers
 * into ReadStaticDataRequest instances sized to the master's maximum fragment size. Items are
 * split by group and variation, sorted, and cut into contiguous index runs, and each run gets one
 * header in byHeader. Headers are then regrouped by group number and packed into requests whose
 * estimated size fits the fragment, so one request never mixes groups. byHeader maps each packed
 * header back to the items it reads.
 */
package com.garvozo.xopc.drivers.dnp3.requests.optimizer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.header.AbstractRange;
import com.garvozo.dnp3.objects.header.NoRange;
import com.garvozo.dnp3.objects.header.StartStopIndex2;
import com.garvozo.xopc.drivers.dnp3.Dnp3Driver;
import com.garvozo.xopc.drivers.dnp3.Dnp3ReadItem;
import com.garvozo.xopc.drivers.dnp3.addressing.GroupVariationIndex;
import com.garvozo.xopc.drivers.dnp3.requests.ReadStaticDataRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReadOptimizer {

    /**
     * Read once from the master config in the constructor; later config changes are not picked up
     * here.
     */
    private final int maxFragmentSize;
    private final Dnp3Driver driver;

    private static final int APP_REQ_HEADER = 2; // control + function code
    private static final int GROUP_VAR_PREFIX = 3; // group, variation, qualifier

    public ReadOptimizer(Dnp3Driver driver) {
        this.driver = driver;
        this.maxFragmentSize = driver.getMaster().getConfig().getMaxFragmentSize();
    }

    public <T extends Dnp3ReadItem> List<ReadStaticDataRequest> optimize(List<T> items) {
        List<ReadStaticDataRequest> optimized = Lists.newArrayList();

        Map<Dnp3ObjectHeader, List<T>> byHeader = Maps.newHashMap();

        // Group by group + variation
        Map<Integer, List<T>> byGroup = items.stream().collect(Collectors.groupingBy(GroupVariationIndex::getGroup));

        byGroup.forEach((group, itemsInGroup) -> {
            Map<Integer, List<T>> byVariation = itemsInGroup.stream().collect(Collectors.groupingBy(GroupVariationIndex::getVariation));
            byVariation.forEach((variation, itemsInVariation) -> {
                List<List<T>> optimizedItems = optimizeItems(itemsInVariation);
                for (List<T> list : optimizedItems) {
                    Dnp3ObjectHeader header = headerForItems(list);
                    byHeader.put(header, list);
                }
            });
        });

        // Coalesce headers by group number up to fragment size
        Map<Integer, List<Dnp3ObjectHeader>> groupedHeaders = byHeader.keySet().stream()
            .collect(Collectors.groupingBy(Dnp3ObjectHeader::getGroup));

        groupedHeaders.values().stream().forEach(listOfHeaders -> {
            List<List<Dnp3ObjectHeader>> optimizedHeaders = optimizeHeaders(Lists.newArrayList(listOfHeaders));

            for (List<Dnp3ObjectHeader> headers : optimizedHeaders) {
                // Items are collected in the same order as the headers of this request.
                List<T> itemsForHeaders = headers.stream()
                    .flatMap(h -> byHeader.get(h).stream())
                    .collect(Collectors.toList());

                ReadStaticDataRequest request = new ReadStaticDataRequest(driver.getMaster(), headers, itemsForHeaders);
                optimized.add(request);
            }
        });


        return optimized;
    }

    private <T extends Dnp3ReadItem> Dnp3ObjectHeader headerForItems(List<T> next) {
        int g = next.get(0).getGroup();
        int v = next.get(0).getVariation();

        int startIndex = next.get(0).getIndex();
        int stopIndex = next.get(next.size() - 1).getIndex();

        // Conformance level 2 with variation 0 gets no range; every other case gets a start/stop
        // index range.
        AbstractRange range = getRange(startIndex, stopIndex, v);

        return new Dnp3ObjectHeader(g, v, PrefixType.PACKED_NO_INDEX, range);
    }

    private AbstractRange getRange(int startIndex, int stopIndex, int variation) {
        if (driver.getConformanceLevel() == 2 && variation == 0) {
            // Level 2 allows "no range" requests
            return NoRange.INSTANCE;
        } else {
            return new StartStopIndex2(startIndex, stopIndex);
        }
    }

    /**
     * Sorts the caller's list in place. For example, indexes 1, 2, 3, 7, 8 give the runs [1, 2, 3]
     * and [7, 8]. A repeated index stays in the current run, because it is not more than one past
     * the previous index.
     */
    private <T extends Dnp3ReadItem> List<List<T>> optimizeItems(List<T> items) {
        List<List<T>> optimized = Lists.newArrayList();

        // Sort by index
        items.sort((i1, i2) -> i1.getIndex() - i2.getIndex());

        // Only compared once current already holds an item, so this starting value never affects
        // the result.
        int lastIndex = 0;
        List<T> current = Lists.newArrayList();

        // Consolidate items into contiguous ranges
        for (T item : items) {
            if (current.isEmpty()) {
                current.add(item);
            }
            // Start a new block whenever there's a gap in the indexes
            else if (item.getIndex() > lastIndex + 1) {
                optimized.add(current);
                current = Lists.newArrayList();
                current.add(item);
            }
            else {
                current.add(item);
            }

            lastIndex = item.getIndex();
        }

        if (!current.isEmpty()) {
            optimized.add(current);
        }

        return optimized;
    }

    /**
     * Packs greedily in input order. With maxFragmentSize 2048, 292 headers cost 2 + 2044 = 2046
     * bytes and fit, while a 293rd would make 2053, so that header starts the next request.
     */
    private List<List<Dnp3ObjectHeader>> optimizeHeaders(List<Dnp3ObjectHeader> headers) {
        List<List<Dnp3ObjectHeader>> optimized = Lists.newArrayList();

        List<Dnp3ObjectHeader> current = Lists.newArrayList();

        // Consolidate headers, calculating requests size w/ each header added
        for (Dnp3ObjectHeader header : headers) {
            current.add(header);

            if (APP_REQ_HEADER + requestSize(current) > maxFragmentSize) {
                current.remove(header);
                optimized.add(current);

                current = Lists.newArrayList();
                current.add(header);
            }
        }

        if (!current.isEmpty()) {
            optimized.add(current);
        }

        return optimized;
    }

    /**
     * Charges a fixed 7 bytes per header, even when the range is NoRange.
     */
    private int requestSize(List<Dnp3ObjectHeader> headers) {
        // Start/stop 2 = 4 bytes
        // G,V,Index = 3 bytes
        return headers.size() * 7;
    }

}
