/*
 * Budgets a read request at the PDU size less 12 header and parameter bytes, charging a fixed 12
 * bytes per address block; a 240-byte PDU leaves 228, room for 19 blocks.
 */
package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import com.garvozo.xopc.drivers.siemens.structs.ReadAddressBlock;

public class ReadRequestConstraint extends AbstractCapacityConstraint<ReadAddressBlock>
{

    private final short pduSize;


    public ReadRequestConstraint(short pduSize)
    {
        this.pduSize = pduSize;
    }


    @Override
    protected int getSize(ReadAddressBlock item)
    {
        return 12;
    }


    @Override
    protected int getCapacity()
    {
        return pduSize - 10 // S7 Header
                       - 2; // Parameter
    }

}
