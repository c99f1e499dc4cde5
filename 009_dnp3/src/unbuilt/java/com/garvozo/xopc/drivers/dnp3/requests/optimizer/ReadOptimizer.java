/*
 * Turns a batch of static-data read items into as few ReadStaticDataRequests as the master's
 * maximum fragment size allows. Items are grouped by DNP3 group and variation and split into runs
 * of contiguous indices, and each run becomes one start/stop object header. Headers of one group
 * are then packed greedily into requests whose estimated size stays within the fragment limit, and
 * each request carries the items behind its headers.
 */
package com.garvozo.xopc.drivers.dnp3.requests.optimizer;

import com.google.common.collect.Lists;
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

import org.python.google.common.collect.Maps;

public class ReadOptimizer {

    /**
     * Read once in the constructor from the master config and kept for every optimize call.
     */
    private final int maxFragmentSize;
    private final Dnp3Driver driver;

    public ReadOptimizer(Dnp3Driver driver) {
        this.driver = driver;
        maxFragmentSize = driver.getMaster().getConfig().getMaxFragmentSize();
    }

    public <T extends Dnp3ReadItem> List<ReadStaticDataRequest> optimize(List<T> items) {

        List<ReadStaticDataRequest> optimized = Lists.newArrayList();

        Map<Dnp3ObjectHeader, List<T>> byHeader = Maps.newHashMap();

        // groupingBy builds a HashMap here, so requests come out in hash order of groups and
        // headers rather than sorted by group or index.
        Map<Integer, List<T>> byGroup = items.stream().collect(Collectors.groupingBy(GroupVariationIndex::getGroup));

        byGroup.forEach((group, itemsInGroup) -> {
            Map<Integer, List<T>> byVariation =
                    itemsInGroup.stream().collect(Collectors.groupingBy(GroupVariationIndex::getVariation));

            byVariation.forEach((variation, itemsInVariation) -> {
                List<List<T>> optimizedItems = optimizeItems(itemsInVariation);

                for (List<T> list : optimizedItems) {
                    Dnp3ObjectHeader header = headerForItems(list);
                    // byHeader maps each header back to its run, so the items for a header can be
                    // found again after the headers are packed into requests.
                    byHeader.put(header, list);
                }
            });
        });

        // Headers are regrouped by group so one request never mixes groups, though headers of
        // different variations in one group may share a request.
        Map<Integer, List<Dnp3ObjectHeader>> groupedHeaders =
                byHeader.keySet().stream().collect(Collectors.groupingBy(Dnp3ObjectHeader::getGroup));

        groupedHeaders.values().stream().forEach(listOfHeaders -> {
            List<List<Dnp3ObjectHeader>> optimizedHeaders = optimizeHeaders(Lists.newArrayList(listOfHeaders));
            for (List<Dnp3ObjectHeader> headers : optimizedHeaders) {
                // Items are concatenated in the same order as the header list passed to the
                // request.
                List<T> itemsForHeaders = headers.stream().flatMap(h -> byHeader.get(h).stream()).collect(Collectors.toList());

                ReadStaticDataRequest request = new ReadStaticDataRequest(driver.getMaster(), headers, itemsForHeaders);

                optimized.add(request);
            }
        });
        return optimized;
    }



    private <T extends Dnp3ReadItem> Dnp3ObjectHeader headerForItems(List<T> next) {
        // Group, variation and start come from the first item and stop from the last, which relies
        // on the list being one sorted, non-empty run from optimizeItems; indices 3,4,5 give start
        // 3 and stop 5.
        int g = next.get(0).getGroup();
        int v = next.get(0).getVariation();

        int startIndex = next.get(0).getIndex();
        int stopIndex = next.get(next.size() - 1).getIndex();

        AbstractRange range = getRange(startIndex, stopIndex, v);

        return new Dnp3ObjectHeader(g, v, PrefixType.PACKED_NO_INDEX, range);
    }

    private AbstractRange getRange(int startIndex, int stopIndex, int variation) {

        // At conformance level 2, a variation 0 header carries no range, so the indices are
        // dropped; otherwise a start/stop range is built.
        if (driver.getConformanceLevel() == 2 && variation == 0) {
            return NoRange.INSTANCE;
        } else {
            return new StartStopIndex2(startIndex, stopIndex);
        }
    }

    private <T extends Dnp3ReadItem> List<List<T>> optimizeItems(List<T> items) {

        List<List<T>> optimized = Lists.newArrayList();

        // Sort by index
        items.sort((i1, i2) -> (i1.getIndex() - i2.getIndex()));

        // The starting 0 is never compared, because the first item always takes the empty-list
        // branch.
        int lastIndex = 0;
        List<T> current = Lists.newArrayList();
        // Runs break only on a gap: sorted indices 3,4,5,9 give [3,4,5] and [9], and a repeated
        // index such as 4,4 stays in one run because it is not greater than lastIndex + 1.
        for (T item : items) {
            if (current.isEmpty()) {
                // We can always add the first item in the sequence
                current.add(item);
            } else if (item.getIndex() > lastIndex + 1) {
                // This point is not contiguous, start a new list
                optimized.add(current);
                current = Lists.newArrayList();
                current.add(item);
            } else {
                // We can always add points that are contiguous to the current range
                current.add(item);
            }
            lastIndex = item.getIndex();
        }
        // Make sure we collect our last point
        if (!current.isEmpty()) {
            optimized.add(current);
        }
        return optimized;
    }

    private List<List<Dnp3ObjectHeader>> optimizeHeaders(List<Dnp3ObjectHeader> headers) {

        List<List<Dnp3ObjectHeader>> optimized = Lists.newArrayList();

        List<Dnp3ObjectHeader> current = Lists.newArrayList();
        for(Dnp3ObjectHeader header : headers) {

            // The header is added tentatively and moved to a new list if the estimate overflows;
            // with a maxFragmentSize of 30, 2 + 7*4 = 30 fits but 2 + 7*5 = 37 does not, so five
            // headers split into four and one.
            current.add(header);

            // 2 byte for application header, 3 bytes for group variation index
            if (APP_REQ_HEADER + requestSize(current) > maxFragmentSize) {
                // Headers are too large, start a new list
                current.remove(header);
                optimized.add(current);
                current = Lists.newArrayList();
                current.add(header);
            }
        }
        // Make sure we collect our last point
        if (!current.isEmpty()) {
            optimized.add(current);
        }

        return optimized;
    }

    private static final int APP_REQ_HEADER = 2;
    private static final int GROUP_VAR_PREFIX = 3;

    /**
     * Every header counts as a fixed 7 bytes, whatever its range type.
     */
    private int requestSize(List<Dnp3ObjectHeader> headers) {
        // Only 2 byte start/stop is supported. This will cause some slightly larger requests than necessary
        // (3 byte vs 5/9 bytes)
        return headers.size() * (2 + GROUP_VAR_PREFIX + 1 + 1);
    }
}
