/*
 * Splits a batch of write items into packet-sized groups by estimating each item's encoded size in
 * bytes against the CIP connection size. Items that fit are packed in input order into groups
 * whose estimated total, including the 10-byte multiple-service packet base, stays within the
 * connection size. An item too large for a packet on its own is set aside as a fragmented item,
 * with a fixed fragment size and the byte offset of each fragment. Sizes come from the encoded tag
 * path, the data type or template size, and the fixed byte counts in CipSizes.
 */
package com.garvozo.xopc.drivers.logix.requests;

import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.logix.services.ReadModifyWriteTagService;
import com.garvozo.xopc.drivers.logix.LogixDriver;
import com.garvozo.xopc.drivers.logix.tags.LogixAtomicTag;
import com.garvozo.xopc.drivers.logix.tags.LogixStructuredTag;
import com.garvozo.xopc.drivers.logix.tags.LogixTag;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WriteOptimizer {

    /**
     * Byte limit that every group and every fragment is measured against.
     */
    private final int cipConnectionSize;

    public WriteOptimizer(int cipConnectionSize) {
        this.cipConnectionSize = cipConnectionSize;
    }

    /**
     * Optimize a list of write items by examining their sizes and segmenting them
     * as needed based on the size of the underlying CIP connection.
     *
     * @param tagItems the tag items to segment.
     * @param bitWrite true if the items represent individual bit writes.
     * @return a WriteOptimizationResult containing segmented tags.
     */
    public WriteOptimizationResult optimizeWriteItems(List<LogixWriteItem> tagItems, boolean bitWrite) {
        // An empty input yields empty lists for both results.
        if (tagItems.isEmpty()) {
            return new WriteOptimizationResult(Collections.emptyList(), Collections.emptyList());
        }

        List<FragmentedLogixWriteItem> fragmented = new ArrayList<>();
        List<List<LogixWriteItem>> combined = new ArrayList<>();

        List<LogixWriteItem> currentGrouping = new ArrayList<>();
        int currentByteCount = CipSizes.MULTIPLE_SERVICE_PACKET_BASE;

        // One scratch buffer is reused to encode every tag path; getItemHeaderSize resets it
        // before each use.
        ByteBuf pathBuffer = Unpooled.buffer();

        for (LogixWriteItem writeItem : tagItems) {
            int itemHeaderSize = getItemHeaderSize(writeItem, pathBuffer);
            int itemDataSize = getDataSize(writeItem, bitWrite);
            int itemSize =
                itemHeaderSize +
                    itemDataSize +
                    CipSizes.DATA_TAG_TYPE;

            // Example: with a 17-byte header and a structure size of 1000, data is 1002 bytes and
            // the item 1021. Against a connection size of 500, the fragment size is 500 - 2 - 17 -
            // 2 - 4 = 475, which gives ceil(1002 / 475) = 3 offsets: 0, 475 and 950.
            if (itemSize + CipSizes.MULTIPLE_SERVICE_PACKET_BASE > cipConnectionSize) {
                int fragmentSize = calculateFragmentSize(itemHeaderSize);
                int offsetCount = (itemDataSize + fragmentSize - 1) / fragmentSize;

                int[] offsets = new int[offsetCount];
                for (int index = 0; index < offsetCount; index++) {
                    offsets[index] = index * fragmentSize;
                }

                fragmented.add(new FragmentedLogixWriteItem(writeItem, fragmentSize, offsets));
                continue;
            }

            // Fragmented items are skipped above, so every item reaching here fits alongside the
            // base on its own. The first item of a group therefore never overflows it, and each
            // group added to combined is nonempty.
            currentByteCount += itemSize;

            if (currentByteCount > cipConnectionSize) {
                // New packet is necessary.

                currentByteCount = CipSizes.MULTIPLE_SERVICE_PACKET_BASE + itemSize;

                combined.add(currentGrouping);
                currentGrouping = new ArrayList<>();
            }

            currentGrouping.add(writeItem);
        }

        // The last group is added here, since the loop adds a group only when the next item
        // overflows it.
        if (!currentGrouping.isEmpty()) {
            combined.add(currentGrouping);
        }

        return new WriteOptimizationResult(fragmented, combined);
    }

    /**
     * Header estimate: 1 service byte, the encoded path length, 2 element-count bytes and 2
     * offset-list bytes. A path that encodes to 12 bytes gives 17.
     */
    private int getItemHeaderSize(LogixWriteItem item, ByteBuf pathBuffer) {
        pathBuffer.writerIndex(0);
        EPath.encode(item.getTag().getTagPath(), pathBuffer);

        int pathLengthAndSegments = pathBuffer.writerIndex();
        int sizeInBytes = CipSizes.SERVICE;

        sizeInBytes += pathLengthAndSegments;
        sizeInBytes += CipSizes.DATA_ELEMENT_COUNT;
        sizeInBytes += CipSizes.OFFSET_LIST_MULTIPLIER;

        return sizeInBytes;
    }

    /**
     * Bit writes are sized by mask width whatever the tag kind. Structured tags add 2 bytes to the
     * template's structure size, and tags of any other kind count 8 bytes.
     */
    private int getDataSize(LogixWriteItem item, boolean bitWrite) {
        LogixTag tag = item.getTag();
        int sizeBytes = 0;

        if (bitWrite) {
            sizeBytes += bitWriteSize(tag);
        } else if (tag instanceof LogixAtomicTag) {
            sizeBytes += atomicTagSize((LogixAtomicTag) tag);
        } else if (tag instanceof LogixStructuredTag) {
            sizeBytes += CipSizes.DATA_STRUCTURED;
            sizeBytes += ((LogixStructuredTag) tag).getTemplate().getAttributes().getStructureSize();
        } else {
            sizeBytes += CipSizes.DEFAULT_DATA_SIZE;
        }

        return sizeBytes;
    }

    private int atomicTagSize(LogixAtomicTag tag) {
        return LogixDriver.getDataType(tag).map(dataType ->
            switch (dataType) {
                case Boolean, SByte, Byte -> 1;
                case Int16, UInt16 -> 2;
                case Float, Int32, UInt32 -> 4;
                case Double, Int64, UInt64 -> 8;
                default -> CipSizes.DEFAULT_DATA_SIZE;
            }
        ).orElse(CipSizes.DEFAULT_DATA_SIZE);
    }

    /**
     * Each size is 2 plus twice the mask width, for example 2 + 2 × 4 = 10 for a four-byte mask.
     * EIGHT_BYTE falls to the default, 18.
     */
    private int bitWriteSize(LogixTag tag) {
        int tagType = tag.getTagType() & 0xFF;
        ReadModifyWriteTagService.MaskSize maskSize = WriteBitsRequest.maskSize(tagType);

        return switch (maskSize) {
            case ONE_BYTE -> 4;
            case TWO_BYTE -> 6;
            case FOUR_BYTE -> 10;
            default -> 18;
        };
    }

    /**
     * Room left for data in one fragment after the tag type, the item header, the service count
     * and the 4-byte fragment offset.
     */
    private int calculateFragmentSize(int itemHeaderSize) {
        return cipConnectionSize -
            CipSizes.DATA_TAG_TYPE -
            itemHeaderSize -
            CipSizes.NUMBER_OF_SERVICES -
            CipSizes.DATA_FRAGMENTED_OFFSET;
    }

    /**
     * Fixed byte counts used by the estimates. MULTIPLE_SERVICE_PACKET_BASE sums to 2 + 1 + 5 + 2
     * = 10.
     */
    private interface CipSizes {
        int CIP_SEQUENCE_COUNT = 2;

        int SERVICE = 1;
        int MULTI_SERVICE_PATH_SIZE_AND_SEGMENTS = 2 + 3;
        int NUMBER_OF_SERVICES = 2;
        int OFFSET_LIST_MULTIPLIER = 2;

        int DATA_STRUCTURED = 2;
        int DATA_TAG_TYPE = 2;
        int DATA_ELEMENT_COUNT = 2;
        int DATA_FRAGMENTED_OFFSET = 4;

        int DEFAULT_DATA_SIZE = 8;

        int MULTIPLE_SERVICE_PACKET_BASE =
            CIP_SEQUENCE_COUNT +
            SERVICE +
            MULTI_SERVICE_PATH_SIZE_AND_SEGMENTS +
            NUMBER_OF_SERVICES;
    }

    /**
     * Holds the fragmented items and the groups of items to be sent together, with groups kept in
     * input order.
     */
    public static class WriteOptimizationResult {

        private final List<FragmentedLogixWriteItem> fragmentedWriteItems;
        private final List<List<LogixWriteItem>> writeItems;

        public WriteOptimizationResult(
            List<FragmentedLogixWriteItem> fragmentedWriteItems,
            List<List<LogixWriteItem>> writeItems
        ) {

            this.fragmentedWriteItems = fragmentedWriteItems;
            this.writeItems = writeItems;
        }

        public List<FragmentedLogixWriteItem> getFragmentedWriteItems() {
            return fragmentedWriteItems;
        }

        public List<List<LogixWriteItem>> getWriteItems() {
            return writeItems;
        }
    }

}
