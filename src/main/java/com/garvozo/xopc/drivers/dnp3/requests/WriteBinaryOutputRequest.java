/*
 * Turns a batch of binary output write items into DNP3 control objects and sends them through the
 * master, using either direct operate or select-and-operate. The constructor takes parallel lists
 * with one header per inner list of items, in the same order. execute picks the object form from
 * the first header's variation: variation 1 gives one indexed CROB per item, and any other
 * variation gives a PCB followed by a generated PCM for each header. When the send completes,
 * handleResponse gives every item the same status and releases the permit.
 */
package com.garvozo.xopc.drivers.dnp3.requests;

import com.google.common.collect.Lists;
import com.garvozo.dnp3.PrefixType;
import com.garvozo.dnp3.application.Dnp3Response;
import com.garvozo.dnp3.master.Dnp3Master;
import com.garvozo.dnp3.objects.Dnp3ObjectHeader;
import com.garvozo.dnp3.objects.Indexed;
import com.garvozo.dnp3.objects.Packed;
import com.garvozo.dnp3.objects.g12.Group12Variation1;
import com.garvozo.dnp3.objects.g12.Group12Variation2;
import com.garvozo.dnp3.objects.g12.Group12Variation3;
import com.garvozo.dnp3.objects.header.StartStopIndex2;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.xopc.driver.api.RequestExecutor;
import com.garvozo.xopc.drivers.dnp3.Dnp3WriteItem;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteBinaryOutputRequest implements RequestExecutor.Request {

    private final Logger logger = LoggerFactory.getLogger("drivers.dnp3.Requests.Write.BinaryOutput");

    private final Dnp3Master master;
    private final List<List<? extends Dnp3WriteItem>> items;
    private final boolean directOperate;
    /**
     * Not final because the PCB path replaces it with the expanded PCB/PCM header list before
     * execute sends it.
     */
    private List<Dnp3ObjectHeader> headers;

    public WriteBinaryOutputRequest(Dnp3Master master,
                                    List<Dnp3ObjectHeader> headers,
                                    List<List<? extends Dnp3WriteItem>> items,
                                    boolean directOperate) {

        this.master = master;
        this.headers = headers;
        this.items = items;
        this.directOperate = directOperate;
    }

    @Override
    public void execute(RequestExecutor.RequestPermit permit) {
        // The first header alone decides the object form for the whole request, so the list must
        // not be empty.
        boolean listOfCrobs = headers.get(0).getVariation() == 1;
        List<List<?>> objects;

        if (listOfCrobs) {
            objects = items.stream()
                .map(this::crobItemsToIndexedObjects)
                .collect(Collectors.toList());
        }
        else {
            // Must run before the send below, because it rebuilds the headers field that the send
            // reads.
            objects = createPcbPcmPairs(headers, items);
        }

        if (directOperate) {
            master.directOperate(headers, objects)
                .whenComplete((r, ex) -> handleResponse(permit, r, ex));
        } else {
            master.selectAndOperate(headers, objects)
                .whenComplete((r, ex) -> handleResponse(permit, r, ex));
        }


    }

    /**
     * The headers parameter shadows the field, so the loop walks the original headers while the
     * field receives a fresh list. The objects list and the field grow in step, two entries per
     * input header, and pairing stops at the end of the shorter input list.
     */
    private List<List<?>> createPcbPcmPairs(List<Dnp3ObjectHeader> headers, List<List<? extends Dnp3WriteItem>> writeItems) {
        List<List<?>> objects = Lists.newArrayList();

        this.headers = Lists.newArrayList();

        Iterator<Dnp3ObjectHeader> headerIterator = headers.iterator();
        Iterator<List<? extends Dnp3WriteItem>> itemIterator = writeItems.iterator();

        // Each PCB header is followed by a generated PCM header covering the item range
        while (headerIterator.hasNext() && itemIterator.hasNext()) {
            Dnp3ObjectHeader header = headerIterator.next();
            List<? extends Dnp3WriteItem> items = itemIterator.next();

            // Only the first item's value sets the latch for the whole PCB.
            boolean latched = getBooleanValue(items.get(0));

            int firstIndex = items.get(0).getIndex();
            int lastIndex = items.get(items.size() - 1).getIndex();

            // Add items in pairs
            this.headers.add(header);
            // A true value gives control code 3 and false gives 4.
            objects.add(Lists.newArrayList(
                new Packed(new Group12Variation2(latched ? (byte) 3 : (byte) 4, (byte) 1, 0L, 0L, (byte) 0), 0, 0)
            ));

            // The PCM range runs from the first item's index to the last, so items must be sorted
            // ascending for these to be the range ends.
            this.headers.add(new Dnp3ObjectHeader(12, 3, PrefixType.PACKED_NO_INDEX, new StartStopIndex2(firstIndex, lastIndex)));
            Group12Variation3 pcm = new Group12Variation3(mapPresentItemIndexes(items));
            objects.add(Lists.newArrayList(new Packed(pcm, firstIndex, lastIndex)));
        }

        return objects;
    }

    private static boolean getBooleanValue(Dnp3WriteItem item) {
        Boolean latched = (Boolean) TypeUtilities.coerceGeneric(item.getValue().getValue().getValue(), Boolean.class);
        return latched;
    }

    /**
     * Builds the PCM bitmap. For indexes 5, 6 and 9, firstIndex is 5, the array length is 5, and
     * it holds true, true, false, false, true. The list must be sorted by index so that every
     * offset falls inside the array.
     */
    private boolean[] mapPresentItemIndexes(List<? extends Dnp3WriteItem> items) {
        int firstIndex = items.get(0).getIndex();
        int lastIndex = items.get(items.size() - 1).getIndex();

        boolean[] presentIndexes = new boolean[lastIndex - firstIndex + 1];

        items.forEach(i -> presentIndexes[i.getIndex() - firstIndex] = true);

        return presentIndexes;
    }

    private List<Indexed> crobItemsToIndexedObjects(List<? extends Dnp3WriteItem> items) {
        return items.stream()
            .map(item -> {
                boolean latched = getBooleanValue(item);
                return new Indexed(new Group12Variation1(latched ? (byte) 3 : (byte) 4, (byte) 1, 0L, 0L, (byte) 0),
                                    item.getIndex());
            })
            .collect(Collectors.toList());
    }

    /**
     * The response content is not inspected. Only whether the future completed with an exception
     * decides the status, and that status is applied to every item in the request.
     */
    private void handleResponse(RequestExecutor.RequestPermit permit,
                                Dnp3Response response, Throwable ex) {
        try {
            if (ex != null) {
                items.forEach(items -> items.forEach(i -> i.setStatus(StatusCode.BAD)));
                logger.debug("Error writing to binary output points: {}", ex.getMessage(), ex);
            } else {
                items.forEach(items -> items.forEach(i -> i.setStatus(StatusCode.GOOD)));
            }
        } finally {
            // Releasing in finally means the permit is released even if setting a status throws.
            permit.release();
        }
    }

}
