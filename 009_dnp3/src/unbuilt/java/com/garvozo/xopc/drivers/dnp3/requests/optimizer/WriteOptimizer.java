package com.garvozo.xopc.drivers.dnp3.requests.optimizer;

import com.google.common.collect.Lists;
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

import org.python.google.common.collect.Maps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits binary and analog output writes into requests whose estimated response stays within
 * MAX_RESPONSE_SIZE. All packing here estimates response bytes, not request bytes.
 */
public class WriteOptimizer {

    private final Logger logger = LoggerFactory.getLogger("drivers.dnp3.Requests.WriteOptimizer");

    public static final int MAX_RESPONSE_SIZE = 249;

    // Response bytes for a single CROB header.
    private static final int CROB_SIZE = 19;
    // Base response bytes for a PCB header, before the packed range bytes.
    private static final int PCB_BASE_SIZE = 24;
    private static final int ANALOG_HEADER_SIZE = 8;
    // 2 byte index per analog object
    private static final int ANALOG_INDEX_SIZE = 2;


    private final Dnp3Master master;
    private final boolean directOperate;

    public WriteOptimizer(Dnp3Master master, boolean directOperate) {
        this.master = master;
        this.directOperate = directOperate;
    }

    public List<WriteBinaryOutputRequest> optimizeBinary(List<Dnp3WriteItem> items) {

        List<WriteBinaryOutputRequest> optimized = Lists.newArrayList();

        // Single points are sent as CROBs - just latch on and latch off.
        Map<Dnp3ObjectHeader, List<Dnp3WriteItem>> singleIndexCrobs = Maps.newHashMap();

        // Pcbs are a little more complicated. They can be contiguous and latch a range of indices to either on or off
        Map<Dnp3ObjectHeader, List<Dnp3WriteItem>> latchPcbsOff = Maps.newHashMap();
        Map<Dnp3ObjectHeader, List<Dnp3WriteItem>> latchPcbsOn = Maps.newHashMap();

        // Group items by value. We can't mix latch on with latch off
        Map<Boolean, List<Dnp3WriteItem>> byValue =
                items.stream().collect(Collectors.groupingBy(i ->
                        (Boolean) TypeUtilities.coerceGeneric(i.getValue().getValue().getValue(), Boolean.class)));

        // We now have two lists of items - one of all the items to latch on and one of all the latch items to off.
        // Depending on the prefix it could be another sublist here, but we'll continue to combine these in different ways
        // to possibly more efficiently pack the ranges.
        byValue.forEach((latchValue, itemsToLatch) -> {
            // All items in itemsToLatch share one coerced Boolean value, so latch on and latch off
            // never share a header. A value that coerces to null makes the groupingBy above throw
            // NullPointerException, and no request is built.
            List<List<Dnp3WriteItem>> optimizedItems = optimizeBinaryItems(itemsToLatch);

            for (List<Dnp3WriteItem> list : optimizedItems) {
                Dnp3ObjectHeader header = headerForBinaryItems(list);

                // Variation 1 only comes from a one-item list in headerForBinaryItems; every
                // longer run becomes a PCB.
                boolean isCrob = (header.getVariation() == 1);

                if (isCrob) {
                    singleIndexCrobs.put(header, list);
                } else {
                    if (latchValue) {
                        latchPcbsOn.put(header, list);
                    } else {
                        latchPcbsOff.put(header, list);
                    }
                }
            }
        });

        // Three separate passes keep CROBs, latch on PCBs and latch off PCBs in different
        // requests, always added in that order.
        optimizeBinaryHeaders(Lists.newArrayList(singleIndexCrobs.keySet()), singleIndexCrobs).forEach(headers -> {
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

    private List<List<Dnp3WriteItem>> optimizeBinaryItems(List<Dnp3WriteItem> binaryItems) {

        List<List<Dnp3WriteItem>> optimized = Lists.newArrayList();

        // Sort by index
        binaryItems.sort((i1, i2) -> (i1.getIndex() - i2.getIndex()));

        // Counts the packed bytes of the whole span, not of the items alone; indices 0 to 15 give
        // 15 / 8 + 1 = 2 bytes, so 26 in all.
        Function<List<Dnp3WriteItem>, Integer> responseSize = items -> {
            // Determine the number of bytes in the response if we include these items in this request.
            int firstIndex = items.get(0).getIndex();
            int lastIndex = items.get(items.size()-1).getIndex();

            // Value bytes are always sent, but chances are, if we are latching, we don't care about the result
            // regardless, so ignore this.

            int bytesInRange = ((lastIndex - firstIndex) / 8) + 1;

            // This should always be packed since all binary types are a single bit.
            return PCB_BASE_SIZE + bytesInRange;
        };

        int lastIndex = 0;
        List<Dnp3WriteItem> current = Lists.newArrayList();
        for (Dnp3WriteItem item : binaryItems) {
            if (current.isEmpty()) {
                // We can always add the first item in the sequence
                current.add(item);
            } else {
                // If the packed distance to the previous index is larger than a CROB, it makes more sense
                // to create a new request - the other point will be sent _independently_ with fewer items.
                // Keeping them separate makes the response easier to interpret since they're not combined
                // and we avoid having to retry the whole thing if one point fails.
                int distanceToPreviousIndex = item.getIndex() - lastIndex;
                // The gap is in bits, so a split happens only once it reaches 160 indices: 160 / 8
                // = 20 is over 19, while 159 / 8 = 19 keeps the point in the run.
                if (distanceToPreviousIndex / 8 > CROB_SIZE) {
                    // This point is too far from the previous point, create a new list
                    optimized.add(current);
                    current = Lists.newArrayList();
                    current.add(item);
                } else {
                    // The point is close to the previous point. Add it to the list, and start a new list
                    // with it if the request no longer fits within the max response size.
                    current.add(item);
                    // With 24 base bytes a run can span at most 1799 indices: 1799 / 8 + 1 = 225
                    // and 24 + 225 = 249, while a span of 1800 gives 250.
                    if (responseSize.apply(current) > MAX_RESPONSE_SIZE) {
                        current.remove(item);
                        optimized.add(current);
                        current = Lists.newArrayList();
                        current.add(item);
                    }
                }
            }
            lastIndex = item.getIndex();
        }
        // Make sure we collect our last point
        if (!current.isEmpty()) {
            optimized.add(current);
        }
        return optimized;
    }

    private Dnp3ObjectHeader headerForBinaryItems(List<Dnp3WriteItem> next) {

        // The count in both headers is fixed at 1; the items each header stands for are kept in
        // the map it is keyed into.
        if (next.size() == 1) {
            // Only one item in the list, create a header for CROBs.
            return new Dnp3ObjectHeader(12, 1, PrefixType.INDEX_2, new Count2(1));
        } else {
            // There is more than one item in the list. Get a range and create a header for PCBs
            return new Dnp3ObjectHeader(12, 2, PrefixType.PACKED_NO_INDEX, new Count1(1));
        }
    }

    private List<List<Dnp3ObjectHeader>> optimizeBinaryHeaders(ArrayList<Dnp3ObjectHeader> headers, Map<Dnp3ObjectHeader, List<Dnp3WriteItem>> itemMap) {

        List<List<Dnp3ObjectHeader>> optimized = Lists.newArrayList();

        // We don't have to worry about easy contiguous blocks since each header only exists when
        // the values are either all crobs or all a pcb index + packed count of 1, so we're just trying to
        // keep our responses within MAX_RESPONSE_SIZE.

        BiFunction<Dnp3ObjectHeader, List<Dnp3WriteItem>, Integer> responseSize = (header, items) -> {
            int bytesInRange;

            if (header.getVariation() == 1) {
                // If this is a CROB, the size is fixed.
                return CROB_SIZE;
            } else {
                // If this is a PCB, then the bytes per range is the number of bits between the first and last
                // point divided by 8, since PCB indices always represent a single bit.
                bytesInRange = (items.get(items.size()-1).getIndex() -
                        items.get(0).getIndex()) / 8;

                // Unlike the estimate in optimizeBinaryItems, this adds no byte for a last partial
                // octet; indices 10 to 25 give 24 + 15 / 8 = 25.
                return PCB_BASE_SIZE + bytesInRange;
            }
        };

        List<Dnp3ObjectHeader> current = Lists.newArrayList();
        int currentSize = 0;
        // We now have a list containing all items used in the headers in each list.
        for(Dnp3ObjectHeader header : headers) {

            current.add(header);
            currentSize += responseSize.apply(header, itemMap.get(header));

            // CROBs are 19 bytes each, so 13 fit in one request (247) and a 14th (266) starts a
            // new list.
            if (currentSize > MAX_RESPONSE_SIZE) {
                // Remove the most recently added item, starting our list with that item.
                current.remove(current.size()-1);
                optimized.add(current);
                current = Lists.newArrayList();
                current.add(header);
                // The running total restarts at the size of the header that moved into the new
                // list.
                currentSize = responseSize.apply(header, itemMap.get(header));
            }
        }

        // Make sure we collect our last point
        if (!current.isEmpty()) {
            optimized.add(current);
        }

        return optimized;
    }


    /**
     * Items are split by variation only, and every header is built as group 41 with a 2 byte index
     * prefix.
     */
    public List<WriteAnalogOutputRequest> optimizeAnalog(List<Dnp3WriteItem> items) {

        List<WriteAnalogOutputRequest> optimized = Lists.newArrayList();

        // Analogs must be a contiguous range
        // TODO support non-contiguous ranges.
        // To do this, the item index list in the response has to be handled independent
        // of the max size of the response. Group or variation 2 could potentially overflow the max fragment size.

        Map<Dnp3ObjectHeader, List<Dnp3WriteItem>> byHeader = Maps.newHashMap();

        // First combine items in contiguous block of the same variation
        Map<Integer, List<Dnp3WriteItem>> byVariation =
                items.stream().collect(Collectors.groupingBy(GroupVariationIndex::getVariation));

        byVariation.forEach((variation, itemsInVariation) -> {
            List<List<Dnp3WriteItem>> optimizedItems = optimizeAnalogItems(itemsInVariation);

            for (List<Dnp3WriteItem> list : optimizedItems) {
                Dnp3ObjectHeader header = headerForAnalogItems(list);
                byHeader.put(header, list);
            }
        });

        List<List<Dnp3ObjectHeader>> optimizedHeaders = optimizeAnalogHeaders(Lists.newArrayList(byHeader.keySet()));
        for (List<Dnp3ObjectHeader> headers : optimizedHeaders) {
            List<List<? extends Dnp3WriteItem>> itemsForHeaders = headers.stream().map(h -> byHeader.get(h)).collect(Collectors.toList());
            WriteAnalogOutputRequest request = new WriteAnalogOutputRequest(master, headers, itemsForHeaders, directOperate);
            optimized.add(request);
        }
        return optimized;
    }

    private List<List<Dnp3WriteItem>> optimizeAnalogItems(List<Dnp3WriteItem> items) {
        List<List<Dnp3WriteItem>> optimized = Lists.newArrayList();

        // Sort by index
        items.sort((i1, i2) -> i1.getIndex() - i2.getIndex());

        // Each block costs 8 header bytes plus value and index bytes per object. Variation 2 fits
        // 48 objects (8 + 48 * 5 = 248, while 49 gives 253), variations 1 and 3 fit 34, and
        // variation 4 fits 21.
        Function<List<Dnp3WriteItem>, Integer> responseSize = i -> {
            int numObjects = i.size();
            return ANALOG_HEADER_SIZE +
                    numObjects * (getAnalogVariationSize(i.get(0).getVariation()) + ANALOG_INDEX_SIZE);
        };

        int lastIndex = 0;
        List<Dnp3WriteItem> current = Lists.newArrayList();
        for (Dnp3WriteItem item : items) {
            if (current.isEmpty()) {
                // We can always add the first item in the sequence
                current.add(item);
            } else if (item.getIndex() > lastIndex + 1) {
                // This point is not contiguous, start a new list
                optimized.add(current);
                current = Lists.newArrayList();
                current.add(item);
            } else {
                // Reached for contiguous and repeated indices alike, so a duplicate index stays in
                // the block.
                current.add(item);
                if (responseSize.apply(current) > MAX_RESPONSE_SIZE) {
                    // Adding this item will put us over the limit, remove it and start a new list with it
                    current.remove(item);
                    optimized.add(current);
                    current = Lists.newArrayList();
                    current.add(item);
                }
            }
            lastIndex = item.getIndex();
        }
        // Make sure we collect our last point
        if (!current.isEmpty()) {
            optimized.add(current);
        }
        return optimized;
    }

    private Dnp3ObjectHeader headerForAnalogItems(List<Dnp3WriteItem> next) {
        int v = next.get(0).getVariation();

        return new Dnp3ObjectHeader(41, v, PrefixType.INDEX_2, new Count2(next.size()));
    }

    private List<List<Dnp3ObjectHeader>> optimizeAnalogHeaders(ArrayList<Dnp3ObjectHeader> analogHeaders) {
        List<List<Dnp3ObjectHeader>> optimized = Lists.newArrayList();

        Function<List<Dnp3ObjectHeader>, Integer> responseSize = headers -> {
            return (ANALOG_HEADER_SIZE * headers.size()) + headers.stream().collect(Collectors.summingInt(h -> {
                // The cast holds because headerForAnalogItems always uses a Count2 range.
                int numObjects = ((AbstractCountRange)h.getRange()).getCount();
                return (numObjects * (getAnalogVariationSize(h.getVariation()) + ANALOG_INDEX_SIZE));
            }));
        };

        List<Dnp3ObjectHeader> current = Lists.newArrayList();
        for(Dnp3ObjectHeader header : analogHeaders) {

            current.add(header);

            if (responseSize.apply(current) > MAX_RESPONSE_SIZE) {
                current.remove(current.size()-1);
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

    // Used to determine size of the analog item in the response
    private int getAnalogVariationSize(int variation) {
        // An unknown variation falls through to the 8 byte value size, the largest here, so it is
        // never counted smaller than a known variation.
        switch (variation) {
            case 1:
                // Int32 32-Bit Analog Output Block 1 byte (status), 4 byte (variation)
                return 5;
            case 2:
                // Int16 16-Bit Analog Output Block 1 byte (status), 2 byte (variation)
                return  3;
            case 3:
                // Float 32-Bit Analog Output Block 1 byte (status), 4 byte (variation)
                return 5;
            default:
            case 4:
                // Double 64-Bit Analog Output Block 1 byte (status), 8 byte (variation)
                return 9;
        }
    }
}
