/*
 * Sorts write items with S7DriverItemComparator, then walks them once and starts a new group
 * wherever an item does not reach the start of the next, so each group is a chain of touching or
 * overlapping items.
 */
package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.util.S7ByteUtilities;
import com.garvozo.xopc.drivers.siemens.util.S7DriverItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WriteAddressOverlapConstraint implements Constraint<WriteItem>
{
    private static final S7DriverItemComparator COMPARATOR = new S7DriverItemComparator();


    @Override
    public List<List<WriteItem>> constrain(List<WriteItem> toConstrain)
    {
        List<List<WriteItem>> constrained = new ArrayList<>();

        // Returning early keeps iter.next() below from throwing NoSuchElementException on an empty
        // list.
        if (toConstrain.isEmpty()) return constrained;

        // Sorts the caller's list in place.
        Collections.sort(toConstrain, COMPARATOR);

        Iterator<WriteItem> iter = toConstrain.iterator();
        List<WriteItem> current = new ArrayList<>();
        WriteItem item = iter.next();
        current.add(item);

        while (iter.hasNext()) {
            WriteItem next = iter.next();

            if (overlap(item, next)) {
                current.add(next);
            } else {
                constrained.add(current);

                current = new ArrayList<WriteItem>();
                current.add(next);
            }

            item = next;
        }

        constrained.add(current);

        return constrained;
    }


    private boolean overlap(WriteItem item1, WriteItem item2)
    {
        S7Address a1 = (S7Address) item1.getAddressObject();
        S7Address a2 = (S7Address) item2.getAddressObject();

        // Each item is compared only with the one just before it. An item at 10 with a 4-byte type
        // reaches 14: a next item at 14 joins the group, one at 15 starts a new group.
        if (a1.getAddress() + S7ByteUtilities.getNumBytes(a1.getDataType()) >= a2.getAddress()) {
            return true;
        }

        return false;
    }
}
