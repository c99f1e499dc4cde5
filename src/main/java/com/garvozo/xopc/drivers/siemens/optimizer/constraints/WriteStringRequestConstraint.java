/*
 * Gives each write block whose first item has the STRING data type a group of its own, and
 * collects every other block, in input order, into one group appended last, even when that group
 * is empty.
 */
package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import com.garvozo.xopc.driver.api.items.WriteItem;
import com.garvozo.xopc.drivers.siemens.address.S7Address;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.structs.WriteAddressBlock;

import java.util.ArrayList;
import java.util.List;

public class WriteStringRequestConstraint implements Constraint<WriteAddressBlock>
{

    @Override
    public List<List<WriteAddressBlock>> constrain(List<WriteAddressBlock> toConstrain)
    {
        List<List<WriteAddressBlock>> constrained = new ArrayList<>();

        List<WriteAddressBlock> notStrings = new ArrayList<>();
        for (WriteAddressBlock block : toConstrain) {
            // Only the first item decides; a block with no items makes get(0) throw.
            WriteItem item = block.getItems().get(0);
            S7Address address = (S7Address) item.getAddressObject();
            if (address.getS7DataType() == S7DataType.STRING) {
                List<WriteAddressBlock> l = new ArrayList<>();
                l.add(block);
                constrained.add(l);
            } else {
                notStrings.add(block);
            }
        }

        // Blocks S1, A, S2, B give [[S1], [S2], [A, B]].
        constrained.add(notStrings);

        return constrained;
    }

}
