package com.garvozo.xopc.drivers.siemens.optimizer;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.siemens.S7Driver;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.Constraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.ConstraintProcessor;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.WriteAddressConstraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.WriteAddressOverlapConstraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.WriteRequestConstraint;
import com.garvozo.xopc.drivers.siemens.optimizer.constraints.WriteResponseConstraint;
import com.garvozo.xopc.drivers.siemens.structs.WriteAddressBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 *         Handles the optimization of {@link WriteItem items} into blocks to create a more
 *         efficient write request. Each item gets its own address block, and the address blocks
 *         are then combined into requests that fit the PDU size.
 *
 */
public class S7WriteOptimizer
{
    private final Logger log = Logger.getLogger(getClass());

    private final List<Constraint<WriteItem>> writeItemConstraints = new ArrayList<Constraint<WriteItem>>();
    private final List<Constraint<WriteAddressBlock>> addressBlockConstraints = new ArrayList<Constraint<WriteAddressBlock>>();
    private final ConstraintProcessor<WriteAddressBlock> addressBlockProcessor;

    // maps the CRC of an item list to the queued write blocks created for it
    private final Map<Long, ArrayDeque<List<WriteAddressBlock>>> itemsToBlocks = new HashMap<>();


    /**
     * Only the PDU size is taken from the driver, and it is copied into each constraint here.
     */
    public S7WriteOptimizer(S7Driver driver)
    {
        writeItemConstraints.add(new WriteAddressConstraint());
        writeItemConstraints.add(new WriteAddressOverlapConstraint());

        /// Break address blocks into executable requests
        addressBlockProcessor = new ConstraintProcessor<>();
        // Blocks are packed so that both the write request, which carries the data, and its
        // response fit the PDU.
        addressBlockConstraints.add(new WriteRequestConstraint(driver.getPduSize()));
        addressBlockConstraints.add(new WriteResponseConstraint(driver.getPduSize()));
    }


    /**
     * Returns one item list per request. Pass each list unchanged to getAddressBlocks to get its
     * blocks back.
     */
    public List<List<WriteItem>> optimizeWrites(List<WriteItem> writeItems) throws Exception
    {
        long start = System.currentTimeMillis();

        List<List<WriteItem>> optimized = new ArrayList<>();

        // Each item becomes its own single-item address block. Writes are never merged into one
        // address range; they are only packed side by side into requests. The sublists are views
        // of writeItems, and an empty input gives no blocks.
        List<List<WriteItem>> optimizedForBlockCreation = Lists.partition(writeItems, 1); //get each item in its own list/block

        // create address blocks for each set of write items
        List<WriteAddressBlock> addressBlocks = new ArrayList<>();
        for (List<WriteItem> items : optimizedForBlockCreation) {
            addressBlocks.add(new WriteAddressBlock(items));
        }

        // create request blocks from a set of address blocks
        List<List<WriteAddressBlock>> optimizedBlocks =
                addressBlockProcessor.process(addressBlocks, addressBlockConstraints);


        // Every block holds exactly one item, so items appear in block order.
        for (List<WriteAddressBlock> blocks : optimizedBlocks) {
            List<WriteItem> items = new ArrayList<>();
            for (WriteAddressBlock block : blocks) {
                items.addAll(block.getItems());
            }

            optimized.add(items);

            // store this list of write-items so we can retrieve the associated address blocks later
            Long crc = CRCUtil.crc(items, hashCoder);
            if (log.isDebugEnabled()) {
                log.debug(String.format("Storing %s AddressBlock(s) for %s items (CRC=%s)",
                        blocks.size(), items.size(), crc));
            }
            // identical item lists queue their blocks under the same CRC
            synchronized (itemsToBlocks) {
                // Lists with the same CRC queue in FIFO order, and blocks are handed out in the
                // order they were stored.
                itemsToBlocks.computeIfAbsent(crc, hash->new ArrayDeque<>()).add(blocks);
            }
        }


        long end = System.currentTimeMillis();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Optimizing %s items took %s milliseconds", writeItems.size(), (end - start)));
        }

        return optimized;
    }


    /**
     * Removes and returns the oldest blocks stored for this item list, or returns null when none
     * are queued. Each call consumes one entry.
     */
    public List<WriteAddressBlock> getAddressBlocks(List<WriteItem> items)
    {
        Long crc = CRCUtil.crc(items, hashCoder);
        List<WriteAddressBlock> blocks = null;
        synchronized (itemsToBlocks) {
            ArrayDeque<List<WriteAddressBlock>> queue = itemsToBlocks.get(crc);
            if (queue != null) {
                blocks = queue.poll();
                // Removing the emptied queue stops the map from holding CRCs that no longer have
                // blocks.
                if (queue.isEmpty()) itemsToBlocks.remove(crc);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("Found %s AddressBlocks for CRC=%s", blocks != null ? blocks.size() : 0, crc));
        }

        return blocks;
    }


    private static final WriteItemHashCoder hashCoder = new WriteItemHashCoder();

    /**
     * Only addresses feed the CRC. Two writes to the same addresses with different values get the
     * same CRC, and the queue keeps their blocks apart only by order.
     */
    private static class WriteItemHashCoder implements CRCUtil.HashCoder<WriteItem>
    {

        @Override
        public int getHashcode(WriteItem obj)
        {
            return obj.getAddress().hashCode();
        }

    }
}
