package com.garvozo.xopc.drivers.siemens.optimizer;

import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.xopc.driver.api.items.ReadItem;
import com.garvozo.xopc.drivers.siemens.S7Driver;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.Constraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.ConstraintProcessor;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.ReadAddressConstraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.ReadRequestConstraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.ReadResponseConstraint;
import com.garvozo.xopc.drivers.siemens.structs.ReadAddressBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 *         Handles the optimization of {@link ReadItem items} into blocks to create a more
 *         efficient read request. Optimizing involves the following steps:
 *
 *         <ol>
 *             <li>Group items that share the same area, block number and 128-byte section.</li>
 *             <li>Create an address block for each group.</li>
 *             <li>Combine address blocks into requests that fit the PDU size.</li>
 *         </ol>
 *
 */
public class S7ReadOptimizer
{
    private final Logger log = Logger.getLogger(getClass());

    private final ConstraintProcessor<ReadItem> readItemProcessor;
    private final List<Constraint<ReadItem>> readItemConstraints = new ArrayList<Constraint<ReadItem>>();
    private final List<Constraint<ReadAddressBlock>> addressBlockConstraints = new ArrayList<Constraint<ReadAddressBlock>>();
    private final ConstraintProcessor<ReadAddressBlock> addressBlockProcessor;

    // maps the CRC of an item list to the queued address blocks created for it
    private final Map<Long, ArrayDeque<List<ReadAddressBlock>>> itemsToBlocks = new HashMap<>();


    /**
     * Only the PDU size is taken from the driver, and it is copied into each constraint here, so a
     * later change to the driver's PDU size is not seen.
     */
    public S7ReadOptimizer(S7Driver driver)
    {
        // Break reads into blocks based on their "area"
        readItemProcessor = new ConstraintProcessor<>();
        readItemConstraints.add(new ReadAddressConstraint());

        // Break address blocks into executable requests
        addressBlockProcessor = new ConstraintProcessor<>();
        // Address blocks are packed so that both the request and the expected response fit the
        // PDU. Each of these two constraints sizes one side.
        addressBlockConstraints.add(new ReadRequestConstraint(driver.getPduSize()));
        addressBlockConstraints.add(new ReadResponseConstraint(driver.getPduSize()));
    }


    /**
     * Returns one item list per request. Pass each list unchanged to getAddressBlocks, because its
     * blocks are found again only through a CRC computed over the item addresses.
     */
    public List<List<ReadItem>> optimizeReads(List<ReadItem> readItems) throws Exception
    {
        long start = System.currentTimeMillis();

        List<List<ReadItem>> optimized = new ArrayList<>();

        // first pass through items and break them into blocks based on address
        List<List<ReadItem>> optimizedForBlockCreation = readItemProcessor.process(readItems, readItemConstraints);

        // second pass to create address blocks for each set of read items
        List<ReadAddressBlock> addressBlocks = new ArrayList<>();
        for (List<ReadItem> items : optimizedForBlockCreation) {
            addressBlocks.add(new ReadAddressBlock(items));
        }

        // third pass to create request blocks from a set of address blocks
        List<List<ReadAddressBlock>> optimizedBlocks =
                addressBlockProcessor.process(addressBlocks, addressBlockConstraints);


        // Items are flattened in block order, so a request's items follow the order of its address
        // blocks.
        for (List<ReadAddressBlock> blocks : optimizedBlocks) {
            List<ReadItem> items = new ArrayList<>();
            for (ReadAddressBlock block : blocks) {
                items.addAll(block.getItems());
            }

            optimized.add(items);

            // store this list of read-items so we can retrieve the associated address blocks later
            Long crc = CRCUtil.crc(items, hashCoder);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Storing %s AddressBlock(s) for %s items (CRC=%s)",
                        blocks.size(), items.size(), crc));
            }
            // identical item lists queue their blocks under the same CRC
            synchronized (itemsToBlocks) {
                // Lists with the same CRC queue in FIFO order. Identical item lists, from this
                // call or from earlier ones, are handed their blocks in the order they were
                // stored.
                itemsToBlocks.computeIfAbsent(crc, hash->new ArrayDeque<>()).add(blocks);
            }
        }


        long end = System.currentTimeMillis();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Optimizing %s items took %s milliseconds", readItems.size(), (end - start)));
        }

        return optimized;
    }


    /**
     * Removes and returns the oldest blocks stored for this item list, or returns null when none
     * are queued. A second call for the same list gets the next queued entry or null. Entries stay
     * in the map until they are retrieved here.
     */
    public List<ReadAddressBlock> getAddressBlocks(List<ReadItem> items)
    {
        Long crc = CRCUtil.crc(items, hashCoder);
        List<ReadAddressBlock> blocks = null;
        synchronized (itemsToBlocks) {
            ArrayDeque<List<ReadAddressBlock>> deque = itemsToBlocks.get(crc);
            if (deque != null) {
                blocks = deque.poll();
                // Removing the emptied queue stops the map from holding CRCs that no longer have
                // blocks.
                if (deque.isEmpty()) itemsToBlocks.remove(crc);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Found %s AddressBlocks for CRC=%s", blocks != null ? blocks.size() : 0, crc));
        }

        return blocks;
    }


    private static final ReadItemHashCoder hashCoder = new ReadItemHashCoder();

    /**
     * Only each item's address feeds the CRC. Lists with the same addresses therefore map to the
     * same entry even when other item fields differ.
     */
    private static class ReadItemHashCoder implements CRCUtil.HashCoder<ReadItem>
    {

        @Override
        public int getHashcode(ReadItem obj)
        {
            return obj.getAddress().hashCode();
        }

    }
}
