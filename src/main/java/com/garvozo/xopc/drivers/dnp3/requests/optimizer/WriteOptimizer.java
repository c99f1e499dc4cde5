/*
 * Plans write requests: binary outputs become WriteBinaryOutputRequest instances and analog
 * outputs become WriteAnalogOutputRequest instances, each sized against MAX_RESPONSE_SIZE. Both
 * paths sort items by index, cut them into blocks, give each block one header, and pack the
 * headers greedily into requests. Binary items are first split by their value coerced to Boolean;
 * a one-item block gets a CROB header and a longer block gets a PCB header. CROBs, latch-on PCBs
 * and latch-off PCBs go into separate requests, so each request holds one kind. Analog items are
 * split by variation, and each contiguous run becomes one group 41 header counting its items.
 */
package com.garvozo.xopc.drivers.dnp3.requests.optimizer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.master.Dnp3Master;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.header.AbstractCountRange;
import com.garvozo.dnp3.objects.header.Count1;
import com.garvozo.dnp3.objects.header.Count2;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.drivers.dnp3.Dnp3WriteItem;
import com.garvozo.xopc.drivers.dnp3.addressing.GroupVariationIndex;
import com.garvozo.xopc.drivers.dnp3.requests.WriteAnalogOutputRequest;
import com.garvozo.xopc.drivers.dnp3.requests.WriteBinaryOutputRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteOptimizer {

    private final Logger logger = LoggerFactory.getLogger("drivers.dnp3.Requests.WriteOptimizer");

    // Note that this is only a response size validation
    public static final int MAX_RESPONSE_SIZE = 249;

    /**
     * Estimated bytes for one CROB; optimizeBinaryItems also uses this value as its gap limit.
     */
    private static final int CROB_SIZE = 19;
    /**
     * Estimated base bytes for a PCB block, before the mask bytes for its index span.
     */
    private static final int PCB_BASE_SIZE = 24;

    /**
     * Estimated bytes per analog header, charged once per header in both analog size estimates.
     */
    private static final int ANALOG_HEADER_SIZE = 8;
    /**
     * Index bytes added to each analog object's value size.
     */
    private static final int ANALOG_INDEX_SIZE = 2;

    /**
     * Passed unchanged into every request this class builds.
     */
    private final Dnp3Master master;
    private final boolean directOperate;

    public WriteOptimizer(Dnp3Master master, boolean directOperate) {
        this.master = master;
        this.directOperate = directOperate;
    }

    /**
     * Each map is keyed by header, and its item lists are looked up again during packing. The
     * order in which a map is iterated sets the header order within each request.
     */
    public List<WriteBinaryOutputRequest> optimizeBinary(List<Dnp3WriteItem> items) {
        List<WriteBinaryOutputRequest> optimized = Lists.newArrayList();

        // Split into CROBs, latch on and latch off
        Map<Dnp3ObjectHeader, List<Dnp3WriteItem>> singleIndexCrobs = Maps.newHashMap();
        Map<Dnp3ObjectHeader, List<Dnp3WriteItem>> latchPcbsOff = Maps.newHashMap();
        Map<Dnp3ObjectHeader, List<Dnp3WriteItem>> latchPcbsOn = Maps.newHashMap();
        // Items coercing to true and items coercing to false never share a block or a request.
        Map<Boolean, List<Dnp3WriteItem>> byValue = items.stream()
            .collect(Collectors.groupingBy(i -> {
                return (Boolean) TypeUtilities.coerceGeneric(i.getValue().getValue().getValue(), Boolean.class);
            }));

        byValue.forEach((latchValue, itemsToLatch) -> {
            List<List<Dnp3WriteItem>> optimizedItems = optimizeBinaryItems(itemsToLatch);
            for (List<Dnp3WriteItem> list : optimizedItems) {
                Dnp3ObjectHeader header = headerForBinaryItems(list);
                // headerForBinaryItems returns variation 1 only for single-item blocks.
                boolean isCrob = header.getVariation() == 1;

                if (isCrob) {
                    singleIndexCrobs.put(header, list);
                }
                else {
                    if (latchValue) {
                        latchPcbsOn.put(header, list);
                    }
                    else {
                        latchPcbsOff.put(header, list);
                    }
                }
            }
        });

        // Optimize CROB headers
        optimizeBinaryHeaders(Lists.newArrayList(singleIndexCrobs.keySet()), singleIndexCrobs).forEach(headers -> {
            // Each packed header list becomes one request, with item lists in header order as
            // WriteBinaryOutputRequest expects.
            List<List<? extends Dnp3WriteItem>> itemsForHeaders =
                headers.stream().map(singleIndexCrobs::get).collect(Collectors.toList());

            optimized.add(new WriteBinaryOutputRequest(master, headers, itemsForHeaders, directOperate));
        });

        optimizeBinaryHeaders(Lists.newArrayList(latchPcbsOn.keySet()), latchPcbsOn).forEach(headers -> {
            List<List<? extends Dnp3WriteItem>> itemsForHeaders =
                headers.stream().map(latchPcbsOn::get).collect(Collectors.toList());
            optimized.add(new WriteBinaryOutputRequest(master, headers, itemsForHeaders, directOperate));
        });

        optimizeBinaryHeaders(Lists.newArrayList(latchPcbsOff.keySet()), latchPcbsOff).forEach(headers -> {
            List<List<? extends Dnp3WriteItem>> itemsForHeaders =
                headers.stream().map(latchPcbsOff::get).collect(Collectors.toList());

            optimized.add(new WriteBinaryOutputRequest(master, headers, itemsForHeaders, directOperate));
        });

        return optimized;
    }

    /**
     * Sorts in place, then cuts blocks by two rules. Gap rule: a new block starts when the
     * distance divided by 8 exceeds CROB_SIZE, so after index 0 an index of 159 (19) stays in the
     * block and 160 (20) starts a new one. Size rule: the estimate is 24 plus span/8 plus 1, so a
     * span of 1799 gives 249 and fits, while 1800 gives 250 and splits.
     */
    private List<List<Dnp3WriteItem>> optimizeBinaryItems(List<Dnp3WriteItem> binaryItems) {
        List<List<Dnp3WriteItem>> optimized = Lists.newArrayList();

        // Sort by index
        binaryItems.sort((i1, i2) -> i1.getIndex() - i2.getIndex());

        Function<List<Dnp3WriteItem>, Integer> responseSize = (List<Dnp3WriteItem> items) -> {
            int firstIndex = items.get(0).getIndex();
            int endIndex = items.get(items.size() - 1).getIndex();

            int bytesInRange = ((endIndex - firstIndex) / 8) + 1;

            return PCB_BASE_SIZE + bytesInRange;
        };

        // Only read once current holds an item, so this starting value never matters.
        int lastIndex = 0;
        List<Dnp3WriteItem> current = Lists.newArrayList();

        // Start a new block when the gap to the previous index is too large or the response would overflow
        for (Dnp3WriteItem item : binaryItems) {
            if (current.isEmpty()) {
                current.add(item);
            }

            else {
                int distanceToPreviousIndex = item.getIndex() - lastIndex;

                if (distanceToPreviousIndex / 8 > CROB_SIZE) {
                    optimized.add(current);
                    current = Lists.newArrayList();
                    current.add(item);
                }
                else {
                    current.add(item);
                    if (responseSize.apply(current) > MAX_RESPONSE_SIZE) {
                        // The item just added is taken back out and then starts the next block.
                        current.remove(item);
                        optimized.add(current);

                        current = Lists.newArrayList();
                        current.add(item);
                    }
                }
            }

            lastIndex = item.getIndex();
        }

        if (!current.isEmpty()) {
            optimized.add(current);
        }


        return optimized;
    }

    private Dnp3ObjectHeader headerForBinaryItems(List<Dnp3WriteItem> next) {
        // One item becomes a CROB with a two-byte index prefix. More items become a PCB header,
        // which WriteBinaryOutputRequest later pairs with a PCM.
        if (next.size() == 1) {
            // Header - g12/v1, 2 byte index where single index header
            return new Dnp3ObjectHeader(12, 1, PrefixType.INDEX_2, new Count2(1));
        } else {
            return new Dnp3ObjectHeader(12, 2, PrefixType.PACKED_NO_INDEX, new Count1(1));
        }
    }

    /**
     * Packs greedily with a running total. A CROB counts CROB_SIZE, so 13 CROBs cost 247 and fit,
     * and a 14th would reach 266 and starts the next list. A PCB counts PCB_BASE_SIZE plus its
     * index span divided by 8.
     */
    private List<List<Dnp3ObjectHeader>> optimizeBinaryHeaders(ArrayList<Dnp3ObjectHeader> headers, Map<Dnp3ObjectHeader, List<Dnp3WriteItem>> itemMap) {
        List<List<Dnp3ObjectHeader>> optimized = Lists.newArrayList();

        BiFunction<Dnp3ObjectHeader, List<Dnp3WriteItem>, Integer> responseSize = (Dnp3ObjectHeader header, List<Dnp3WriteItem> items) -> {
            if (header.getVariation() == 1) {
                return CROB_SIZE;
            }
            int bytesInRange = (items.get(items.size() - 1).getIndex() - items.get(0).getIndex()) / 8;
            return PCB_BASE_SIZE + bytesInRange;
        };

        List<Dnp3ObjectHeader> current = Lists.newArrayList();
        int currentSize = 0;

        for (Dnp3ObjectHeader header : headers) {
            current.add(header);
            currentSize += responseSize.apply(header, itemMap.get(header));

            // Go back before the size overflowed and we included this item
            if (currentSize > MAX_RESPONSE_SIZE) {
                current.remove(current.size() - 1);
                optimized.add(current);

                current = Lists.newArrayList();
                current.add(header);

                // Resets the running total to the cost of the carried-over header alone.
                currentSize = responseSize.apply(header, itemMap.get(header));
            }
        }

        if (!current.isEmpty()) {
            optimized.add(current);
        }

        return optimized;
    }

    /**
     * Different variations never share a block, but headers of all variations are packed together
     * into requests.
     */
    public List<WriteAnalogOutputRequest> optimizeAnalog(List<Dnp3WriteItem> items) {
        List<WriteAnalogOutputRequest> optimized = Lists.newArrayList();

        Map<Dnp3ObjectHeader, List<Dnp3WriteItem>> byHeader = Maps.newHashMap();

        // Group by variation - analog ranges will be 16 bit
        // These should already be grouped by groups
        Map<Integer, List<Dnp3WriteItem>> byVariation = items.stream().collect(Collectors.groupingBy(GroupVariationIndex::getVariation));
        byVariation.forEach((variation, itemsInVariation) -> {
            List<List<Dnp3WriteItem>> optimizedItems = optimizeAnalogItems(itemsInVariation);
            for (List<Dnp3WriteItem> list : optimizedItems) {
                Dnp3ObjectHeader header = headerForAnalogItems(list);
                byHeader.put(header, list);
            }
        });

        List<List<Dnp3ObjectHeader>> optimizedHeaders = optimizeAnalogHeaders(Lists.newArrayList(byHeader.keySet()));

        for (List<Dnp3ObjectHeader> headers : optimizedHeaders) {
            List<List<? extends Dnp3WriteItem>> itemsForHeaders = headers.stream()
                .map(h -> byHeader.get(h))
                .collect(Collectors.toList());

            WriteAnalogOutputRequest request = new WriteAnalogOutputRequest(master, headers, itemsForHeaders, directOperate);
            optimized.add(request);
        }

        return optimized;
    }

    /**
     * Sorts in place. Blocks must be contiguous, and each item costs its value size plus 2 index
     * bytes. With variation 1 (5 bytes), 34 items cost 8 + 7*34 = 246 and fit, while a 35th would
     * reach 253 and starts a new block.
     */
    private List<List<Dnp3WriteItem>> optimizeAnalogItems(List<Dnp3WriteItem> items) {
        List<List<Dnp3WriteItem>> optimized = Lists.newArrayList();

        // Sort by index
        items.sort((i1, i2) -> i1.getIndex() - i2.getIndex());

        // Header plus value and index bytes for each item
        // Value size is based on the variation
        Function<List<Dnp3WriteItem>, Integer> responseSize =
            (List<Dnp3WriteItem> i) -> ANALOG_HEADER_SIZE + (getAnalogVariationSize(i.get(0).getVariation()) + ANALOG_INDEX_SIZE) * i.size();

        // Only read once current holds an item.
        int lastIndex = 0;
        List<Dnp3WriteItem> current = Lists.newArrayList();

        // Consolidate
        for (Dnp3WriteItem item : items) {
            if (current.isEmpty()) {
                current.add(item);
            }
            // No gaps in analog point ranges
            else if (item.getIndex() > lastIndex + 1) {
                optimized.add(current);
                current = Lists.newArrayList();
                current.add(item);
            }
            else {
                current.add(item);
                if (responseSize.apply(current) > MAX_RESPONSE_SIZE) {
                    current.remove(item);
                    optimized.add(current);

                    current = Lists.newArrayList();
                    current.add(item);
                }
            }

            lastIndex = item.getIndex();
        }

        if (!current.isEmpty()) {
            optimized.add(current);
        }

        return optimized;
    }

    private Dnp3ObjectHeader headerForAnalogItems(List<Dnp3WriteItem> next) {
        int v = next.get(0).getVariation();
        // The count range holds the item count, and optimizeAnalogHeaders relies on it being a
        // count range when it casts.
        return new Dnp3ObjectHeader(41, v, PrefixType.INDEX_2, new Count2(next.size()));
    }

    /**
     * Each header adds 8 bytes plus (value size + 2) per object, and headers are packed greedily
     * in input order. For example, two variation 2 headers of 20 objects cost 108 each, 216 in
     * total; a third would reach 324 and moves to the next list.
     */
    private List<List<Dnp3ObjectHeader>> optimizeAnalogHeaders(ArrayList<Dnp3ObjectHeader> analogHeaders) {
        List<List<Dnp3ObjectHeader>> optimized = Lists.newArrayList();

        // Each header plus value and index bytes for its objects
        Function<List<Dnp3ObjectHeader>, Integer> responseSize = (List<Dnp3ObjectHeader> headers) -> ANALOG_HEADER_SIZE * headers.size() +
            headers.stream()
                .collect(Collectors.summingInt(h -> {
                    int numObjects = ((AbstractCountRange) h.getRange()).getCount();
                    return (getAnalogVariationSize(h.getVariation()) + ANALOG_INDEX_SIZE) * numObjects;
                }));

        List<Dnp3ObjectHeader> current = Lists.newArrayList();
        for (Dnp3ObjectHeader header : analogHeaders) {
            current.add(header);
            if (responseSize.apply(current) > MAX_RESPONSE_SIZE) {

                // Remove the header we just added
                current.remove(current.size() - 1);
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
     * @param variation the analog output variation
     * @return The number of bytes that variation's values can take up in memory
     */
    private int getAnalogVariationSize(int variation) {
        // Variations 1 and 3 give 5 bytes, variation 2 gives 3, and any other value falls through
        // to 9.
        switch (variation) {
            case 1 :
                return 5;
            case 2 :
                return 3;
            case 3 :
                return 5;
            default :
                return 9;
        }
    }

}
