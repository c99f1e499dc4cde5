/*
 * Charges each write block 1 response byte against the PDU size less 14 header and parameter
 * bytes; a 240-byte PDU gives a capacity of 226.
 */
package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import com.garvozo.xopc.drivers.siemens.structs.WriteAddressBlock;

public class WriteResponseConstraint extends AbstractCapacityConstraint<WriteAddressBlock>
{

    private final short pduSize;


    public WriteResponseConstraint(short pduSize)
    {
        this.pduSize = pduSize;
    }


    @Override
    protected int getSize(WriteAddressBlock item)
    {
        return 1;
    }


    @Override
    protected int getCapacity()
    {
        return pduSize - 12 // S7 Header
                       - 2; // Parameter
    }

}
