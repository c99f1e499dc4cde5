package com.garvozo.xopc.drivers.siemens.optimizer.constraints;

import com.garvozo.xopc.drivers.siemens.structs.WriteAddressBlock;

public class WriteRequestConstraint extends AbstractCapacityConstraint<WriteAddressBlock>
{

    private final short pduSize;


    public WriteRequestConstraint(short pduSize)
    {
        this.pduSize = pduSize;
    }


    @Override
    protected int getSize(WriteAddressBlock item)
    {
        // A 4-byte write costs 12 + 4 + 4 + 1 = 21 bytes.
        return 12 // S7 Protocol Data Unit Header
                       + item.getLength()
                       + 4  // Length of data not including transport size
                       + 1; // Transport size, or 1 byte for each bit
    }


    @Override
    protected int getCapacity()
    {
        // A PDU of 240 leaves 228 bytes, which fits ten 21-byte writes (210 bytes).
        return pduSize - 10 // S7 Header
                       - 2; // Parameter
    }

}
