/*
 * Groups write items by S7 area, block number and 128-byte address section, with AddressKey
 * serving as the key for the base class's grouping by equal keys.
 */
package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7Area;

/**
 *
 *         A Constraint that blocks write items into discrete, non-overlapping groups if they share
 *         the same area, block number, and 128-byte section.
 *
 */
public class WriteAddressConstraint extends AbstractKeyConstraint<WriteItem>
{

    @Override
    protected Object getKey(WriteItem item)
    {
        // Any address object that is not an S7Address makes this cast throw ClassCastException.
        S7Address address = (S7Address) item.getAddressObject();
        return new AddressKey(address.getArea(), address.getBlockNumber(), address.getAddress());
    }


    private static class AddressKey
    {
        private final S7Area area;
        private final int blockNumber;
        private final int section;


        public AddressKey(S7Area area, int blockNumber, int address)
        {
            this.area = area;
            this.blockNumber = blockNumber;
            // Section is the address divided by 128 with truncation: 255 gives 1 and 256 gives 2,
            // so those neighbours fall in separate groups.
            this.section = address / 128; // Block into groups of 128 bytes
        }


        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // A null area hashes as 0; the three fields here match those checked in equals, which
            // the base class's map depends on.
            result = prime * result + ((area == null) ? 0 : area.hashCode());
            result = prime * result + blockNumber;
            result = prime * result + section;
            return result;
        }


        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            AddressKey other = (AddressKey) obj;
            // Areas match only when they are the same reference.
            if (area != other.area) {
                return false;
            }
            if (blockNumber != other.blockNumber) {
                return false;
            }
            if (section != other.section) {
                return false;
            }
            return true;
        }


    }
}
